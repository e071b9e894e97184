/*
 * Wraps a list so that each element becomes a node pair of the shared objectName and the element,
 * as B1Writable expects.
 */
package de.cyletix.wms.io.util;

import java.lang.reflect.Array;
import java.util.List;

public class B1WritableList implements B1Writable {

    private final String objectName;
    private final List<? extends B1Writable> objects;

    public B1WritableList(String objectName, List<? extends B1Writable> objects) {
        this.objectName = objectName;
        this.objects = objects;
    }

    @Override
    public Object[][] writableNodes() {
        Object[][] nodes = (Object[][]) Array.newInstance(Object.class, objects.size(), 2);
        // Each row is replaced by a new pair, e.g. "location" with two elements gives
        // {{"location", a}, {"location", b}}; an empty list gives an empty array.
        for (int i = 0; i < objects.size(); i++)
            nodes[i] = new Object[] { objectName, objects.get(i) };
        return nodes;
    }
}
