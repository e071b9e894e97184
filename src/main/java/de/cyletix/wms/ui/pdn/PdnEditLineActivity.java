/*
 * Line editor for PDN lines that uses purchase items and does not offer existing items. Batch,
 * serial and location entry go to the PDN screens. When a batch number parses as a yyyyMMdd date,
 * it is copied into the expiry date field.
 */
package de.cyletix.wms.ui.pdn;

import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.ItemFilter;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.pdn.PdnDoc;
import de.cyletix.wms.models.pdn.PdnLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.generic.EditLineActivity;
import de.cyletix.wms.util.DF;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PdnEditLineActivity extends EditLineActivity<EditLineActivity.State<PdnLine>, PdnDoc, PdnLine> {

    /**
     * Year, month and day digits in US locale. Default parsing is lenient.
     */
    private static final DateFormat expiryBatchDF = new SimpleDateFormat("yyyyMMdd", Locale.US);

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        if (Profile.prof == Profile.CHEESE) {
            setTitle(R.string.pdn_title_cheese);
        }
        // A unit fixed by the base line cannot be changed here.
        Line baseLine = state.line.baseLine;
        if (baseLine != null && baseLine.unit != null) {
            views.unitSpinner.setEnabled(false);
        }
    }

    @Override
    public void onEditTextFocusChange(View view, boolean gainFocus) {
        super.onEditTextFocusChange(view, gainFocus);
        if (view == views.batchNumberEditText && !gainFocus) {
            try {
                // parse(String) reads from the start and ignores trailing characters, so a batch
                // that begins with eight date-like digits still fills the expiry date.
                Date date = expiryBatchDF.parse(views.batchNumberEditText.getText().toString());
                if (date != null) {
                    views.expiryDateEditText.setText(DF.format(date));
                }
            } catch (ParseException e) {
                // batch number is not a date: ignore
            }
        }
    }

    @Override
    protected void onFieldsDone() {
        super.onFieldsDone();
        // With a single batch there is nothing more to enter, so the line is confirmed
        // automatically.
        if (useSingleBatch()) {
            views.doneButton.callOnClick();
        }
    }

    @Override
    protected Class<?> getBatchesActivityClass() {
        return PdnBatchesActivity.class;
    }

    @Override
    protected Class<?> getSerialsActivityClass() {
        return PdnSerialsActivity.class;
    }

    @Override
    protected Class<?> getLocationsActivityClass() {
        return PdnLocationsActivity.class;
    }

    @Override
    protected ItemFilter getItemFilter() {
        return ItemFilter.PURCHASE;
    }

    @Override
    protected boolean useExistingItems() {
        return false;
    }

}
