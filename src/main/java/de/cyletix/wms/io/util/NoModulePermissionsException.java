/*
 * Missing-permission login error with a fixed English getMessage and a getLocalizedMessage read
 * from string resources through App.app.
 */
package de.cyletix.wms.io.util;

import de.cyletix.wms.R;
import de.cyletix.wms.util.App;

public class NoModulePermissionsException extends Exception {
    @Override
    public String getLocalizedMessage() {
        return App.app.getString(R.string.error_login_permissions);
    }

    @Override
    public String getMessage() {
        return "No module permissions assigned to device/user.";
    }
}
