/*
 * Lists the inventory counting documents fetched from the B1IO input side each time the screen
 * resumes. Documents that already have locally stored lines are marked with an accent dot.
 * Documents counted by teams or individuals are expanded into one entry per counter, through a
 * second fetch per document, and each gets a save name of document number plus counter name. Other
 * documents get the suffix "no". Tapping an entry opens its lines, and a long press deletes its
 * stored lines after two confirmations.
 */
package de.cyletix.wms.ui.inc;

import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.inc.IncComparator;
import de.cyletix.wms.models.inc.IncCounters;
import de.cyletix.wms.models.inc.IncDoc;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class IncDocsActivity extends ListActivity<ListActivity.State<IncDoc>, IncDoc, IncDocsActivity.LineViews> {

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching on every resume refreshes the list and its stored-data markers after returning
        // from the lines screen.
        startFetchProgressDisplay();

        IncDocsActivity thiz = this;
        B1IO.in().getIncDocs(this::handleIncDocs, thiz::endFetchProgressDisplay);
    }

    @Override
    protected int listItemLayout() {
        return R.layout.list_item_inc_doc;
    }

    @Override
    protected LineViews makeListItemViews() {
        return new LineViews();
    }

    static class LineViews extends ViewsDeclarator {
        TextView docNumTextView;
        TextView referenceTextView;
        TextView countDateTextView;
        TextView commentsTextView;
    }

    @Override
    protected void prepareView(ListItemView<LineViews, IncDoc> listItemView) {
        LineViews views = listItemView.views;
        IncDoc doc = listItemView.item;

        SpannableStringBuilder docNumExtended = new SpannableStringBuilder();
        if (ExternalStorage.get().hasIncLines(doc)) {
            // The dot is prepended in the accent colour only when local lines exist for this
            // document.
            docNumExtended.append("●  ", new ForegroundColorSpan(resColor(R.color.accent)), 0);
        }
        docNumExtended.append(doc.docNum);

        // Count type "2" and "ctMultipleCounters" are handled alike: the counter name is appended,
        // so document 4711 for counter "Team A" reads "4711 - Team A".
        if (Objects.equals(doc.countType, "2") || Objects.equals(doc.countType, "ctMultipleCounters")) {
            views.docNumTextView.setText(docNumExtended + " - " + doc.counterName);
        } else {
            views.docNumTextView.setText(docNumExtended);
        }

        views.countDateTextView.setText(DF.format(doc.date));

        if (!Str.empty(doc.reference)) {
            views.referenceTextView.setVisibility(View.VISIBLE);
            views.referenceTextView.setText(doc.reference);
        } else {
            views.referenceTextView.setVisibility(View.GONE);
        }

        if (!Str.empty(doc.comments)) {
            views.commentsTextView.setVisibility(View.VISIBLE);
            views.commentsTextView.setText(doc.comments);
        } else {
            views.commentsTextView.setVisibility(View.GONE);
        }
    }

    private void handleIncDocs(List<IncDoc> incDocs) {
        // Collects the final entries. The counter callbacks below also append to this list, so
        // each later redisplay holds the plain documents together with the counters received so
        // far.
        List<IncDoc> allCounters = new ArrayList<>();

        for (int i = 0; i < incDocs.size(); i++) {
            IncDoc doc = incDocs.get(i);

            // Team counting is checked first, so a document with both team and individual counts
            // is expanded by its team counters.
            if (doc.teamCount > 0) {
                this.startFetchProgressDisplay();
                B1IO.in().getCounterNames(doc.docId, result -> {

                    for (int j = 0; j < result.size(); j++) {
                        IncCounters counter = result.get(j);
                        // Each counter entry copies the parent document with that counter's id,
                        // name and number. Document 4711 with counter "A" gets the save name
                        // "4711A".
                        IncDoc iterator = new IncDoc(doc, counter.counterId, counter.counterName, counter.counterNum);
                        iterator.fullSaveName = doc.docNum + counter.counterName;
                        allCounters.add(iterator);
                        // The list is re-sorted and redisplayed after each added counter, because
                        // these callbacks can arrive after the plain documents are already shown.
                        Collections.sort(allCounters, new IncComparator());
                        this.clearItems();
                        this.addItems(allCounters);
                    }
                }, this::endFetchProgressDisplay);
            } else if (doc.indvCount > 0) {
                this.startFetchProgressDisplay();
                B1IO.in().getCounterNamesIndv(doc.docId, result -> {

                    for (int j = 0; j < result.size(); j++) {
                        IncCounters counter = result.get(j);
                        IncDoc doc2 = new IncDoc(doc, counter.counterId, counter.counterName, counter.counterNum);
                        doc2.fullSaveName = doc.docNum + counter.counterName;
                        allCounters.add(doc2);
                        Collections.sort(allCounters, new IncComparator());
                        this.clearItems();
                        this.addItems(allCounters);
                    }
                }, this::endFetchProgressDisplay);
            } else {
                // A plain document 4711 is saved under "4711no".
                doc.fullSaveName = doc.docNum + "no";
                allCounters.add(doc);
            }
        }

        // Plain documents appear at once, and counter entries are added as their fetches return.
        // The purge is given the fetched list as received, before any counter expansion.
        this.endFetchProgressDisplay();
        this.clearItems();
        this.addItems(allCounters);
        ExternalStorage.get().purgeObsoleteIncData(incDocs);
    }

    @Override
    protected void onItemClick(int position, View view, int index, IncDoc doc) {
        Intent intent = new IntentEncoder(this, IncLinesActivity.class)
                .put("document", doc)
                .finish();

        startActivity(intent);
    }

    @Override
    protected void onItemLongClick(int position, View view, int index, IncDoc doc) {
        // Both nested prompts must be confirmed before the stored lines are deleted. The list is
        // then redrawn, which drops the dot marker for this document.
        Alert.prompt(this, R.string.inc_docs_prompt_msg_delete_data, () -> {
            Alert.prompt(this, R.string.inc_docs_prompt_msg_delete_data_2, () -> {
                ExternalStorage.get().deleteIncLines(doc);
                refreshList();
            });
        });
    }

}
