/*
 * Lists base documents and opens a sub-document activity from one document, from several checked
 * documents that share a partner, from a chosen business partner, or with nothing at all. A
 * business partner picked from the partner list, or found through an item barcode, is stored and
 * written into the filter field. While it is stored it replaces text matching, so only documents
 * with that partner show. Scanned raw text first selects a document by doc num, then by foreign
 * doc num or reference, and otherwise is looked up as an item barcode. Subclasses switch features
 * with the supports/needs hooks and must override the throwing hooks behind each feature they
 * leave enabled.
 */
package de.cyletix.wms.ui.generic;

import android.app.Activity;
import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Barcode;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.List;
import java.util.Objects;

public abstract class BaseDocsActivity<S extends ListActivity.State<D>, D extends Document, L extends Line<D>, V extends ViewsDeclarator> extends DocumentsActivity<S, D, V> {

    /**
     * The two request codes tell onActivityResult whether the picked partner should filter the
     * list or start a new sub document at once.
     */
    private final int REQUEST_BUSINESS_PARTNER = genInt();
    private final int REQUEST_BUSINESS_PARTNER_FOR_NEW_DOC = genInt();

    protected abstract Class<?> getSubDocActivityClass();

    /**
     * The default throws, so override it whenever supportsNoBaseDoc stays true, since onCreate
     * sets the top button text from it.
     */
    protected int noBaseDocButtonStringRes() { throw new UnsupportedOperationException(); }

    /**
     * onCreateActionMode calls this whenever supportsMultiBaseDoc is true, so override it in that
     * case.
     */
    protected int multiBaseDocActionItemStringRes() { throw new UnsupportedOperationException(); }

    /**
     * Supplies the lines of all checked documents for one sub document; on failure the caller only
     * dismisses its progress dialog.
     */
    protected void getMultiBaseDocLines(List<D> docs, ResultHandler<List<L>> resultHandler, ExceptionHandler exceptionHandler) { throw new UnsupportedOperationException(); }

    /**
     * Read only when getHistoryActivityClass returns a class.
     */
    protected int historyOptionStringRes() { throw new UnsupportedOperationException(); }

    /**
     * Override to resolve a partner code; handleItemBarcodes treats a null partner as barcode not
     * found.
     */
    protected void getBusinessPartner(String businessPartnerCode, ResultHandler<BusinessPartner> resultHandler, ExceptionHandler exceptionHandler) {
        Async.runOnMainLoop(resultHandler, null);
    }

    /**
     * A subclass that keeps needsBusinessPartner must supply this, because the filter button and
     * the new-document pick both build an Intent with it.
     */
    protected Class<?> getBusinessPartnersActivityClass() { return null; }
    protected Class<?> getHistoryActivityClass() { return null; }

    protected boolean supportsNoBaseDoc() { return true; }
    protected boolean supportsMultiBaseDoc() { return true; }
    protected boolean needsBusinessPartner() { return true; }
    @Override
    protected boolean hasBarcodeMenuOption() { return true; }

    /**
     * Partner filter: when non-null it replaces text matching in itemMatchesFilter. It is set by
     * setBusinessPartner and cleared by filterItems.
     */
    private BusinessPartner businessPartner;

