package de.cyletix.wms.models.base;

import de.cyletix.wms.models.settings.Company;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Obfuscator;
import de.cyletix.wms.util.Str;

public class Login implements Model {
    public String apiUser;
    private String apiPass;
    public String userId;
    private String password;
    public String name;
    public String sapCompId;
    public Integer sapEmpId;

    /**
     * Treats any userId that begins with an underscore as a device login; userId must be set
     * before this is called.
     */
    public boolean isDevice() {
        return userId.startsWith("_");
    }

    public void setPassword(String password) {
        this.password = Obfuscator.obfuscateString(password);
    }

    public String getPassword() {
        return Obfuscator.deObfuscateString(password);
    }

    public void setApiPass(String apiPass) {
        this.apiPass = Obfuscator.obfuscateString(apiPass);
    }

    public String getApiPass() {
        return apiPass == null ? null : Obfuscator.deObfuscateStringIfNeeded(apiPass);
    }

    /**
     * Needs both a non-empty company id and an employee number; the id may then match the
     * company's id, its database name or its API id, and db and api are each skipped when null.
     */
    public boolean isEmployeeOf(Company c) {
        return !Str.empty(sapCompId) && sapEmpId != null && (
            sapCompId.equals(c.id) ||
            (c.db != null && sapCompId.equals(c.db.name)) ||
            (c.api != null && sapCompId.equals(c.api.id))
        );
    }
}
