/*
 * Serial list for incoming lines: serials are booked as internal entries, are neither checked for
 * existence nor picked from existing serials, and each row hides its location text.
 */
package de.cyletix.wms.ui.inc;

import android.view.View;

import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.ui.generic.LineSerialsActivity;
import de.cyletix.wms.ui.util.ListItemView;

public class IncSerialsActivity extends LineSerialsActivity<LineSerialsActivity.State> {

  @Override
  protected TransactionType getTransactionType() {
    return TransactionType.InternalEntry;
  }

  @Override
  protected boolean performExistenceCheck() {
    return false;
  }

  @Override
  protected boolean useExistingSerials() {
    return false;
  }

  @Override
  protected void prepareView(ListItemView<LineSerialsActivity.LineViews, Serial> view) {
    super.prepareView(view);

    view.views.locationTextView.setVisibility(View.GONE);
  }

}