    @Override
    protected void onCreate(IntentDecoder intentDecoder) {
        super.onCreate(intentDecoder);
        // The top button starts a document without a base doc; the partner filter button appears
        // only when a partner is needed.
        if (supportsNoBaseDoc()) {
            views.topButton.setVisibility(View.VISIBLE);
            views.topButton.setText(noBaseDocButtonStringRes());
            if (needsBusinessPartner()) {
                views.filterSelectionButton.setVisibility(View.VISIBLE);
            }
        }
        if (supportsMultiBaseDoc()) {
            // Modal multiple choice lets the user check several documents and shows the action
            // mode built in onCreateActionMode.
            views.listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The history option appears only when the subclass names a history activity; otherwise
        // the parent's menu is used.
        if (getHistoryActivityClass() != null) {
            getMenuInflater().inflate(R.menu.options_base_docs, menu);
            menu.findItem(R.id.option_history).setTitle(historyOptionStringRes());
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.option_history) {
            startActivity(new Intent(BaseDocsActivity.this, getHistoryActivityClass()));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        if (supportsMultiBaseDoc()) {
            getMenuInflater().inflate(R.menu.actions_base_docs, menu);
            // The menu's first item is the single multi-doc action; its title comes from the
            // subclass.
            menu.getItem(0).setTitle(multiBaseDocActionItemStringRes());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Any action item click starts one sub document from all checked documents.
        if (supportsMultiBaseDoc()) {
            List<D> checkedItems = getCheckedItems();
            startSubDocActivity(checkedItems);
            return true;
        }
        return false;
    }

    @Override
    protected void filterItems(String filter) {
        // Filter text equal to the stored partner's code keeps the partner filter; any other text
        // clears it and plain text matching resumes.
        if (businessPartner != null && !businessPartner.code.equals(filter)) {
            businessPartner = null;
        }
        super.filterItems(filter);
        // Checks are cleared on every refilter, so a later multi-doc action only uses documents
        // checked under the current filter.
        uncheckAllItems();
    }

    @Override
    protected boolean itemMatchesFilter(D item, String filter) {
        if (businessPartner != null) {
            // Documents with no partner never match once a partner is stored.
            return Objects.equals(item.businessPartner, businessPartner);
        }
        return super.itemMatchesFilter(item, filter);
    }

    @Override
    public void onClickFilterSelectionButton(View view) {
        Intent intent = new Intent(this, getBusinessPartnersActivityClass());
        startActivityForResult(intent, REQUEST_BUSINESS_PARTNER);
    }

    @Override
    public void onClickTopButton(View view) {
        // Priority: checked documents, then the stored partner, then a partner pick when a new
        // document needs one, else an empty sub document. Example: with a partner filter set and
        // two documents checked, the checked documents win.
        if (supportsMultiBaseDoc() && views.listView.getCheckedItemCount() > 0) {
            startSubDocActivity(getCheckedItems());
        } else if (businessPartner != null) {
            startSubDocActivity(businessPartner);
        } else {
            if (supportsNoBaseDoc() && needsBusinessPartner()) {
                Intent intent = new Intent(this, getBusinessPartnersActivityClass());
                startActivityForResult(intent, REQUEST_BUSINESS_PARTNER_FOR_NEW_DOC);
            } else {
                startSubDocActivity();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, IntentDecoder data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the stored partner and the list unchanged.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == REQUEST_BUSINESS_PARTNER) {
            BusinessPartner businessPartner = data.getModel(BusinessPartnersActivity.BUSINESS_PARTNER);
            Util.ensure(businessPartner != null, "BusinessPartnersActivity returned null.");
            // This null check keeps a null result from reaching setBusinessPartner or the sub
            // document.
            if (businessPartner != null) {
                setBusinessPartner(businessPartner);
            }
        } else if (requestCode == REQUEST_BUSINESS_PARTNER_FOR_NEW_DOC) {
            BusinessPartner businessPartner = data.getModel(BusinessPartnersActivity.BUSINESS_PARTNER);
            Util.ensure(businessPartner != null, "BusinessPartnersActivity returned null.");
            if (businessPartner != null) {
                startSubDocActivity(businessPartner);
            }
        }
    }

    private void setBusinessPartner(BusinessPartner businessPartner) {
        this.businessPartner = businessPartner;
        views.filterEditText.setText(businessPartner.code);
        // Moves the cursor to the end of the inserted code.
        views.filterEditText.setSelection(views.filterEditText.length());
    }

    @Override
    protected void onItemSelected(int position, D item) {
        startSubDocActivity(item);
    }

    /**
     * The sub-document activity must read the document under the same "base doc" key.
     */
    protected void startSubDocActivity(D d) {
        Intent intent = new IntentEncoder(this, getSubDocActivityClass())
                .put("base doc", d).finish();
        startActivity(intent);
    }

    private void startSubDocActivity(final List<D> docs) {
        // An empty selection does nothing.
        if (docs.size() == 0) return;
        // Every document must have the same partner as the first one (or none, as transfer
        // requests may). On any mismatch an alert is shown and no lines are fetched.
        final BusinessPartner businessPartner = docs.get(0).businessPartner;
        for (D d : docs) {
            if (!Objects.equals(d.businessPartner, businessPartner)) {
                Alert.show(BaseDocsActivity.this, R.string.base_docs_alert_match_error);
                return;
            }
        }
        // The dialog stays up until the lines arrive or the fetch fails; on success the sub
        // document gets the first document's partner and the combined lines.
        showProgressDialog();
        getMultiBaseDocLines(
            docs,
            lines -> {
                dismissProgressDialog();
                Intent intent = new IntentEncoder(BaseDocsActivity.this, getSubDocActivityClass())
                        .put("business partner", businessPartner)
                        .put("base doc lines", lines).finish();
                startActivity(intent);
            },
            this::dismissProgressDialog
        );
    }

    /**
     * Starts a new document for the partner without any base doc.
     */
    private void startSubDocActivity(BusinessPartner businessPartner) {
        Intent intent = new IntentEncoder(this, getSubDocActivityClass())
            .put("business partner", businessPartner).finish();
        startActivity(intent);
    }

    private void startSubDocActivity() {
        // Carries no extras, so the sub document starts with neither base doc nor partner.
        Intent intent = new Intent(this, getSubDocActivityClass());
        startActivity(intent);
    }

    @Override
    public void handleGS1(GS1 gs1) {
        // GS1 scans are never matched against document numbers; a GS1 code without an item barcode
        // is ignored.
        String itemBarcode = gs1.getItemBarcode();
        if (itemBarcode != null) {
            handleItemBarcode(itemBarcode);
        }
    }

    @Override
    public void handleRawTextBarcode(String barcode) {
        // Example: a scan equal to one document's docNum opens that document; with no match the
        // scan is looked up as an item barcode.
        int idx = getMatchingDocumentIndex(barcode);
        if (idx != -1) {
            onItemSelected(idx, getItem(idx));
        } else {
            handleItemBarcode(barcode);
        }
    }

    /**
     * Returns -1 when no document matches.
     */
    private int getMatchingDocumentIndex(String barcode) {
        List<D> documents = getItems();
        int matchingIndex = -1;
        for (int i = 0, len = documents.size(); i < len; ++i) {
            D document = documents.get(i);
            if (document.docNum.equals(barcode)) {
                // Prefer doc num matches over other types of matches.
                return i;
            }
            // Keeps the first foreign-number or reference match but keeps scanning for a docNum
            // match. Example: document 0 has reference X and document 3 has docNum X, so 3 is
            // returned.
            if (matchingIndex == -1 && docMatchesBarcode(document, barcode)) {
                matchingIndex = i;
            }
        }
        return matchingIndex;
    }

    /**
     * Null foreign doc nums or references never match.
     */
    protected boolean docMatchesBarcode(D document, String barcode) {
        return (document.foreignDocNum != null && document.foreignDocNum.equals(barcode)
            || (document.reference != null && document.reference.equals(barcode)));
    }

    /**
     * Switches to business partner relating to item identified by given barcode.
     */
    protected void handleItemBarcode(String barcode) {
        // An empty lookup result counts as not found; a failed lookup only ends the progress
        // display.
        startFetchProgressDisplay();
        B1IO.in().getBarcodes(
            barcode,
            barcodes -> {
                endFetchProgressDisplay();
                if (barcodes.isEmpty()) {
                    handleBarcodeNotFound(barcode);
                } else {
                    handleItemBarcodes(barcode, barcodes);
                }
            },
            this::endFetchProgressDisplay
        );
    }

    protected void handleItemBarcodes(String barcode, List<Barcode> barcodes) {
        // Only the first barcode's name is used as the partner code; an empty name counts as not
        // found.
        String businessPartnerCode = barcodes.get(0).name;
        if (Str.empty(businessPartnerCode)) {
            handleBarcodeNotFound(barcode);
        } else {
            startFetchProgressDisplay();
            getBusinessPartner(
                businessPartnerCode,
                businessPartner -> {
                    endFetchProgressDisplay();
                    if (businessPartner == null) {
                        handleBarcodeNotFound(barcode);
                    } else {
                        // A found partner filters the list just as a picked one does.
                        setBusinessPartner(businessPartner);
                    }
                },
                this::endFetchProgressDisplay
            );
        }
    }

    protected void handleBarcodeNotFound(String barcode) {
        endFetchProgressDisplay();
        // When the filter field is visible the unmatched barcode becomes the filter text;
        // otherwise an alert is shown.
        if (views.filterEditText.isShown()) {
            views.filterEditText.setText(barcode);
        } else {
            Alert.show(BaseDocsActivity.this, R.string.error_not_found_barcode);
        }
    }
}
