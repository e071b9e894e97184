/*
 * Header editor for a PDN before it is booked. It shows profile-specific fields, defaults the due
 * date to today, builds the PdnDoc for the business partner and adds the cheese temperature. On
 * success it deletes the stored PDN draft before continuing to PdnBookedDocActivity.
 */
package de.cyletix.wms.ui.pdn;

import android.view.View;
import android.widget.EditText;

import de.cyletix.wms.R;
import de.cyletix.wms.models.pdn.PdnDoc;
import de.cyletix.wms.models.pdn.PdnLine;
import de.cyletix.wms.models.por.PorDoc;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.ui.generic.EditDocActivity;
import de.cyletix.wms.util.Coating;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.Date;

public class PdnEditDocActivity extends EditDocActivity<PdnDoc, PorDoc, PdnLine> {

    @Override
    protected void onCreate(IntentDecoder dec) {
        super.onCreate(dec);
        // Profiles without a case here get none of these extra fields.
        switch (Profile.prof) {
            case ACRE:
                views.acreTruckPlateInputLayout.setVisibility(View.VISIBLE);
                views.acreDeliveryNoInputLayout.setVisibility(View.VISIBLE);
                break;
            case CHEESE:
                setTitle(R.string.pdn_title_cheese);
                // For CHEESE partner "78003", the print box is shown already checked.
                if (businessPartner.code.equals("78003")) {
                    views.printCheckBox.setChecked(true);
                    views.printCheckBox.setVisibility(View.VISIBLE);
                }
                views.cheeseTempInputLayout.setVisibility(View.VISIBLE);
                break;
            case COATING:
                // Only the first line's item group is examined, and an empty line list leaves the
                // checkbox hidden.
                if (lines.size() > 0 && lines.get(0).item.groupId == Coating.ITEM_GROUP_PACKAGING) {
                    views.printSingleLabelCheckBox.setVisibility(View.VISIBLE);
                }
                break;
            case MATW:
                // MATW always books as a draft: the box is forced on and hidden so it cannot be
                // changed.
                views.draftCheckBox.setChecked(true);
                views.draftCheckBox.setVisibility(View.GONE);
                break;
        }
        // Runs after the switch for every profile. The HSB block below then undoes part of it.
        views.dueDateLayout.setVisibility(View.VISIBLE);
        views.dueDateEditText.setText(DF.format(new Date()));
        views.foreignDocNumInputLayout.setVisibility(View.VISIBLE);
        // HSB hides the due date, but the field still holds today's date text.
        if(Profile.prof == Profile.HSB){
            views.dueDateLayout.setVisibility(View.GONE);
            views.foreignDocNumInputLayout.setHint("Lieferscheinnr.");
        }
    }

    @Override
    protected EditText firstActiveEditText() {
        // Starts focus on the field each profile shows for itself, for example the truck plate
        // under ACRE.
        if (Profile.prof == Profile.CHEESE) {
            return views.cheeseTempEditText;
        } else if (Profile.prof == Profile.ACRE) {
            return views.acreTruckPlateEditText;
        } else {
            return super.firstActiveEditText();
        }
    }

    @Override
    protected PdnDoc createDocument() {
        return new PdnDoc(businessPartner);
    }

    @Override
    protected boolean fillDocumentFields(PdnDoc document) {
        if (!super.fillDocumentFields(document)) {
            return false;
        }
        // Parsed for every profile, even where the temperature field stays hidden.
        document.cheeseTemp = NF.parseDouble(views.cheeseTempEditText);
        return true;
    }

    @Override
    protected void handleSuccess(boolean printed) {
        // Deleting the draft before super runs means the base documents screen will not offer it
        // again on resume.
        ExternalStorage.get().deletePdnDraft();
        super.handleSuccess(printed);
    }

    @Override
    protected Class<?> getBookedDocActivityClass() {
        return PdnBookedDocActivity.class;
    }

}
