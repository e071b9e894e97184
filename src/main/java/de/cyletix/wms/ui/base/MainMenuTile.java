/*
 * A menu tile built from a module's icon, title, target activity and notification predicate,
 * keeping the module.
 */
package de.cyletix.wms.ui.base;

import de.cyletix.wms.models.settings.Module;
import de.cyletix.wms.ui.generic.MenuTile;

public class MainMenuTile extends MenuTile {

	public Module module;

	public MainMenuTile(Module m) {
		super(m.iconGetter.get(), m.titleGetter.get(), m.activityClass, m.notificationPredicate);
		this.module = m;
	}

}
