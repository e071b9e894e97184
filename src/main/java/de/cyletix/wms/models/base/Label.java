/*
 * Mutable model with a single public name, null until assigned.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.util.Model;

public class Label implements Model {
    public String name;
}
