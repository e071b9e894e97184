/*
 * Menu entry that holds an icon resource, a label resource, the activity class to open and a badge
 * predicate, all in final, package-private fields.
 */
package de.cyletix.wms.ui.generic;

import android.app.Activity;

import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Predicate;

public class MenuTile implements Model {

	final int drawableResource;
	final int stringResource;
	final Class<? extends Activity> activityClass;
	final Predicate badgeIsVisible;

	public MenuTile(int drawableResource, int stringResource, Class<? extends Activity> activityClass, Predicate badgeIsVisible) {
		this.drawableResource = drawableResource;
		this.stringResource = stringResource;
		this.activityClass = activityClass;
		this.badgeIsVisible = badgeIsVisible;
	}

}
