/*
 * Immutable login request body with company database, user name, password and nullable language,
 * set once in the constructor.
 */
package de.cyletix.wms.io.sl.models.base;

public class LoginBody implements RequestBody
{
    private final String CompanyDB;
    private final String UserName;
    private final String Password;
    private final Integer Language;

    public LoginBody(String companyDb, String userName, String password, Integer language)
    {
        CompanyDB = companyDb;
        UserName = userName;
        Password = password;
        Language = language;
    }

}
