/*
 * Orders counting documents in ascending order of docId by subtraction; for example, ids 5 and 9
 * give -4, so 5 sorts first.
 */
package de.cyletix.wms.models.inc;

import java.util.Comparator;

public class IncComparator implements Comparator<IncDoc> {
    @Override
    public int compare(IncDoc doc1, IncDoc doc2) {
        return doc1.docId - doc2.docId;
    }
}
