/*
 * Business partner address: either a postal address formatted in a long or short form, or a
 * placeholder whose description replaces the formatted text. Equality, hashing and filtering use
 * the partner and name. The placeholder constructor copies its description into name so these
 * still work.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.util.Filterable;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;

import java.util.Objects;

public class Address implements Model, Filterable {

    public final BusinessPartner businessPartner;
    public final String name;
    public final String street;
    public final String zipCode;
    public final String city;
    public final String country;
    public final String description; // instead of address above
    public final boolean isValid;

    /**
     * Business partner and name must be non-null, or requireNonNull throws NullPointerException.
     */
    public Address(BusinessPartner businessPartner, String name, String street, String zipCode, String city, String country) {
        this.businessPartner = Objects.requireNonNull(businessPartner);
        this.name = Objects.requireNonNull(name);
        this.street = Util.ifNull(street, "");
        this.zipCode = Util.ifNull(zipCode, "");
        this.city = Util.ifNull(city, "");
        this.country = Util.ifNull(country, "");
        this.isValid = true;
        this.description = null;
    }

    /**
     * An empty message gives description and name "n/a" with isValid false; the address parts are
     * always empty here.
     */
    public Address(BusinessPartner businessPartner, String invalidMessage) {
        this.businessPartner = businessPartner;

        if (Str.nonempty(invalidMessage)) {
            description = invalidMessage;
            isValid = true;
        } else {
            description = "n/a";
            isValid = false;
        }
        name = description;
        street = "";
        zipCode = "";
        city = "";
        country = "";
    }


    /**
     * With street S, zip Z, city C and country K this yields "S\nZ C, K"; the comma appears only
     * when both city and country are non-empty, and a set description is returned instead.
     */
    public String formatLong() {
        if (description != null)
            return description;
        StringBuilder sb = new StringBuilder();
        if (Str.nonempty(street))
            sb.append(street).append("\n");
        if (Str.nonempty(zipCode))
            sb.append(zipCode).append(" ");
        if (Str.nonempty(city)) {
            sb.append(city);
            if (Str.nonempty(country))
                sb.append(", ");
        }
        if (Str.nonempty(country))
            sb.append(country);
        return sb.toString();
    }
    /**
     * Same rules as formatLong but on one line, e.g. "S, Z C, K".
     */
    public String formatShort() {
        if (description != null)
            return description;
        StringBuilder sb = new StringBuilder();
        if (Str.nonempty(street))
            sb.append(street).append(", ");
        if (Str.nonempty(zipCode))
            sb.append(zipCode).append(" ");
        if (Str.nonempty(city)) {
            sb.append(city);
            if (Str.nonempty(country))
                sb.append(", ");
        }
        if (Str.nonempty(country))
            sb.append(country);
        return sb.toString();
    }

    @Override
    public String[] getFilterStrings() {
        return new String[]{name, city};
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Address))
            return false;
        Address that = (Address) o;
        // Street and city do not take part, so two addresses of one partner with the same name are
        // equal.
        return Objects.equals(businessPartner, that.businessPartner) && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(businessPartner, name);
    }

    @Override
    public String toString() {
        return "Address{" +
                "businessPartner=" + businessPartner +
                ", name='" + name + '\'' +
                '}';
    }
}
