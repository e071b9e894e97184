/*
 * A singleton client for the master database. It registers the device and stores the returned
 * device ids in Settings. It loads the company list and the user list, and it logs users in. Login
 * stores the Login and the permitted modules in RuntimeStorage. register and login both install or
 * update the SQL library from R.raw.masterdb_lib before their queries, except on the demo system.
 * Every query goes through the SqlClient helpers, which turn the custom %exec%/%pb%/%pe% markers
 * into statements for the database type.
 */
package de.cyletix.wms.io.sql;

import android.os.Build;

import de.cyletix.wms.R;
import de.cyletix.wms.io.sql.util.QueryException;
import de.cyletix.wms.io.sql.util.SqlLib;
import de.cyletix.wms.io.sql.util.SqlUtil;
import de.cyletix.wms.io.util.InvalidCredentialsException;
import de.cyletix.wms.io.util.NoModulePermissionsException;
import de.cyletix.wms.io.util.UnlicensedLoginException;
import de.cyletix.wms.models.base.Login;
import de.cyletix.wms.models.settings.ApiConnection;
import de.cyletix.wms.models.settings.Company;
import de.cyletix.wms.models.settings.Database;
import de.cyletix.wms.models.settings.License;
import de.cyletix.wms.models.settings.Module;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.util.App;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Obfuscator;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.async.AsyncHandle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MasterDbClient extends SqlClient {

    /**
     * Built lazily by get() and replaced by reset(); nothing here synchronizes access to it.
     */
    private static MasterDbClient instance;


    private MasterDbClient(Database db) {
        super(db);
    }


    /**
     * Rebuilds the client from the current master database settings, so it must be called after
     * those settings change or the old connection data stays in use.
     */
    public static void reset() {
        instance = new MasterDbClient(Settings.get().getMasterDb());
    }

    public static MasterDbClient get() {
        if (instance == null) reset();
        return instance;
    }


    /**
     * Runs the blocking register on a background task without forcing a library update, then
     * reports to onSuccess or onError.
     */
    public AsyncHandle<Void> register(String deviceName, Runnable onSuccess, ExceptionHandler onError) {
        return Async.run(() -> register(deviceName, false), onSuccess, onError);
    }

    /**
     * The library update has to finish before cwms_registerDevice is called, because the procedure
     * comes from that library; the ids are written to Settings and saved only if both steps
     * succeed.
     */
    public void register(String deviceName, boolean forceUpdate) throws QueryException {
        Settings settings = Settings.get();
        if (!settings.useDemoSystem) new SqlLib(this, R.raw.masterdb_lib).initOrUpdate(forceUpdate);
        DeviceIdData deviceId = getDeviceId(deviceName);
        settings.deviceId = deviceId.deviceId;
        settings.deviceUserId = deviceId.deviceUser;
        settings.save();
    }

    private static class DeviceIdData {
        String deviceId,
               deviceUser;
    }

    private DeviceIdData getDeviceId(String deviceName) throws QueryException {
        // Sends the device name plus manufacturer and model; makeObject throws when the procedure
        // returns no row, so a registration without ids fails instead of storing nulls.
        return query("%exec% cwms_registerDevice %pb% ?, ? %pe%", new Object[] { deviceName, Build.MANUFACTURER + " " + Build.MODEL }, rs -> makeObject(rs, row -> {
            DeviceIdData data = new DeviceIdData();
            data.deviceId = Integer.toString(row.getInt("deviceId"));
            data.deviceUser = row.getString("deviceUserId");
            return data;
        }));
    }


    public AsyncHandle<List<Company>> getCompanies(ResultHandler<List<Company>> res, ExceptionHandler err) {
        // Each row becomes one Company through makeCompany, in companyId order.
        return query("select * from companies order by companyId", null, c -> makeObjectList(c, this::makeCompany), res, err);
    }

    public AsyncHandle<List<String>> getUsers(ResultHandler<List<String>> res, ExceptionHandler err) {
        // The '$' escape makes '_' a literal character, so ids that start with an underscore are
        // left out: "_sys" is skipped, "admin" is kept.
        return query("select userId from users where userId not like '$_%' escape '$' order by userId", null, c -> makeObjectList(c, row -> row.getString("userId")), res, err);
    }

    /**
     * Builds a Company from one companies row; an empty sqlDb means the company has no database of
     * its own and db stays null.
     */
    private Company makeCompany(ResultSet row) throws SQLException {
        Database db;
        String companyId = row.getString("companyId");
        if (Str.empty(row.getString("sqlDb"))) {
            db = null;
        } else {
            // Created from the master database and then given the row's host, port, name,
            // credentials and domain.
            db = new Database(database);
            db.host = row.getString("sqlHost");
            // Older tables have no sqlPort column, so the port falls back to sqlInstance.
            if(SqlUtil.hasColumn(row, "sqlPort"))
                db.port = row.getString("sqlPort");
            else
                db.port = row.getString("sqlInstance");
            db.name = row.getString("sqlDb");
            db.username = row.getString("sqlUser");
            db.setPassword(Obfuscator.deObfuscateStringIfNeeded(row.getString("sqlPass")));
            db.domain = row.getString("sqlDomain");
            // dbType and the HANA proxy fields are read only when the dbType column exists; an
            // empty dbType leaves the type unchanged.
            if(SqlUtil.hasColumn(row, "dbType")) {
                String dbType = row.getString("dbType");
                if(Str.nonempty(dbType))
                    db.type = Database.Type.valueOf(dbType);
                db.hanaProxyHost = row.getString("hanaProxyHost");
                db.hanaProxyPort = row.getString("hanaProxyPort");
            }
        }

        // Companies without their own database use the master database host for the API URL.
        String host = db != null ? db.getHost() : database.host;
        ApiConnection api = new ApiConnection();
        // Replaces the {host} placeholder, so "{host}:8080" with host srv1 becomes "srv1:8080".
        api.url = row.getString("apiUrl").replace("{host}", host);
        api.id = row.getString("apiId");
        try {
            String type = row.getString("apiType");
            // A null apiType means type IF; an unknown name throws IllegalArgumentException, which
            // the catch below handles.
            api.type = type == null ? ApiConnection.Type.IF : ApiConnection.Type.valueOf(type);
            api.username = Util.ifNull(row.getString("apiUsername"), "");
            api.setPassword(Obfuscator.deObfuscateStringIfNeeded(row.getString("apiPassword")));
        } catch (SQLException | IllegalArgumentException sqlex) {
            api.type = ApiConnection.Type.IF;
            api.username = "";
            api.setPassword("");
        }

        Profile profile = Profile.parse(row.getString("profile"));
        // printService is optional and is null when the column is absent.
        String printService = SqlUtil.hasColumn(row, "printService") ? row.getString("printService") : null;

        return new Company(companyId, db, api, profile, printService);
    }


    /**
     * Order matters: the library update, then the credential check, then the license and module
     * checks. The Login is stored in RuntimeStorage before the license check, so it is already set
     * when the later steps throw.
     */
    public void login(String deviceId, String username, String password) throws QueryException, UnlicensedLoginException, NoModulePermissionsException, InvalidCredentialsException {
        RuntimeStorage st = RuntimeStorage.get();

        if (!Settings.get().useDemoSystem) new SqlLib(this, R.raw.masterdb_lib).initOrUpdate(false);
        st.setLogin(performLogin(username, password));

        List<License> licenses = getLicenses(deviceId, username);
        if (licenses.isEmpty()) {
            // beta builds and the demo system fall back to the profile's testing licenses
            if(!App.isBeta() && !Settings.get().useDemoSystem)
                throw new UnlicensedLoginException();
            // Only reached on beta builds or the demo system; other builds have already thrown.
            licenses = Profile.prof.testingLicenses;
        }

        List<Module> modules = Module.modulesForLicenses(licenses);
        // Removes the modules that cwms_getDisabledModules lists for this device or user; if none
        // are left, login fails.
        modules.removeAll(getDisabledModules(deviceId, username));
        if (modules.isEmpty()) throw new NoModulePermissionsException();
        st.setModules(Collections.unmodifiableList(modules));
    }

    /**
     * Tries cwms_login2 first. Any QueryException, including one from a failed connection, leads
     * to a second try with cwms_login. An InvalidCredentialsException from the first procedure is
     * not caught and ends the login.
     */
    private Login performLogin(String username, String password) throws QueryException, InvalidCredentialsException {
        try {
            return performLoginWithProcedure(username, password, "cwms_login2");
        }
        catch (QueryException ex) {
            //let it fall through to compatibility fallback.
        }
        //fall back to old procedure, if new one is not available.
        return performLoginWithProcedure(username, password, "cwms_login");
    }

    private Login performLoginWithProcedure(String username, String password, String procedureName) throws QueryException, InvalidCredentialsException {
        // makeObjectOrNull returns null when the procedure returns no row, and that null is turned
        // into InvalidCredentialsException below.
        Login res = query("%exec% "+procedureName+" %pb% ?, ? %pe%", new Object[] { username, password }, rs -> makeObjectOrNull(rs, row -> {
            Login login = new Login();
            login.userId = username;
            login.setPassword(password);
            String name = row.getString("name");
            // An empty display name falls back to the user id.
            login.name = Str.nonempty(name) ? name : username;
            login.sapCompId = row.getString("sapCompId");
            login.sapEmpId = row.getInt("sapEmpId");
            // Only the newer procedure returns the apiUser/apiPass columns; empty values leave the
            // Login defaults as they are.
            if(SqlUtil.hasColumn(row, "apiUser")) {
                String apiUser = row.getString("apiUser");
                if(Str.nonempty(apiUser))
                    login.apiUser = apiUser;
                String apiPass = row.getString("apiPass");
                if(Str.nonempty(apiPass))
                    login.setApiPass(apiPass);
            }
            return login;
        }));
        if(res == null)
            throw new InvalidCredentialsException(username);
        return res;
    }

    private List<License> getLicenses(String deviceId, String username) throws QueryException {
        // Licenses match the device or the user; values for which isValid() is false are dropped,
        // so the list can be empty even when rows exist.
        return query("select license from licenses where deviceId = ? or userId = ?", new Object[] { deviceId, username }, rs -> {
            List<License> licenses = new ArrayList<>();
            while (rs.next()) {
                License l = new License(rs.getString("license"));
                if (l.isValid()) licenses.add(l);
            }
            return licenses;
        });
    }

    private List<Module> getDisabledModules(String deviceId, String username) throws QueryException {
        return query("%exec% cwms_getDisabledModules %pb% ?, ? %pe%", new Object[] { deviceId, username }, rs -> {
            List<Module> list = new ArrayList<>(Module.values().length);
            while (rs.next()) {
                String s = rs.getString("moduleId");
                // Module ids that the app does not know are logged and skipped, so one unknown id
                // does not stop the login.
                try { list.add(Module.valueOf(s)); }
                catch (IllegalArgumentException ex) { Util.error("Unknown module: " + s); }
            }
            return list;
        });
    }


}
