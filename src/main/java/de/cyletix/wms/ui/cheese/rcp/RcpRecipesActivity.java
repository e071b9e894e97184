/*
 * Lists recipe documents and opens the lines of a tapped recipe. On first creation it either shows
 * a list passed in the intent under RECIPES or fetches the list from B1IO asynchronously. When
 * that fetch returns, handleIttDocs replaces the items. Each row shows code and name, plus time
 * and date for RcpDoc rows. A tap opens RcpLinesActivity with the tapped document as "base doc".
 */
package de.cyletix.wms.ui.cheese.rcp;

import android.view.View;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.cheese.rcp.RcpDoc;
import de.cyletix.wms.models.itt.IttDoc;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.List;
import java.util.Locale;

public class RcpRecipesActivity extends ListActivity<ListActivity.State<IttDoc>, IttDoc, RcpRecipesActivity.LineViews> {

    public static final String RECIPES = "recipes";

    @Override
    protected void onFirstCreate(IntentDecoder d) {
        super.onFirstCreate(d);
        // A null list means nothing was passed in the intent, which triggers the fetch; an empty
        // but non-null list is shown as an empty list with no fetch.
        List<IttDoc> recipes = d.getModelList(RECIPES);
        if (recipes != null) {
            addItems(recipes);
        } else {
            startFetchProgressDisplay();
            B1IO.in().getRcpIttDocs(this::handleIttDocs, ex -> endFetchProgressDisplay(ex));
        }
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
    protected void prepareView(final ListItemView<LineViews, IttDoc> priv) {
        LineViews v = priv.views;
        IttDoc doc = priv.item;
        v.codeTextView.setText(doc.code);
        v.nameTextView.setText(doc.name);
        // Only RcpDoc rows get info text; for other IttDoc rows infoTextView is not touched here.
        if (doc instanceof RcpDoc) {
            RcpDoc rcpDoc = (RcpDoc) doc;
            // Locale.US fixes how the pattern is formatted; the result is the formatted time
            // first, then " - ", then the formatted date.
            String infoText = String.format(Locale.US, "%s - %s", DF.formatTime(rcpDoc.time), DF.format(rcpDoc.date));
            v.infoTextView.setText(infoText);
        }
    }

    private void handleIttDocs(List<IttDoc> docs) {
        // Clearing first means the fetched list replaces whatever items were already present
        // instead of being appended to them.
        clearItems();
        addItems(docs);
        endFetchProgressDisplay();
    }

    @Override
    protected void onItemClick(int position, View view, int id, IttDoc baseDoc) {
        startActivity(new IntentEncoder(
                this, RcpLinesActivity.class)
                .put("base doc", baseDoc)
                .finish());
    }

    @Override
    protected boolean saveAndRestoreListItems() {
        return true;
    }

    static class LineViews extends ViewsDeclarator {
        TextView codeTextView;
        TextView nameTextView;
        TextView infoTextView;
    }

}
