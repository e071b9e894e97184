package de.cyletix.wms.models.settings;

import de.cyletix.wms.util.Model;

import java.util.Objects;

/**
 * A company to log in to: its database (null when it is read through the Service Layer), its
 * write interface, its profile and its document print service ("host[:port]").
 */
public class Company implements Model {

	public String id;
	public Database db;
	public ApiConnection api;
	public Profile profile;
	public String docPrintApiAddress;

	private Company() {
	}

	/**
	 * An entry with nothing but an id, such as a spinner's placeholder.
	 */
	public Company(String id) {
		this.id = id;
	}

	public Company(String id, Database db, ApiConnection api, Profile profile, String docPrintApiAddress) {
		this.id = id;
		this.db = db;
		this.api = api;
		this.profile = profile;
		this.docPrintApiAddress = docPrintApiAddress;
	}

	/**
	 * Companies are the same when their ids are, so a stored company finds its entry in a freshly
	 * read list.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Company && Objects.equals(id, ((Company) o).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

}
