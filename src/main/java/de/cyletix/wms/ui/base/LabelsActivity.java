/*
 * Shows the label templates kept in external storage as a list and lets the user import, rename or
 * delete them. The list is rebuilt from the stored label names after every change that succeeds.
 * Import sends a chooser intent for an HTML file and handles the result in onActivityResult.
 * Tapping a row opens an action menu that leads to a rename dialog or a delete prompt. Read access
 * to external storage is requested when the screen is created, and the screen closes if it is
 * denied.
 */
package de.cyletix.wms.ui.base;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Label;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.InputDefinition;
import de.cyletix.wms.ui.util.InputsDialog;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public class LabelsActivity extends ListActivity<ListActivity.State<Label>, Label, LabelsActivity.ListItemViews> {

	/**
	 * Request codes for the permission request and the file picker; the result callbacks compare
	 * against these to tell the two flows apart.
	 */
	private final int REQUEST_PERM_STORAGE = genInt();
	private final int REQUEST_FILE = genInt();

	@Override
	protected void onCreate(IntentDecoder ints) {
		super.onCreate(ints);
		refreshLabels();
		// The list is filled before the permission answer arrives; a denial is handled later in
		// onRequestPermissionsResult.
		Util.askPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_PERM_STORAGE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the first result is checked, and only when a permission was actually returned, so a
		// cancelled request with empty arrays leaves the screen open.
		if (requestCode == REQUEST_PERM_STORAGE && permissions.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			Alert.show(this, R.string.error_storage_permission, this::finish);
		}
	}

	/**
	 * Clears the list and adds it again from the stored names, so each change shows up in full.
	 * Every Label built here has only its name set.
	 */
	private void refreshLabels() {
		clearItems();
		addItems(Fn.map(ExternalStorage.get().getLabelNames(), n -> {
			Label l = new Label();
			l.name = n;
			return l;
		}));
	}

	@Override
	protected int headerLayout() {
		return R.layout.header_labels;
	}

	@Override
	protected int listItemLayout() {
		return R.layout.list_item_label;
	}

	@Override
	protected ListItemViews makeListItemViews() {
		return new ListItemViews();
	}

	@Override
	protected void prepareView(ListItemView<ListItemViews, Label> v) {
		v.views.nameTextView.setText(v.item.name);
	}

	static class ListItemViews extends ViewsDeclarator {
		private TextView nameTextView;
	}

	public void onClickImportButton(View v) {
		Intent intent = new Intent()
				.setType("text/html")
				.setAction(Intent.ACTION_GET_CONTENT);
		// The chooser result returns through onActivityResult under REQUEST_FILE.
		startActivityForResult(Intent.createChooser(intent, "Select a file"), REQUEST_FILE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, IntentDecoder ints) {
		super.onActivityResult(requestCode, resultCode, ints);

		// Cancelled or failed picks are ignored for every request code.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_FILE) {
			try {
				Uri u = ints.intent.getData();
				if (u == null) {
					return;
				}
				InputStream is = getContentResolver().openInputStream(u);
				if (is == null) {
					return;
				}
				// The label name is the file's last path segment with a trailing ".html" removed,
				// so "shelf.html" gives "shelf". The regex is anchored at the end, so "a.html.txt"
				// keeps its full name.
				String name = u.getLastPathSegment().replaceFirst("\\.html$", "");
				String content = Util.drainStream(is);
				ExternalStorage.get().storeLabelTemplate(name, content);
				refreshLabels();
			} catch (IOException ex) {
				// Read or store failures are reported and the list is left as it was.
				reportException(ex);
				return;
			}
		}
	}

	@Override
	protected void onItemClick(int position, View view, int id, Label label) {
		Alert.Options alert = Alert.options(this, R.string.prompt_action);
		alert.add(R.string.labels_options_text_rename, () -> renameLabel(label));
		alert.add(R.string.labels_options_text_delete, () -> deleteLabel(label));
		alert.finish();
	}

	private void renameLabel(Label label) {
		InputsDialog dia = new InputsDialog(this);
		List<InputDefinition> ins = Collections.singletonList(new InputDefinition("name", "Name:", null, null));
		// The rename runs only when the dialog confirms; a false result from storage shows a
		// generic error and leaves the list unchanged.
		dia.show(R.string.labels_dialog_title_rename, ins, d -> {
			String name = d.get("name");
			if (ExternalStorage.get().renameLabel(label.name, name)) {
				refreshLabels();
			} else {
				Alert.show(this, R.string.alert_error);
			}
		});
	}

	private void deleteLabel(Label label) {
		// Deletion runs only after the user confirms the prompt.
		Alert.prompt(this, R.string.labels_prompt_delete, () -> {
			if (ExternalStorage.get().deleteLabel(label.name)) {
				refreshLabels();
			} else {
				Alert.show(this, R.string.alert_error);
			}
		});
	}

}
