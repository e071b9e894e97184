/*
 * Catalog row linking an item to a business partner, whose identity is the item code, card code
 * and substitute triple. Description is left out of equals and hashCode, so two rows differing
 * only in description count as equal.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

import java.util.Objects;

public class ItemBpCatalogEntry implements Model
{
    public String ItemCode;
    public String CardCode;
    public String Substitute;

    // not part of equality
    public String Description;

    public ItemBpCatalogEntry(String itemCode, String cardCode, String substitute)
    {
        this.ItemCode = itemCode;
        this.CardCode = cardCode;
        this.Substitute = substitute;
        // Description starts as an empty string rather than null.
        this.Description = "";
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
            return true;
        if(o == null || getClass() != o.getClass())
            return false;
        ItemBpCatalogEntry that = (ItemBpCatalogEntry) o;
        // The three key fields of this object must be non-null, since equals is called on them
        // directly; the other object's fields may be null.
        return ItemCode.equals(that.ItemCode) && CardCode.equals(that.CardCode) && Substitute.equals(that.Substitute);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(ItemCode, CardCode, Substitute);
    }
}
