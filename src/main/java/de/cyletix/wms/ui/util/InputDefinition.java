/*
 * Describes one field of an input dialog: id keys the result, and name falls back to id when
 * Str.ifEmpty treats it as empty. A non-null values list makes the field a choice among those
 * strings.
 */
package de.cyletix.wms.ui.util;

import de.cyletix.wms.util.Str;

import java.util.List;
import java.util.Objects;

public class InputDefinition {

    public final String id;
    public final String name;
    public final List<String> values;
    public final String defaultValue;

    public InputDefinition(final String id, final String name, final List<String> values, final String defaultValue) {
        this.id = id;
        this.name = Str.ifEmpty(name, id);
        this.values = values;
        this.defaultValue = defaultValue;
    }

    /**
     * Only id counts, so definitions that differ in label or values are still equal. id must be
     * non-null for this call.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final InputDefinition input = (InputDefinition) o;
        return id.equals(input.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
