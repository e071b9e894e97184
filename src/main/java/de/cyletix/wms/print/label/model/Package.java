/*
 * Turns a delivery-note package into a label model with final fields: it copies number, group and
 * SSCC, keeps only the name of the type, and maps the package's lines through the PackageLine
 * constructor.
 */
package de.cyletix.wms.print.label.model;

import de.cyletix.wms.models.dln.DlnPackage;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Model;

import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class Package implements Model
{

    //region Constructor

    public Package(DlnPackage dp)
    {
        number = dp.number;
        group = dp.group;
        // A package with no type gets a null type here instead of failing; only the type's name is
        // kept.
        type = dp.type == null ? null : dp.type.name;
        sscc = dp.sscc;
        lines = Fn.map(dp.lines, PackageLine::new);
    }

    //endregion

    //region Fields

    public final int number;
    public final int group;
    public final String type;
    public final String sscc;

    public final List<PackageLine> lines;

    //endregion

}
