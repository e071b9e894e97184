/*
 * Models one physical package of a delivery: its number, group, type, sscc, weight and the lines
 * packed in it. It writes itself with its lines as a nested list. A filter matches on its own
 * identifiers or on any of its lines.
 */
package de.cyletix.wms.models.dln;

import de.cyletix.wms.io.util.B1Writable;
import de.cyletix.wms.io.util.B1WritableList;
import de.cyletix.wms.models.base.PackageType;
import de.cyletix.wms.util.Filterable;
import de.cyletix.wms.util.Model;

import java.util.ArrayList;
import java.util.List;

public class DlnPackage implements Model, B1Writable, Filterable {
    public int number;
    public int group;
    public PackageType type;
    public String sscc;
    /**
     * weight starts at -1 and is written as -1 if it is never set.
     */
    public int weight = -1;
    public double measuredWeight;
    public final List<DlnPackageLine> lines = new ArrayList<>();

    @Override
    public Object[][] writableNodes() {
        // group is written twice, under stack and under group. type is written by its name, or as
        // null. measuredWeight is not among the written nodes.
        return new Object[][]{
                {"number", number},
                {"stack", group},
                {"group", group},
                {"type", type == null ? null : type.name},
                {"sscc", sscc},
                {"weight", weight},
                {"lines", new B1WritableList("line", lines)},
        };
    }

    @Override
    public boolean matchesFilter(String filter) {
        // The package's own strings are checked before its lines, and the loop stops at the first
        // matching line.
        if (Filterable.super.matchesFilter(filter)) return true;
        for (DlnPackageLine line : lines) {
            if (line.matchesFilter(filter)) return true;
        }
        return false;
    }

    @Override
    public String[] getFilterStrings() {
        return new String[]{String.valueOf(number), type == null ? null : type.name, sscc};
    }

    @Override
    public String toString() {
        return "DlnPackage{" +
                "number=" + number +
                ", group=" + group +
                ", type=" + (type == null ? null : type.name) +
                ", sscc='" + sscc + '\'' +
                ", weight=" + weight +
                ", measuredWeight=" + measuredWeight +
                '}';
    }
}
