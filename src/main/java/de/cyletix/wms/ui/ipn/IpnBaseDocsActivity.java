/*
 * Shows the WorDoc list that B1IO getWorDocsForIgn returns and opens IpnLinesActivity for the
 * chosen order. The parent WorDocsActivity handles loading and selection through the getDocuments
 * and getSubDocActivityClass hooks.
 */
package de.cyletix.wms.ui.ipn;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.wor.WorDoc;
import de.cyletix.wms.models.wor.WorLine;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.generic.WorDocsActivity;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.io.IOException;
import java.util.List;

public class IpnBaseDocsActivity extends WorDocsActivity<WorDoc, WorLine, ListActivity.State<WorDoc>, WorDocsActivity.LineViews> {

	@Override
	protected void onCreate(IntentDecoder in) {
		super.onCreate(in);

		// The parent has already set up the screen, so under the COATING profile this replaces its
		// title.
		if (Profile.prof == Profile.COATING)
			setTitle(R.string.module_ipn_coating);
	}

	@Override
	protected List<WorDoc> getDocuments() throws IOException {
		return B1IO.in().getWorDocsForIgn();
	}

	@Override
	protected Class<?> getSubDocActivityClass() {
		return IpnLinesActivity.class;
	}
}
