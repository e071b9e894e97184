/*
 * Matches an object against a space-separated filter: every filter word must occur in at least one
 * of the object's filter strings. getFilterStrings throws unless overridden.
 */
package de.cyletix.wms.util;

public interface Filterable {

    default String[] getFilterStrings() {
        throw new UnsupportedOperationException();
    }

    /**
     * Only the strings are lowercased, so the filter must already be lowercase; an empty filter
     * matches.
     */
    default boolean matchesFilter(String filter) {
        String[] filterStrings = getFilterStrings();
        for (String filterWord : filter.split(" ")) {
            if (filterWord.isEmpty()) continue;
            boolean matches = false;

            for (String s : filterStrings) {
                if (s != null && s.toLowerCase().contains(filterWord)) {
                    matches = true;
                    break;
                }
            }

            if (!matches) return false;
        }

        return true;
    }
}
