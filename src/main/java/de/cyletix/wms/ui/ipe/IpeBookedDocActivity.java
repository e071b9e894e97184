/*
 * Shows a booked ipe document by reusing the ige booked-document screen. It uses ipe-specific
 * base-number text and prints through DocPrinter.printIpeDoc only when an ipe layout id is
 * configured. Non-item production lines get their own rendering and ignore clicks.
 */
package de.cyletix.wms.ui.ipe;

import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.ige.IgeDoc;
import de.cyletix.wms.models.ige.IgeLine;
import de.cyletix.wms.models.settings.PrintSettings;
import de.cyletix.wms.print.doc.DocPrinter;
import de.cyletix.wms.ui.generic.LinesActivity;
import de.cyletix.wms.ui.ige.IgeBookedDocActivity;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.wor.UiUtil;
import de.cyletix.wms.util.Str;

import java.io.IOException;
import java.util.List;

public class IpeBookedDocActivity extends IgeBookedDocActivity {

  @Override
  protected String getBaseDocNumText(Document doc) {
    return getString(R.string.ipe_text_base_doc_num, doc.docNum);
  }

  @Override
  protected boolean shouldPrintDoc() {
    return Str.nonempty(PrintSettings.get().ipeLayoutId);
  }

  @Override
  protected void printDoc(IgeDoc doc, Document doc1, List<IgeLine> lines) throws IOException {
    DocPrinter.printIpeDoc(doc);
  }

  @Override
  protected void prepareView(ListItemView<LinesActivity.LineViews, IgeLine> view) {
    LinesActivity.LineViews views = view.views;
    IgeLine line = view.item;

    // The row is reset first because recycled rows may still carry settings from a line of the
    // other kind.
    UiUtil.resetLineView(view, views);

    if (line.isItemLine())
      super.prepareView(view);
    else UiUtil.prepareNonItemLineView(view, views, line.worLine);
  }

  @Override
  protected void onItemClick(int position, View view, int id, IgeLine line) {
    // Click and long-click handling from the superclass applies to item lines only.
    if (line.isItemLine()) super.onItemClick(position, view, id, line);
  }

  @Override
  protected void onItemLongClick(int position, View view, int id, IgeLine line) {
    if (line.isItemLine()) super.onItemLongClick(position, view, id, line);
  }

}
