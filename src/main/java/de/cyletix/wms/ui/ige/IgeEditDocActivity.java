/*
 * Lets the user set the header fields of an IGE document before booking, with WorDoc as the
 * base-document type parameter. On creation it shows the reference input and sets a different
 * title for the CHEESE profile. For the ACRE profile it also reveals the BOP request input and an
 * IGE type spinner filled with every AcreIgeType value. Field filling runs the generic checks
 * first. For ACRE it then rejects NOT_SELECTED and stores the chosen constant's enum name on the
 * document.
 */
package de.cyletix.wms.ui.ige;

import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.models.acre.AcreIgeType;
import de.cyletix.wms.models.ige.IgeDoc;
import de.cyletix.wms.models.ige.IgeLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.wor.WorDoc;
import de.cyletix.wms.ui.generic.EditDocActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.List;

public class IgeEditDocActivity extends EditDocActivity<IgeDoc, WorDoc, IgeLine> {

    @Override
    protected IgeDoc createDocument() {
        return new IgeDoc();
    }

    @Override
    protected Class<?> getBookedDocActivityClass() {
        return IgeBookedDocActivity.class;
    }

    @Override
    protected void onCreate(IntentDecoder id) {
        super.onCreate(id);
        if (Profile.prof == Profile.CHEESE) {
            setTitle(R.string.ige_title_cheese);
        }
        views.referenceInputLayout.setVisibility(View.VISIBLE);
        if (Profile.prof == Profile.ACRE) {
            views.acreBopRequestInputLayout.setVisibility(View.VISIBLE);
            views.acreIgeTypeTextView.setVisibility(View.VISIBLE);
            views.acreIgeTypeSpinner.setVisibility(View.VISIBLE);
            views.acreIgeTypeSpinner.setItems(List.of(AcreIgeType.values()));
        }
    }

    @Override
    protected boolean fillDocumentFields(IgeDoc doc) {
        boolean success = super.fillDocumentFields(doc);
        if (!success) {
            return false;
        }
        if (Profile.prof == Profile.ACRE) {
            AcreIgeType igeType = views.acreIgeTypeSpinner.getSelectedItem();
            // NOT_SELECTED is one of the spinner items, so the user can leave it selected. It is
            // reported with an alert, and false is returned before acreIgeType is written.
            if (igeType == AcreIgeType.NOT_SELECTED) {
                Alert.show(this, "Please select a transaction type");
                return false;
            }
            doc.acreIgeType = igeType.name();
        }
        return true;
    }

    @Override
    protected boolean supportsPriceList() {
        return true;
    }

}
