/*
 * Presents a picker list of business partners and returns the chosen one to the caller under
 * BUSINESS_PARTNER with RESULT_OK. Partners are reloaded from the subclass on every resume and
 * replace the list contents. A partner is chosen by tapping it or by scanning a code equal to its
 * code.
 */
package de.cyletix.wms.ui.generic;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.List;

public abstract class BusinessPartnersActivity
    extends ListActivity<ListActivity.State<BusinessPartner>, BusinessPartner, BusinessPartnersActivity.LineViews> {

    /**
     * Result key that BaseDocsActivity.onActivityResult reads.
     */
    public static final String BUSINESS_PARTNER = "business partner";

    protected abstract void getBusinessPartners(ResultHandler<List<BusinessPartner>> resultHandler, ExceptionHandler exceptionHandler);

    @Override
    protected void onResume() {
        super.onResume();
        startFetchProgressDisplay();
        // On failure only the progress display ends, and the list keeps its previous contents.
        getBusinessPartners(this::handleBusinessPartners, this::endFetchProgressDisplay);
    }

    @Override
    protected int listItemLayout() {
        return R.layout.list_item_business_partner;
    }

    @Override
    protected LineViews makeListItemViews() {
        return new LineViews();
    }

    @Override
    protected void prepareView(ListItemView<LineViews, BusinessPartner> listItemView) {
        listItemView.views.bpCodeTextView.setText(listItemView.item.code);
        listItemView.views.bpNameTextView.setText(listItemView.item.name);
    }

    @Override
    protected boolean hasBarcodeMenuOption() { return true; }

    private void handleBusinessPartners(List<BusinessPartner> businessPartners) {
        endFetchProgressDisplay();
        // Clearing first keeps repeated resumes from duplicating partners.
        clearItems();
        addItems(businessPartners);
    }

    @Override
    protected void onItemClick(int position, View view, int id, BusinessPartner businessPartner) {
        onSelectBusinessPartner(businessPartner);
    }

    @Override
    public void handleRawTextBarcode(String barcode) {
        // Needs an exact code match; an unmatched scan is ignored without any message.
        BusinessPartner businessPartner = Fn.find(getItems(), (b) -> b.code.equals(barcode));
        if (businessPartner != null) {
            onSelectBusinessPartner(businessPartner);
        }
    }

    protected void onSelectBusinessPartner(BusinessPartner businessPartner) {
        Intent data = new IntentEncoder().put(BUSINESS_PARTNER, businessPartner).finish();
        setResult(RESULT_OK, data);
        finish();
    }

    protected static class LineViews extends ViewsDeclarator {
        TextView bpCodeTextView;
        TextView bpNameTextView;
    }
}
