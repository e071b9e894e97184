/*
 * Parses version strings on '.' and '-' into Integer and String components and orders them one
 * component at a time. The constructor also rebuilds a canonical string joined only by dots, and
 * equals, hashCode and toString all rely on it.
 */
package de.cyletix.wms.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Version implements Comparable<Version> {

	private final String string;
	private final List<Comparable<?>> components;

	/**
	 * Parses "1.2-beta" into [1, 2, "beta"] with the string "1.2.beta"; "01-2" becomes [1, 2] and
	 * "1.2".
	 */
	public Version(String text) {
		final String[] strings = text.split("[.-]");
		final List<Comparable<?>> components = new ArrayList<>(strings.length);
		for (String string: strings) {
			try {
				components.add(Integer.parseInt(string));
			} catch (NumberFormatException e) {
				components.add(string);
			}
		}
		// The list is unmodifiable, so getComponents can return it directly.
		this.components = Collections.unmodifiableList(components);

		final StringBuilder stringBuilder = new StringBuilder();
		boolean isFirst = true;
		for (Comparable<?> component: components) {
			if (!isFirst) stringBuilder.append('.');
			isFirst = false;
			stringBuilder.append(component);
		}
		string = stringBuilder.toString();
	}

	@Override
	public int compareTo(Version other) {
		// Works on copies padded with 0 to the same length, so missing trailing parts count as
		// zero and "1.2" against "1.2.0" compares as 0.
		final List<Comparable<?>> componentsThis = new ArrayList<>(components);
		final List<Comparable<?>> componentsOther = new ArrayList<>(other.components);

		while (componentsThis.size() < componentsOther.size()) componentsThis.add(0);
		while (componentsThis.size() > componentsOther.size()) componentsOther.add(0);

		for (int i = 0; i < componentsThis.size(); i++) {
			@SuppressWarnings("unchecked")
			final Comparable<?> c = componentsThis.get(i);
			@SuppressWarnings("unchecked")
			final Comparable<?> p = componentsOther.get(i);

			int compare;
			// Integers compare numerically (10 after 9) and strings lexicographically; a number
			// ranks above text, so "1.0" sorts after "1.beta".
			if (c instanceof Integer && p instanceof Integer)
				compare = ((Integer) c).compareTo((Integer) p);
			else if (c instanceof String && p instanceof String)
				compare = ((String) c).compareTo((String) p);
			else if (c instanceof Integer)
				compare = 1;
			else
				compare = -1;

			if (compare != 0)
				return compare;
		}

		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof Version)) return false;
		final Version other = (Version) obj;
		// Equality is decided by the canonical string.
		return string.equals(other.string);
	}

	@Override
	public int hashCode() {
		return string.hashCode();
	}

	public List<Comparable<?>> getComponents() {
		return components;
	}

	@Override
	public String toString() {
		return string;
	}

}
