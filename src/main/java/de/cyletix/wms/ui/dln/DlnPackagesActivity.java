/*
 * Shows the packages of a packing slip and lets the user add, edit, type, label and delete them,
 * measuring them against the delivery lines passed in. On first creation the slip comes from the
 * intent. If the slip has no packages and direct packaging is off, the user is offered a slip
 * saved in external storage, to restore or delete. Every change to the list renumbers the packages
 * from 1, refreshes the remaining-contents header and, outside direct mode, saves the slip to
 * storage. Finishing copies the current items into the slip and returns the slip as the activity
 * result.
 */
package de.cyletix.wms.ui.dln;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.PackageType;
import de.cyletix.wms.models.dln.DlnContents;
import de.cyletix.wms.models.dln.DlnLine;
import de.cyletix.wms.models.dln.DlnPackage;
import de.cyletix.wms.models.dln.DlnPackageGroup;
import de.cyletix.wms.models.dln.DlnPackingSlip;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.print.label.LabelPrinter;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListDialog;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.TextInputDialog;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.ui.util.WeightDialog;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.async.AsyncHandle;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.ArrayList;
import java.util.List;

public class DlnPackagesActivity
	extends ListActivity<DlnPackagesActivity.State, DlnPackage, DlnPackagesActivity.LineViews>
{
	/**
	 * Intent key for the packing slip: read in onFirstCreate and written back as the result in
	 * finishWithItems.
	 */
	public static final String PACKING_SLIP = "packing slip";
	/**
	 * Intent key for the delivery lines; the remaining contents are always measured against these
	 * lines.
	 */
	public static final String LINES = "lines";

	/**
	 * The packing slip is kept in the activity state, whereas lines is a plain field that onCreate
	 * re-reads from the intent each time.
	 */
	protected static class State
		extends ListActivity.State<DlnPackage>
	{
		DlnPackingSlip packingSlip;
	}

	private static class HeaderViews
		extends ViewsDeclarator
	{
		private TextView remainingContentsTextView;
	}

	static class LineViews
		extends ViewsDeclarator
	{
		/**
		 * The group views are filled only in direct packaging mode when the slip has package
		 * groups; otherwise prepareView hides them.
		 */
		private LinearLayout groupInfoLayout;
		private TextView groupNumberTextView;
		private TextView groupTypeTextView;
		private TextView groupSsccTextView;
		private TextView groupDimensionsTextView;

		private TextView packageNumberTextView;
		private TextView packageTypeTextView;
		private TextView ssccTextView;
		private TextView weightTextView;
		private TextView contentsTextView;
	}


	private HeaderViews header;
	private List<DlnLine> lines;

	/**
	 * Kept as a field so the scanner callbacks can check whether the dialog is open and, if it is,
	 * put the scanned text into it.
	 */
	private final TextInputDialog ssccDialog = new TextInputDialog();

	@Override
	protected Class<?> getStateClass()
	{
		return State.class;
	}

	@Override
	protected void onCreate(IntentDecoder decoder)
	{
		super.onCreate(decoder);

		// Both buttons start visible and the top one becomes the add button; in direct packaging
		// mode it is hidden again further down.
		views.topButton.setVisibility(View.VISIBLE);
		views.bottomButton.setVisibility(View.VISIBLE);
		views.topButton.setText(R.string.dln_packages_button_add);

		header = new HeaderViews().init(views.headerFrame);

		lines = decoder.getModelList(LINES);

		// The progress dialog stays up until the package types are cached, and it is dismissed on
		// success and on error alike. chooseType and onItemClick later read the cached list
		// through getPackageTypes.
		showProgressDialog();
		B1IO.in().preCachePackageTypes(
			result -> dismissProgressDialog(),
			this::dismissProgressDialog);

		if (Options.opts.dlnPackagingDirect)
		{
			views.topButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onFirstCreate(IntentDecoder decoder)
	{
		super.onFirstCreate(decoder);

		state.packingSlip = decoder.getModel(PACKING_SLIP);

		// A saved slip is offered only when the incoming slip is empty and direct mode is off,
		// because direct mode never writes a slip to storage.
		if (state.packingSlip.packages.size() > 0)
		{
			addItems(state.packingSlip.packages);
		}
		else if (!Options.opts.dlnPackagingDirect)
		{
			DlnPackingSlip savedPackingSlip = ExternalStorage.get().loadPackList();
			if (savedPackingSlip != null)
			{
				promptToRestoreSavedPackingSlip(savedPackingSlip);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The header is recomputed on every resume, so changes made in the package-lines editor
		// show up on return.
		updateHeader();
	}

	private void promptToRestoreSavedPackingSlip(DlnPackingSlip savedPackingSlip)
	{
		Alert.Options options = Alert.options(this, R.string.dln_packages_dialog_title_restore);
		options.add(R.string.dln_packages_dialog_option_restore, () -> restorePackingSlip(savedPackingSlip));
		options.add(R.string.dln_packages_dialog_option_delete, this::promptToDeletePackingSlip);
		options.finish();
	}

	private void restorePackingSlip(DlnPackingSlip savedPackingSlip)
	{
		// The whole saved slip replaces the incoming one, not just its package list.
		state.packingSlip = savedPackingSlip;
		addItems(savedPackingSlip.packages);
	}

	private void promptToDeletePackingSlip()
	{
		// The stored slip is deleted only after a second confirmation; the empty incoming slip
		// stays in use either way.
		Alert.prompt(this, R.string.dln_packages_prompt_delete_saved, () ->
			ExternalStorage.get().deletePackList());
	}

	private void updateHeader()
	{
		// Remaining contents are the line contents minus everything in the current packages, and
		// the header shows the size() of that result.
		DlnContents remainingContents = DlnUiUtils.getRemainingContents(lines, getItems());

		header.remainingContentsTextView.setText(
			getString(R.string.dln_packages_text_remaining_contents, remainingContents.size()));
	}

	@Override
	protected int headerLayout()
	{
		return R.layout.header_dln_packages;
	}

	@Override
	protected int listHeaderLayout()
	{
		return R.layout.frame_generic_empty;
	}

	@Override
	protected int listItemLayout()
	{
		return R.layout.list_item_dln_package;
	}

	@Override
	protected LineViews makeListItemViews()
	{
		return new LineViews();
	}

	@Override
	protected void prepareView(ListItemView<LineViews, DlnPackage> itemView)
	{
		int index = itemView.position;
		LineViews views = itemView.views;

		DlnPackage item = itemView.item;

		// A package starts a new group when it is the first row or when the visible row before it
		// has a different group number. For groups 1, 1, 2 the group info therefore appears on
		// rows 0 and 2 only.
		if (Options.opts.dlnPackagingDirect && !state.packingSlip.packageGroups.isEmpty())
		{
			// Group info is shown only on the first package of each group
			if (index == 0 || getVisibleItem(index - 1).group != item.group)
			{
				views.groupInfoLayout.setVisibility(View.VISIBLE);
				setGroupInfoTexts(views, Fn.find(
					state.packingSlip.packageGroups, g -> g.number == item.group));
			}
			else
			{
				views.groupInfoLayout.setVisibility(View.GONE);
			}
		}
		else
		{
			views.groupInfoLayout.setVisibility(View.GONE);
		}

		setPackageInfoTexts(views, item);
	}

	private void setGroupInfoTexts(LineViews views, DlnPackageGroup group)
	{
		// The SRV profile uses its own wording for the number text.
		int stringId = Profile.prof == Profile.SRV
			? R.string.dln_packages_text_group_number_srv
			: R.string.dln_packages_text_group_number;
		views.groupNumberTextView.setText(getString(stringId, group.number));

		if (group.type == null) views.groupTypeTextView.setVisibility(View.GONE);
		else
		{
			views.groupTypeTextView.setVisibility(View.VISIBLE);
			views.groupTypeTextView.setText(getString(R.string.dln_packages_text_package_type, group.type));
		}

		if (group.sscc == null) views.groupSsccTextView.setVisibility(View.GONE);
		else
		{
			views.groupSsccTextView.setVisibility(View.VISIBLE);
			views.groupSsccTextView.setText(getString(R.string.dln_packages_text_package_sscc, group.sscc));
		}

		if (Profile.prof != Profile.SRV) views.groupDimensionsTextView.setVisibility(View.GONE);
		else
		{
			views.groupDimensionsTextView.setVisibility(View.VISIBLE);

			// Each stored dimension is divided by 100 before being labelled cm, so a stored length
			// of 12050 is shown as 120.5.
			String dimensions = "L: " + NF.format(group.length / 100.0) + "cm  "
				+ "B: " + NF.format(group.width / 100.0) + "cm  "
				+ "H: " + NF.format(group.height / 100.0) + "cm";

			views.groupDimensionsTextView.setText(dimensions);
		}
	}

	private void setPackageInfoTexts(LineViews views, DlnPackage dlnPackage)
	{
		int stringId = Profile.prof == Profile.SRV
			? R.string.dln_packages_text_package_number_srv
			: R.string.dln_packages_text_package_number;
		views.packageNumberTextView.setText(getString(stringId, dlnPackage.number));

		if (dlnPackage.type == null) views.packageTypeTextView.setVisibility(View.GONE);
		else
		{
			views.packageTypeTextView.setVisibility(View.VISIBLE);
			views.packageTypeTextView.setText(getString(R.string.dln_packages_text_package_type, dlnPackage.type.name));
		}

		if (dlnPackage.sscc == null) views.ssccTextView.setVisibility(View.GONE);
		else
		{
			views.ssccTextView.setVisibility(View.VISIBLE);
			views.ssccTextView.setText(getString(R.string.dln_packages_text_package_sscc, dlnPackage.sscc));
		}

		// A weight of -1 means no weight is set. Any other value is divided by 1000 before
		// display, so 2500 is shown as 2.5.
		if (dlnPackage.weight == -1) views.weightTextView.setVisibility(View.GONE);
		else
		{
			views.weightTextView.setVisibility(View.VISIBLE);
			views.weightTextView.setText(getString(R.string.dln_packages_text_package_weight, NF.format(dlnPackage.weight / 1000.0)));
		}

		int numLines = dlnPackage.lines.size();
		// The singular text is used for exactly one line; every other count, including 0, uses the
		// plural text with the number.
		if (numLines == 1) views.contentsTextView.setText(getString(R.string.dln_packages_text_package_contents_one));
		else views.contentsTextView.setText(getString(R.string.dln_packages_text_package_contents_plural, numLines));
	}

	@Override
	protected void afterItemsChanged()
	{
		super.afterItemsChanged();
		// Packages are renumbered before saving, so the stored numbers always follow the list
		// order.
		recalculatePackageNumbers();
		updateHeader();
		savePackingSlip();
	}

	/**
	 * Numbers run 1..n in list order. After package 2 of 3 is deleted, the former package 3
	 * becomes 2.
	 */
	private void recalculatePackageNumbers()
	{
		int nextNumber = 1;
		for (DlnPackage item : getItems())
			item.number = nextNumber++;
	}

	@Override
	protected AsyncHandle<DlnPackage> createNewListItemAsync(ResultHandler<DlnPackage> onSuccess, ExceptionHandler onError)
	{
		DlnPackage newDlnPackage = new DlnPackage();
		// This number is provisional: size+1 matches the position at the end, and
		// afterItemsChanged renumbers anyway.
		newDlnPackage.number = getItems().size() + 1;

		AsyncHandle<DlnPackage> handle = new AsyncHandle<>();

		// The package type is chosen first, then an SSCC is fetched if that type needs one. The
		// handle is returned at once, and the outcome reaches onSuccess or onError only if
		// handle.tryFinish accepts it.
		chooseType(type ->
		{
			newDlnPackage.type = type;
			generateSsccIfNeeded(type,
				sscc ->
				{
					newDlnPackage.sscc = sscc;
					if (handle.tryFinish(newDlnPackage, null)) onSuccess.run(newDlnPackage);
				},
				ex ->
				{
					if (handle.tryFinish(null, ex)) onError.run(ex);
				});
		});

		return handle;
	}

	@Override
	protected Class<?> getListItemEditorActivityClass()
	{
		return DlnPackageLinesActivity.class;
	}

	@Override
	protected void fillListItemActivityIntent(DlnPackage item, IntentEncoder intent)
	{
		super.fillListItemActivityIntent(item, intent);

		// The copy minus the edited package (removed by equality) is the list of other packages;
		// getItems itself is left unchanged.
		List<DlnPackage> otherPackages = new ArrayList<>(getItems());
		otherPackages.remove(item);

		intent.put("dln lines", lines);
		intent.put("other packages", otherPackages);
	}

	@Override
	protected void onItemClick(int position, View view, int index, DlnPackage item)
	{
		Alert.Options options = Alert.options(this, R.string.prompt_action);
		options.add(R.string.dln_packages_dialog_option_edit, () -> editListItem(index, item));

		// The type option is offered only when package types are cached, the same condition under
		// which chooseType shows a list.
		List<PackageType> packageTypes = B1IO.in().getPackageTypes();
		if (packageTypes != null && !packageTypes.isEmpty())
			options.add(R.string.dln_packages_dialog_option_type, () -> showTypeDialog(item));

		options.add(R.string.dln_packages_dialog_option_sscc, () -> showSsccPrompt(item));
		options.add(R.string.dln_packages_dialog_option_weight, () -> showWeightPrompt(item));

		// Only the SRV and WOOL profiles get a print option, each with its own label layout.
		if (Profile.prof == Profile.SRV)
			options.add(R.string.dln_packages_dialog_option_print, () -> printSrvLabel(item));
		else if (Profile.prof == Profile.WOOL)
			options.add(R.string.dln_packages_dialog_option_print, () -> printWoolLabel(item));

		options.add(R.string.list_dialog_opt_line_delete, () -> deleteListItemPrompt(index));
		options.finish();
	}

	@Override
	protected void onItemLongClick(int position, View view, int index, DlnPackage item)
	{
		// A long click opens the same action menu as a normal click.
		onItemClick(position, view, index, item);
	}


	private void showTypeDialog(DlnPackage dlnPackage)
	{
		chooseType(type ->
		{
			dlnPackage.type = type;
			savePackingSlip();
			refreshList();
		});
	}

	private void showSsccPrompt(DlnPackage dlnPackage)
	{
		ssccDialog.show(this, R.string.dln_packages_dialog_title_sscc, text ->
		{
			// An empty input clears the SSCC to null, which hides the SSCC row in the list.
			dlnPackage.sscc = Str.ifEmpty(text, null);
			savePackingSlip();
			refreshList();
		});
	}

	private void showWeightPrompt(DlnPackage dlnPackage)
	{
		new WeightDialog().show(this, weight ->
		{
			// A weight of zero or less is stored as -1, the unset marker, which hides the weight
			// row.
			dlnPackage.weight = (weight > 0) ? weight : -1;
			savePackingSlip();
			refreshList();
		}, null);
	}

	private void printSrvLabel(DlnPackage item)
	{
		// LabelPrinter gets dismissProgressDialog as its callback, which closes the progress
		// dialog shown here.
		showProgressDialog();
		new LabelPrinter(this, this::dismissProgressDialog).printSrvPackage(item);
	}

	private void printWoolLabel(DlnPackage item)
	{
		showProgressDialog();
		new LabelPrinter(this, this::dismissProgressDialog).printWoolPackage(item);
	}


	@Override
	public void handleGS1(GS1 gs1)
	{
		String sscc = gs1.getSscc();
		// Only the SSCC part of a GS1 code is used; a code without an SSCC is ignored.
		if (sscc == null) return;

		// While the SSCC dialog is open, a scan fills the dialog instead of creating a package.
		if (ssccDialog.isShowing())
		{
			ssccDialog.setText(sscc);
		}
		else
		{
			// The index is taken before addItem, so it is the position the new package gets when
			// added at the end. The number and SSCC are set after adding, then a type is chosen
			// and the editor opens on that package.
			int index = getItems().size();
			DlnPackage newPackage = new DlnPackage();

			addItem(newPackage);
			newPackage.number = index + 1;
			newPackage.sscc = sscc;

			chooseType(type ->
			{
				newPackage.type = type;
				editListItem(index, newPackage);
			});
		}
	}

	@Override
	public void handleRawTextBarcode(String barcode)
	{
		// Raw barcodes are used only to fill an open SSCC dialog; otherwise they are ignored.
		if (ssccDialog.isShowing())
		{
			ssccDialog.setText(barcode);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, IntentDecoder result)
	{
		super.onActivityResult(requestCode, resultCode, result);

		// The slip is saved again after the package editor returns OK.
		if (requestCode == REQUEST_EDIT_LIST_ITEM && resultCode == Activity.RESULT_OK)
		{
			savePackingSlip();
		}
	}

	@Override
	public void onClickBottomButton(View view)
	{
		DlnContents remainingContents = DlnUiUtils.getRemainingContents(lines, getItems());
		// If any contents are still unpacked, finishing needs confirmation; when nothing remains
		// it proceeds directly.
		if (remainingContents.isEmpty())
		{
			super.onClickBottomButton(view);
		}
		else
		{
			Alert.prompt(this, R.string.dln_packages_alert_incomplete_packing,
				() -> super.onClickBottomButton(view));
		}
	}

	@Override
	protected void finishWithItems(List<DlnPackage> items)
	{
		// The slip's packages are replaced with getItems() before the slip is returned under
		// PACKING_SLIP.
		state.packingSlip.packages.clear();
		state.packingSlip.packages.addAll(getItems());

		setResult(Activity.RESULT_OK, new IntentEncoder().put(PACKING_SLIP, state.packingSlip).finish());
		finish();
	}


	private void chooseType(ResultHandler<PackageType> onSuccess)
	{
		List<PackageType> packageTypes = B1IO.in().getPackageTypes();
		// With no cached types, the callback runs immediately with a null type and no dialog is
		// shown.
		if (packageTypes == null || packageTypes.isEmpty())
		{
			onSuccess.run(null);
		}
		else
		{
			List<PackageType> options = new ArrayList<>(packageTypes);
			// A fresh "none" entry goes first in the list and is recognised by identity, so
			// choosing it yields a null type.
			PackageType none = new PackageType();
			none.name = getString(R.string.dln_packages_type_none);
			options.add(0, none);

			new ListDialog<PackageType>(this, pt -> pt.name)
				.show(R.string.dln_packages_dialog_title_type, options, selected ->
				{
					onSuccess.run(selected == none ? null : selected);
				});
		}
	}

	private void generateSsccIfNeeded(PackageType type, ResultHandler<String> onSuccess, ExceptionHandler onError)
	{
		// An SSCC is fetched asynchronously only when the type needs one and SSCC generation is
		// enabled; otherwise the callback gets null at once.
		if (type != null && type.needsSscc && Options.opts.dlnPackagingSsccGen)
		{
			Async.run(B1IO.in()::getNextSscc, onSuccess, onError);
		}
		else
		{
			onSuccess.run(null);
		}
	}

	private void savePackingSlip()
	{
		// In direct packaging mode nothing is written to storage.
		if (Options.opts.dlnPackagingDirect) return;

		state.packingSlip.packages.clear();
		state.packingSlip.packages.addAll(getItems());

		ExternalStorage.get().savePackList(state.packingSlip);
	}


	@Override
	protected boolean saveAndRestoreListItems()
	{
		return true;
	}

	@Override
	protected boolean canDeleteListItem(int index, DlnPackage item)
	{
		// Every package can be deleted without restriction.
		return true;
	}

}
