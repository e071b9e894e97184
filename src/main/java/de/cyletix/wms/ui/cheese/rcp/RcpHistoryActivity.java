/*
 * Lists today's RCP documents grouped by code. Each resume reloads them through B1IO, and each run
 * of consecutive documents sharing a code becomes one RcpDocList row. A row shows the first
 * document's code and name and the number of documents in the group. Tapping a row opens
 * RcpRecipesActivity with that group.
 */
package de.cyletix.wms.ui.cheese.rcp;

import android.view.View;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.cheese.rcp.RcpDoc;
import de.cyletix.wms.models.cheese.rcp.RcpDocList;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.ArrayList;
import java.util.List;

public class RcpHistoryActivity extends
		ListActivity<ListActivity.State<RcpDocList>, RcpDocList, RcpHistoryActivity.LineViews> {

	@Override
	protected void onResume() {
		super.onResume();

		startFetchProgressDisplay();
		RcpHistoryActivity me = this;

		// On success handleRcpDocs ends the progress display itself; on failure the display is
		// ended with the exception.
		B1IO.in().getRcpDocsForToday(this::handleRcpDocs, (Exception e) -> me.endFetchProgressDisplay(e));
	}

	private void handleRcpDocs(List<RcpDoc> rcpDocs) {
		endFetchProgressDisplay();
		clearItems();

		// Only neighbouring documents are merged: the codes A, A, B, A give three groups of sizes
		// 2, 1 and 1, so the order returned by the server decides the grouping.
		List<RcpDocList> result = new ArrayList<RcpDocList>();
		RcpDocList current = null;

		// group consecutive documents with the same code
		for (RcpDoc doc : rcpDocs) {
			// Each group is created together with its first document, so get(0) never runs on an
			// empty group.
			if (current == null || !current.get(0).code.equals(doc.code)) {
				current = new RcpDocList();
				result.add(current);
			}
			current.add(doc);
		}

		addItems(result);
	}

	@Override
	protected int listItemLayout() {
		return R.layout.list_item_itt_doc;
	}

	@Override
	protected LineViews makeListItemViews() {
		return new LineViews();
	}

	@Override
	protected void prepareView(ListItemView<LineViews, RcpDocList> liw) {
		LineViews v = liw.views;
		RcpDocList rcpDocs = liw.item;

		// Code and name come from the first document only, since every document in a group shares
		// the code.
		v.codeTextView.setText(rcpDocs.get(0).code);
		v.nameTextView.setText(rcpDocs.get(0).name);
		v.infoTextView.setText(NF.format(rcpDocs.size()));
	}

	@Override
	protected void onItemClick(int position, View view, int index, RcpDocList rcpDocs) {
		startActivity(new IntentEncoder(this, RcpRecipesActivity.class).put("recipes", (List<RcpDoc>) rcpDocs).finish());
	}

	static class LineViews extends ViewsDeclarator {
		TextView codeTextView;
		TextView nameTextView;
		TextView infoTextView;
	}

}
