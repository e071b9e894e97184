/*
 * Final edit screen for a delivery before booking. onCreate trims the lines handed in, sets a
 * default delivery date and shows the fields for the current profile and options. onFirstCreate
 * takes the packing slip from the intent under direct packaging. Otherwise, with packaging on, it
 * opens DlnPackagesActivity, and an OK result replaces state.document.packingSlip. After a
 * successful booking, the locally stored pack list is deleted when it equals the document's slip.
 */
package de.cyletix.wms.ui.dln;

import android.view.View;
import android.widget.EditText;

import de.cyletix.wms.R;
import de.cyletix.wms.models.dln.DlnDoc;
import de.cyletix.wms.models.dln.DlnLine;
import de.cyletix.wms.models.dln.DlnPackingSlip;
import de.cyletix.wms.models.rdr.RdrDoc;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.ui.generic.EditDocActivity;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class DlnEditDocActivity extends EditDocActivity<DlnDoc, RdrDoc, DlnLine> {

    public static final String PACKING_SLIP = "packing slip";

    /**
     * Request code checked in onActivityResult to pick out the packages result.
     */
    private final int REQUEST_PACKAGES = genInt();

    @Override
    protected void onCreate(IntentDecoder d) {
        super.onCreate(d);

        // remove serials that were not picked
        for (DlnLine line : lines) {
            // Fn.filter first gathers the unpicked serials, then removeAll drops them, so the list
            // is not changed while it is being filtered.
            line.serials.removeAll(Fn.filter(line.serials, s -> !s.isPicked));
        }

        // remove lines with zero quantity
        lines.removeAll(Fn.filter(lines, line -> line.getQuantity() == 0));

        Date dueDate = new Date();
        // Only base docs of exactly class RdrDoc qualify, so invoice-based deliveries keep today's
        // date. A due date later than now is used as is. A due date earlier today or in the past
        // gives today, or tomorrow in the FOOD profile. The comparison includes the time of day.
        if (Options.opts.dlnDueDateIsRdrDueDate && baseDoc != null && baseDoc.getClass() == RdrDoc.class && baseDoc.dueDate != null) {
            if (baseDoc.dueDate.compareTo(new Date()) > 0) {
                dueDate = baseDoc.dueDate;
            } else if (Profile.prof == Profile.FOOD) {
                dueDate = tomorrow();
            }
        }
        views.dueDateLayout.setVisibility(View.VISIBLE);
        views.dueDateInputLayout.setHint(R.string.edit_doc_hint_delivery_date);
        views.dueDateEditText.setText(DF.format(dueDate));
        views.foreignDocNumInputLayout.setVisibility(View.VISIBLE);
        if (Profile.prof == Profile.COATING) {
            views.draftCheckBox.setVisibility(View.VISIBLE);
            views.draftCheckBox.setChecked(true);
        }
        if (Profile.prof == Profile.POOL) {
            views.poolWeightInputLayout.setVisibility(View.VISIBLE);
        }

        if (Options.opts.dlnPackaging && !Options.opts.dlnPackagingDirect) {
            views.dlnPackagesButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected EditText firstActiveEditText() {
        return Profile.prof == Profile.POOL ? views.poolWeightEditText : super.firstActiveEditText();
    }

    @Override
    protected DlnDoc createDocument() {
        DlnDoc doc = new DlnDoc();
        if (baseDoc != null) {
            // The new delivery inherits the base doc's transport type; without a base doc it stays
            // unset.
            doc.transportType = baseDoc.transportType;
        }
        return doc;
    }

    /**
     * Adds one calendar day to the current date and time, keeping the time of day.
     */
    private static Date tomorrow() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        return calendar.getTime();
    }

    @Override
    protected Class<?> getBookedDocActivityClass() {
        return DlnBookedDocActivity.class;
    }

    @Override
    protected void onFirstCreate(IntentDecoder d) {
        super.onFirstCreate(d);
        if (Options.opts.dlnPackagingDirect) {
            state.document.packingSlip = d.getModel(PACKING_SLIP);
        } else if (Options.opts.dlnPackaging) {
            // Posting to the main loop starts the packages activity after the current creation
            // call has returned.
            Async.runOnMainLoop(this::startPackagesActivity);
        }
    }

    @Override
    public void onClickDlnPackagesButton(View v) {
        startPackagesActivity();
    }

    private void startPackagesActivity() {
        startActivityForResult(
                new IntentEncoder(this, DlnPackagesActivity.class)
                        .put("lines", lines)
                        .put(PACKING_SLIP, state.document.packingSlip)
                        .finish(),
                REQUEST_PACKAGES
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, IntentDecoder d) {
        super.onActivityResult(requestCode, resultCode, d);
        // A result other than RESULT_OK leaves the current packing slip unchanged.
        if (requestCode == REQUEST_PACKAGES) {
            if (resultCode == RESULT_OK) {
                state.document.packingSlip = d.getModel(PACKING_SLIP);
            }
        }
    }

    @Override
    protected boolean fillDocumentFields(DlnDoc doc) {
        if (!super.fillDocumentFields(doc)) {
            return false;
        }
        if (Profile.prof == Profile.POOL) {
            doc.poolTotalWeight = NF.parseDouble(views.poolWeightEditText);
        }
        return true;
    }

    @Override
    protected void handleSuccess(boolean dryRun) {
        // Objects.equals also treats two nulls as equal: with no slip on the document and no
        // stored pack list, deletePackList is still called. The deletion runs before the base
        // success handling.
        if (Objects.equals(ExternalStorage.get().loadPackList(), state.document.packingSlip)) {
            ExternalStorage.get().deletePackList();
        }
        super.handleSuccess(dryRun);
    }
}
