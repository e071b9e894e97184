/*
 * Edits a purchase order header and names the booked purchase order screen as the follow-up. Under
 * the KETTNER profile, committing first activates every inactive item on the lines in a background
 * task, with progress reported as it goes, and only then runs the normal commit. Other profiles,
 * and orders with no inactive items, commit straight away.
 */
package de.cyletix.wms.ui.por;

import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.por.PorDoc;
import de.cyletix.wms.models.por.PorLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.generic.EditDocActivity;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.async.Async;

import java.util.List;

public class PorEditDocActivity extends EditDocActivity<PorDoc, Document, PorLine> {

    @Override
    protected PorDoc createDocument() {
        return new PorDoc();
    }

    @Override
    protected Class<?> getBookedDocActivityClass() {
        return PorBookedDocActivity.class;
    }

    @Override
    protected void commit() {
        if (Profile.prof != Profile.KETTNER) {
            super.commit();
            return;
        }

        // activate items
        List<Item> inactiveItems = Fn.mapAndFilter(lines, line -> line.item == null || line.item.isActive ? null : line.item);
        if (inactiveItems.isEmpty()) {
            super.commit();
            return;
        }

        int totalCount = inactiveItems.size();
        showProgressDialog();

        // Activation runs off the main thread. The base commit runs only after the loop completes;
        // on an error the dialog is closed and nothing is committed.
        Async.run(() -> {
            int i = 0;
            for (Item item : inactiveItems) {
                // The counter is incremented before each call, so three items report 1 / 3, 2 / 3
                // and then 3 / 3.
                updateProgress(++i, totalCount);
                B1IO.out().setItemActive(item);
            }
        }, () -> {
            dismissProgressDialog();
            super.commit();
        }, this::dismissProgressDialog);
    }

    private void updateProgress(int i, int totalCount) {
        String message = "Artikel werden aktiviert (" + i + " / " + totalCount + ")";
        // This is called from the background task, so the dialog update is posted to the main
        // loop.
        Async.runOnMainLoop(() -> updateProgressDialog(message));
    }

}
