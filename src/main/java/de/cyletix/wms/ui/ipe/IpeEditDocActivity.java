/*
 * Ipe document editor that turns off price lists and opens IpeBookedDocActivity after booking.
 * Under the WOOL profile it refuses to commit while the comments field is empty and shows an alert
 * instead.
 */
package de.cyletix.wms.ui.ipe;

import android.view.View;

import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.ige.IgeEditDocActivity;
import de.cyletix.wms.ui.util.Alert;

public class IpeEditDocActivity extends IgeEditDocActivity {

  @Override
  protected boolean supportsPriceList() {
    return false;
  }

  @Override
  protected Class<?> getBookedDocActivityClass() {
    return IpeBookedDocActivity.class;
  }

  @Override
  public void onClickCommitButton(View v) {

    if (Profile.prof == Profile.WOOL && views.commentsEditText.length() == 0) {
      Alert.show(this, "Bitte Bemerkung befüllen");
    } else {
      super.onClickCommitButton(v);
    }
  }

}
