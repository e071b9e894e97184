/*
 * Shows the fields of one Batch, taken from the intent under BATCH, in a form of edit texts.
 * onCreate inflates the layout, binds the views and registers all of their edit texts with the
 * base class. It then copies the batch number, both dates, the two attributes and the details into
 * the form.
 */
package de.cyletix.wms.ui.itm;

import android.widget.EditText;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.intents.IntentDecoder;

public class BatchDetailsActivity extends BaseActivity<BaseActivity.State> {

    public static final String BATCH = "batch";

    private static class Views extends ViewsDeclarator {

        private EditText batchNumberEditText;
        private EditText productionDateEditText;
        private EditText expiryDateEditText;
        private EditText attribute1EditText;
        private EditText attribute2EditText;
        private EditText detailsEditText;
    }


    @Override
    protected void onCreate(IntentDecoder intent) {
        super.onCreate(intent);
        setContentView(R.layout.activity_batch_details);
        Views views = new Views().init(this);
        setAllEditTexts(views.getEditTexts());

        // The batch must be present under BATCH, because every setText below dereferences it.
        Batch batch = intent.getModel(BATCH);
        views.batchNumberEditText.setText(batch.getBatchNumber());
        // formatNullable is used because either date may be missing. BatchesActivity instead
        // checks for null before calling DF.format.
        views.productionDateEditText.setText(DF.formatNullable(batch.productionDate));
        views.expiryDateEditText.setText(DF.formatNullable(batch.expiryDate));
        views.attribute1EditText.setText(batch.attr1);
        views.attribute2EditText.setText(batch.attr2);
        views.detailsEditText.setText(batch.details);
    }
}

/* vim: set expandtab: */
