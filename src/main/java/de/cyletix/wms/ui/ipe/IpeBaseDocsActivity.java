/*
 * Lists production orders for the ipe module and opens IpeLinesActivity for the tapped order,
 * passing it under the key "base doc". The COATING profile gets its own title. With the
 * ipeWarehouseStock option, each row loads the order's lines and then the stock of each item line,
 * both asynchronously. A warning view is shown when an item line's open quantity exceeds the stock
 * available in its warehouse.
 */
package de.cyletix.wms.ui.ipe;

import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.WarehouseStock;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.wor.WorDoc;
import de.cyletix.wms.models.wor.WorLine;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.generic.WorDocsActivity;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

public class IpeBaseDocsActivity extends WorDocsActivity<WorDoc, WorLine, ListActivity.State<WorDoc>, WorDocsActivity.LineViews> {

  @Override
  protected void onCreate(IntentDecoder decoder) {
    super.onCreate(decoder);

    if (Profile.prof == Profile.COATING) {
      setTitle(R.string.module_ipe_coating);
    }
  }

  @Override
  protected List<WorDoc> getDocuments() throws IOException {
    return B1IO.in().getWorDocsForIge();
  }

  @Override
  protected Class<?> getSubDocActivityClass() {
    return IpeLinesActivity.class;
  }

  @Override
  protected void onItemClick(int position, View view, int id, WorDoc doc) {
    startActivity(
        new IntentEncoder(this, IpeLinesActivity.class)
            .put("base doc", doc)

            .finish());
  }

  @Override
  protected void prepareView(LineViews views, WorDoc doc) {

    super.prepareView(views, doc);

    if (Options.opts.ipeWarehouseStock) {
      CheckWarehouse(views, doc);
    }
  }

  private void CheckWarehouse(LineViews views, WorDoc doc) {
    views.CheckWarehouseTextView.setVisibility(View.GONE);
    // Rows are recycled, so the doc is stored as the view's tag and each late stock callback
    // compares it by identity; a result for an earlier doc then cannot show the warning on a row
    // bound to another.
    views.CheckWarehouseTextView.setTag(doc);
    B1IO.in().getWorLines(doc.docId, false, workLines -> {

      for (WorLine worlines : workLines) {
        if (worlines.isItemLine()) {
          B1IO.in().getWarehouseStock(worlines.item.code, warehouses -> {
            for (WarehouseStock ware : warehouses) {
              if (Objects.equals(ware.warehouse.code, worlines.warehouse.code)) {
                // Example: 3 available against 5 open shows the warning, while 5 against 5 does
                // not.
                if (ware.available < worlines.openQuantity && views.CheckWarehouseTextView.getTag() == doc) {
                  views.CheckWarehouseTextView.setVisibility(View.VISIBLE);
                }
              }
            }
          }, e -> endFetchProgressDisplay(e));

        }
      }
    }, e -> endFetchProgressDisplay(e));
  }
}
