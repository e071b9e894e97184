/*
 * Line list for creating a purchase order, built on the generic add-lines screen. Lines are new
 * purchase order lines, entered through the purchase order quantity screen and defaulting to each
 * item's purchase unit. The header is edited in the purchase order editor. The batch, serial and
 * bin screens, base-document copying and the list item editor all throw
 * UnsupportedOperationException, so the base screen must not reach those hooks for purchase
 * orders.
 */
package de.cyletix.wms.ui.por;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.por.PorDoc;
import de.cyletix.wms.models.por.PorLine;
import de.cyletix.wms.ui.generic.AddLinesActivity;
import de.cyletix.wms.ui.generic.LinesActivity;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;

import java.util.List;

public class PorLinesActivity
        extends AddLinesActivity<AddLinesActivity.State<PorLine>, PorDoc, PorLine, LinesActivity.LineViews> {

    /**
     * Purchase order lines carry no batches, serials or bins, so each of these three hooks throws
     * if the base screen asks for its activity.
     */
    @Override
    protected Class<?> getBatchesActivityClass() {
        throw new UnsupportedOperationException("Can't specify batches for purchase order.");
    }

    @Override
    protected Class<?> getSerialsActivityClass() {
        throw new UnsupportedOperationException("Can't specify serials for purchase order.");
    }

    @Override
    protected Class<?> getLocationsActivityClass() {
        throw new UnsupportedOperationException("Can't specify bins for purchase order.");
    }

    /**
     * Building lines from a base document is not supported: fetching its lines or text lines, or
     * converting a line, throws instead of calling back.
     */
    @Override
    protected void getBaseDocLines(Document baseDoc, ResultHandler<List<? extends Line<?>>> onFinished, ExceptionHandler handler) {
        throw new UnsupportedOperationException("Purchase request not yet supported.");
    }

    @Override
    protected PorLine createLineBasedOnLine(Line<?> line) {
        throw new UnsupportedOperationException("Purchase request not yet supported.");
    }

    @Override
    protected void getBaseDocTextLines(Document baseDoc, ResultHandler<List<TextLine>> onFinished, ExceptionHandler handler) {
        throw new UnsupportedOperationException("Purchase request not yet supported.");
    }

    @Override
    protected Class<?> getQuantityInputActivityClass() {
        return PorQuantityInputActivity.class;
    }

    @Override
    protected Class<?> getListItemEditorActivityClass() {
        throw new UnsupportedOperationException("Not implemented for purchase order.");
    }

    @Override
    protected Class<?> getDocEditorActivityClass() {
        return PorEditDocActivity.class;
    }

    @Override
    protected boolean useExistingItems() {
        return false;
    }

    @Override
    protected Unit getDefaultUnit(Item item) {
        return item.getPurchaseUnit();
    }

    @Override
    protected String getDocNumText(Document doc) {
        return getString(R.string.por_text_doc_num, doc.docNum);
    }

    @Override
    protected String getBaseDocNumText(Document doc) {
        throw new UnsupportedOperationException("Purchase request not yet supported.");
    }

    @Override
    protected PorLine createNewListItem() {
        return new PorLine();
    }

}
