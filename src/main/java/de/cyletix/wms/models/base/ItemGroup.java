/*
 * Holds an item group's numeric id and name as immutable fields, with no behaviour.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.util.Model;

public class ItemGroup implements Model {

  public final int id;
  public final String name;

  public ItemGroup(int id, String name) {
    this.id = id;
    this.name = name;
  }
}
