/*
 * Shows the PorDoc and PchDoc base documents a PDN can be built from, merged into one list ordered
 * by dueDate. PchDoc is a PorDoc subtype, so both kinds share one list and one row layout. When
 * Options.opts.pdnNoDropShip is set, each document's lines are fetched asynchronously, and a
 * document only appears once a line from a non-drop-ship warehouse arrives. Choosing several
 * documents collects their lines through two chained requests, one for each kind. On every resume,
 * a stored PdnDraft brings up a dialog to load it into PdnLinesActivity, delete it, or navigate
 * back.
 */
package de.cyletix.wms.ui.pdn;

import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.pch.PchDoc;
import de.cyletix.wms.models.pdn.PdnDraft;
import de.cyletix.wms.models.por.PorDoc;
import de.cyletix.wms.models.por.PorLine;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.ui.base.SuppliersActivity;
import de.cyletix.wms.ui.generic.BaseDocsActivity;
import de.cyletix.wms.ui.generic.DocumentsActivity;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PdnBaseDocsActivity
        extends BaseDocsActivity<ListActivity.State<PorDoc>, PorDoc, PorLine, DocumentsActivity.LineViews> {

    @Override
    protected int historyOptionStringRes() {
        return R.string.pdn_base_docs_option_pdn_docs;
    }

    @Override
    protected int multiBaseDocActionItemStringRes() {
        return R.string.pdn_base_docs_action_pdn;
    }

    @Override
    protected int noBaseDocButtonStringRes() {
        return R.string.pdn_base_docs_button_pdn;
    }

    @Override
    protected int docNumTextViewStringRes() {
        return R.string.pdn_base_docs_text_doc_num;
    }

    @Override
    protected int docDateTextViewStringRes() {
        return R.string.pdn_base_docs_text_date;
    }

    @Override
    protected Date getDocumentDate(PorDoc document) {
        return document.dueDate;
    }

    @Override
    protected Class<?> getHistoryActivityClass() {
        return PdnHistoryActivity.class;
    }

    @Override
    protected Class<?> getBusinessPartnersActivityClass() {
        return SuppliersActivity.class;
    }

    @Override
    protected void getBusinessPartner(String docNum, ResultHandler<BusinessPartner> resultHandler, ExceptionHandler errorHandler) {
        B1IO.in().getBusinessPartner(docNum, resultHandler, errorHandler);
    }

    @Override
    protected List<PorDoc> getDocuments() throws IOException {
        // Both fetches are synchronous and may throw IOException, so a failure in either one
        // aborts the whole list.
        List<PorDoc> porDocs = B1IO.in().getPorDocs();
        List<PchDoc> pchDocs = B1IO.in().getPchDocs();
        List<PorDoc> allDocs = new ArrayList<>(porDocs.size() + pchDocs.size());
        allDocs.addAll(porDocs);
        allDocs.addAll(pchDocs);
        // The merged list is sorted by dueDate, so PchDocs are interleaved with the PorDocs rather
        // than appended after them.
        Collections.sort(allDocs, Fn.comparator(doc -> doc.dueDate));
        return allDocs;
    }

    @Override
    protected void handleDocuments(List<PorDoc> allDocs) {
        if (!Options.opts.pdnNoDropShip) {
            super.handleDocuments(allDocs);
            return;
        }
        // The filtered path adds items one callback at a time instead of handing the list to
        // super, so the old items are cleared first.
        clearItems();
        // only display documents that include at least one non drop-shipping item
        List<PorDoc> filteredDocs = new ArrayList<>();
        // Each document sends its own request, and the callbacks may arrive in any order. If a
        // request fails, its handler only dismisses the progress dialog, and that document is
        // never added.
        for (PorDoc doc : allDocs) {
            if (doc instanceof PchDoc) {
                // getPchLines takes a list of ids, so the single id is wrapped.
                B1IO.in().getPchLines(Collections.singletonList(doc.docId),
                        pchLines -> addIfNotDropShip(filteredDocs, doc, pchLines), this::dismissProgressDialog);
            } else {
                B1IO.in().getPorLines(doc.docId,
                        porLines -> addIfNotDropShip(filteredDocs, doc, porLines), this::dismissProgressDialog);
            }
        }
    }

    /**
     * Adds the document at the first line whose warehouse is not drop-ship and then stops. An
     * empty line list or an all-drop-ship list adds nothing. After each addition, the whole list
     * is re-sorted and redisplayed, so the order does not depend on callback order. For example,
     * if B (due later) arrives before A, the list shows [B] and then [A, B].
     */
    private void addIfNotDropShip(List<PorDoc> filteredDocs, PorDoc doc, List<? extends PorLine> lines) {
        for (PorLine line : lines) {
            if (!line.warehouse.isDropShip) {
                filteredDocs.add(doc);
                Collections.sort(filteredDocs, Fn.comparator(d -> d.dueDate));
                clearItems();
                addItems(filteredDocs);
                // don't test any further
                break;
            }
        }
    }

    @Override
    protected void getMultiBaseDocLines(List<PorDoc> baseDocs, ResultHandler<List<PorLine>> resultHandler, ExceptionHandler errorHandler) {
        // Compares the exact runtime class, so PchDocs are not caught by the PorDoc filter even
        // though they are PorDocs.
        List<PorDoc> porDocs = Fn.filter(baseDocs, doc -> doc.getClass() == PorDoc.class);
        List<PorDoc> pchDocs = Fn.filter(baseDocs, doc -> doc.getClass() == PchDoc.class);
        // Fetches the PorLines first, then the PchLines inside that callback, and delivers the
        // PorLines followed by the PchLines. A failure at either step goes to errorHandler, and
        // resultHandler is not called.
        B1IO.in().getPorLines(Fn.map(porDocs, doc -> doc.docId),
                porLines -> B1IO.in().getPchLines(Fn.map(pchDocs, doc -> doc.docId),
                        pchLines -> {
                            List<PorLine> allLines = new ArrayList<>(porLines.size() + pchLines.size());
                            allLines.addAll(porLines);
                            allLines.addAll(pchLines);
                            resultHandler.run(allLines);
                        }, errorHandler), errorHandler);
    }

    @Override
    protected Class<?> getSubDocActivityClass() {
        return PdnLinesActivity.class;
    }

    @Override
    protected void onCreate(IntentDecoder dec) {
        super.onCreate(dec);
        // Profile-specific tweaks run after the base setup so they override it.
        if (Profile.prof == Profile.CHEESE) {
            setTitle(R.string.pdn_title_cheese);
        }
        if (Profile.prof == Profile.KLEIN) {
            views.topButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The draft is checked on every resume, so the dialog comes back each time the screen
        // returns while a draft is still stored.
        final PdnDraft draft = ExternalStorage.get().loadPdnDraft();
        if (draft != null) {
            Alert.options(this, R.string.pdn_base_docs_dialog_title_draft)
                    .add(R.string.pdn_base_docs_dialog_item_draft_load, () -> startPdnActivityFromDraft(draft))
                    .add(R.string.pdn_base_docs_dialog_item_draft_delete, this::deleteDraftPrompt)
                    .add(R.string.pdn_base_docs_dialog_item_draft_cancel, this::navigateBack)
                    .finish();
        }
    }

    @Override
    protected void prepareView(ListItemView<DocumentsActivity.LineViews, PorDoc> view) {
        super.prepareView(view);
        // Replaces the document number text that super just set, giving PchDocs their own label.
        if (view.item instanceof PchDoc) {
            // override doc num
            view.views.docNumTextView.setText(getString(R.string.pdn_base_docs_text_pch_num, view.item.docNum));
        }
    }

    private void startPdnActivityFromDraft(PdnDraft draft) {
        // Passes each part of the draft as a separate extra under its string key.
        startActivity(new IntentEncoder(this, PdnLinesActivity.class)
                .put("base doc", draft.baseDoc)
                .put("base doc lines", draft.baseLines)
                .put("business partner", draft.businessPartner)
                .put("saved lines", draft.lines)
                .put("text lines", draft.textLines)
                .put("attachments", draft.attachments)
                .finish());
    }

    private void deleteDraftPrompt() {
        // The draft is deleted only after the user confirms.
        Alert.prompt(this, R.string.pdn_base_docs_prompt_delete_draft, () -> ExternalStorage.get().deletePdnDraft());
    }

}
