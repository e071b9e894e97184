/*
 * Login screen that picks a company, collects credentials and drives the login sequence that ends
 * on the main menu. Companies come either from the saved settings or, when a master DB is
 * configured, from fetchCompanies followed by fetchUsers. getDataAsyncHandle marks a pending
 * company or user fetch, and loginAsyncHandle marks whichever login stage is running. Together
 * they block repeat logins from the keyboard and barcodes and decide what can be cancelled. login
 * saves the choices, then takes either the master DB path or the pure SL path. Both paths meet in
 * handleLoginSuccess or handleLoginException.
 */
package de.cyletix.wms.ui.base;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.google.android.material.textfield.TextInputLayout;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.io.sql.MasterDbClient;
import de.cyletix.wms.io.util.NoSlCredentialsFoundException;
import de.cyletix.wms.models.base.Login;
import de.cyletix.wms.models.settings.ApiConnection;
import de.cyletix.wms.models.settings.Company;
import de.cyletix.wms.models.settings.Module;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.App;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.async.AsyncHandle;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class LoginActivity extends BaseActivity<BaseActivity.State> {

	/**
	 * View fields filled by ViewsDeclarator.init in onCreate.
	 */
	private static class Views extends ViewsDeclarator {
		private EditText usernameEditText;
		private TextInputLayout usernameInputLayout;
		private EditText passwordEditText;
		private TextInputLayout passwordInputLayout;
		private CheckBox updateQueriesCheckBox;
		private Spinner<Company> companySpinner;
		private Button loginButton;
		private ProgressBar loginProgressBar;
		private ProgressBar companiesProgressBar;
		private TextView deviceIdTextView;
		private TextView versionNameTextView;
	}

	private Views views;
	/**
	 * Non-null while a company or user fetch is running; it is cleared in the handlers and when a
	 * cancel succeeds.
	 */
	private AsyncHandle<?> getDataAsyncHandle;
	/**
	 * Holds the handle of the current login stage. It is replaced at each stage and cleared on the
	 * final success or on any error.
	 */
	private AsyncHandle<Void> loginAsyncHandle;

	@Override
	protected void onCreate(IntentDecoder ints) {
		super.onCreate(ints);
		setContentView(R.layout.activity_login);

		views = new Views().init(this);

		setAllEditTexts(views.getEditTexts());
		String dummyStr = getString(R.string.loading);

		views.companySpinner.setStringifier(c -> c.id);
		// The dummy item carries the loading text and fills the spinner until the real companies
		// are set.
		views.companySpinner.setDummy(new Company(dummyStr));
		views.companySpinner.setOnItemSelectedListener(this::onSelectedCompany);

		// Login stays disabled until companies, and users where they are fetched, are available.
		views.loginButton.setEnabled(false);

		String version = App.getFriendlyVersion();
		views.versionNameTextView.setText(getString(R.string.login_text_version_name, version));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_login, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		Settings settings = Settings.get();

		// With no master DB and no saved companies nothing can be chosen, so the settings screen
		// opens instead.
		if (settings.getMasterDb() == null && settings.companies.isEmpty()) {
			startSettingsActivity();
			return;
		}

		if (settings.deviceId == null) {
			views.deviceIdTextView.setVisibility(View.GONE);
		} else {
			views.deviceIdTextView.setVisibility(View.VISIBLE);
			views.deviceIdTextView.setText(getString(R.string.login_text_device_id, settings.deviceId));
		}

		// Without a master DB the saved companies are used at once. Otherwise the fetch chain
		// enables the button only in handleUsers.
		if (settings.getMasterDb() == null) {
			setCompanies(settings.companies);
			views.loginButton.setEnabled(true);
		} else {
			fetchCompanies();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops a pending fetch when the screen pauses; onResume fetches again.
		cancelCompanyRequest();
	}

	private void fetchCompanies() {
		views.companiesProgressBar.setVisibility(View.VISIBLE);
		views.loginButton.setEnabled(false);

		// On error the exception is shown and the fetch is tried again through
		// reportExceptionAndRepeat.
		this.getDataAsyncHandle = MasterDbClient.get().getCompanies(this::handleCompanies, e -> reportExceptionAndRepeat(e, this::fetchCompanies));
	}

	private void handleCompanies(List<Company> companies) {
		this.getDataAsyncHandle = null;

		if (companies.isEmpty()) {
			// An empty company list counts as a failure: an alert is shown and the fetch is
			// retried.
			alertAndRepeat(R.string.login_alert_no_companies, this::fetchCompanies);
		} else {
			setCompanies(companies);
			// Users are fetched only after companies are set, so the progress bar stays visible
			// across both requests.
			fetchUsers();
		}
	}

	/**
	 * Sorts a copy by id, so the caller's list is not changed, and passes the saved company as the
	 * item to select.
	 */
	private void setCompanies(List<Company> companies) {
		List<Company> sortedCompanies = new ArrayList<>(companies);
		Collections.sort(sortedCompanies, Fn.comparator(c -> c.id));
		Company previousSelection = Settings.get().currentCompany;
		views.companySpinner.setItems(sortedCompanies, previousSelection);
	}

	private void fetchUsers() {
		this.getDataAsyncHandle = MasterDbClient.get().getUsers(this::handleUsers, e -> reportExceptionAndRepeat(e, this::fetchUsers));
	}

	private void handleUsers(List<String> users) {
		this.getDataAsyncHandle = null;

		views.companiesProgressBar.setVisibility(View.GONE);
		views.loginButton.setEnabled(true);

		// With no users returned, the credential fields are hidden and login relies on the device
		// identity in masterDbLogin.
		if (users.isEmpty()) {
			views.usernameInputLayout.setVisibility(View.GONE);
			views.passwordInputLayout.setVisibility(View.GONE);
		} else {
			views.usernameInputLayout.setVisibility(View.VISIBLE);
			views.passwordInputLayout.setVisibility(View.VISIBLE);

			String lastUser = Settings.get().lastUsername;
			// Focus goes to the password field when a last username can be filled in, and to the
			// username field otherwise.
			if (Str.empty(lastUser)) {
				showKeyboard(views.usernameEditText);
			} else {
				views.usernameEditText.setText(lastUser);
				showKeyboard(views.passwordEditText);
			}
		}
	}

	/**
	 * Does nothing once the activity is no longer active. The retry is handed to
	 * Async.runOnMainLoop with 5000 and is checked again for isActive before it runs, so a closed
	 * screen never refetches.
	 */
	private void alertAndRepeat(@StringRes int textId, Runnable action) {
		if (!isActive()) {
			return;
		}

		Alert.show(this, textId, () -> Async.runOnMainLoop(5000, () -> {
			if (isActive()) {
				Util.run(action);
			}
		}));
	}

	private void reportExceptionAndRepeat(Exception e, Runnable action) {
		if (!isActive()) {
			return;
		}

		reportException(e, () -> Async.runOnMainLoop(5000, () -> {
			if (isActive()) {
				Util.run(action);
			}
		}));
	}

	/**
	 * If a pending fetch refuses cancellation, the handle and progress bar are left untouched.
	 * Otherwise both are cleared.
	 */
	private void cancelCompanyRequest() {
		if (this.getDataAsyncHandle != null && !this.getDataAsyncHandle.tryCancel()) {
			return;
		}
		this.getDataAsyncHandle = null;
		views.companiesProgressBar.setVisibility(View.GONE);
	}

	private void onSelectedCompany(Company comp) {
		Settings settings = Settings.get();
		// Without a master DB, credential fields appear only for SL companies that lack a stored
		// API username or password. Those values are then entered by hand.
		if (settings.getMasterDb() == null) {

			boolean isSL = comp.api.type == ApiConnection.Type.SL;

			if (isSL && Str.empty(comp.api.username)) {
				views.usernameInputLayout.setVisibility(View.VISIBLE);
				if (Str.nonempty(settings.lastUsername)) {
					views.usernameEditText.setText(settings.lastUsername);
				}
			} else {
				views.usernameInputLayout.setVisibility(View.GONE);
			}

			if (isSL && Str.empty(comp.api.getPassword())) {
				views.passwordInputLayout.setVisibility(View.VISIBLE);
			} else {
				views.passwordInputLayout.setVisibility(View.GONE);
			}
		}

		// The query update option is offered only for companies with no db value.
		if (comp.db == null) {
			views.updateQueriesCheckBox.setVisibility(View.VISIBLE);
		} else {
			views.updateQueriesCheckBox.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.option_settings) {
			startSettingsActivity();
			return true;
		}

		if (id == R.id.option_options) {
			startOptionsActivity();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void startSettingsActivity() {
		// Leaving is refused while a running login cannot be cancelled.
		if (!cancelLogin()) {
			return;
		}
		cancelCompanyRequest();

		Intent i = new Intent(this, SettingsActivity.class);
		startActivity(i);
	}

	private void startOptionsActivity() {
		if (!cancelLogin()) {
			return;
		}
		cancelCompanyRequest();
		OptionsActivity.start(this);
	}

	@Override
	protected void onFieldsDone() {
		super.onFieldsDone();
		// Finishing the fields logs in only when no company or user fetch is pending and no login
		// is running.
		if (getDataAsyncHandle == null && loginAsyncHandle == null) {
			login();
		}
	}

	public void onClickLoginButton(View v) {
		login();
	}

	@Override
	public void handleRawTextBarcode(String data) {
		// Barcodes are ignored while companies or users are still loading or a login is running.
		// The text is split at
		// the first colon, so "user1:pa:ss" gives user "user1" and password "pa:ss". Text without
		// a colon does nothing.
		if (getDataAsyncHandle != null || loginAsyncHandle != null) {
			return;
		}

		// barcode content is expected as "username:password"
		int colonIndex = data.indexOf(':');
		if (colonIndex == -1) {
			return;
		}

		views.usernameEditText.setText(data.substring(0, colonIndex));
		views.passwordEditText.setText(data.substring(colonIndex + 1));
		login();
	}

	/**
	 * Checks the expiry rules, resets runtime storage, saves the chosen user and company, sets the
	 * profile and shows progress before starting a login path. Both expiry checks return before
	 * any state is touched.
	 */
	private void login() {
		Settings settings = Settings.get();

		if (settings.getMasterDb() == null) {
			Calendar cal = Calendar.getInstance();
			// Without a master DB, login is refused with an update alert once the current time
			// passes this fixed calendar point.
			cal.set(2025, Calendar.APRIL, 1, 0, 0, 0);
			if (System.currentTimeMillis() > cal.getTimeInMillis()) {
				Alert.show(this, R.string.alert_update);
				return;
			}
		}

		if (App.isBeta()) {
			Calendar c = Calendar.getInstance();
			c.setTime(App.getBuildDate());
			// Beta builds stop working three months after their build date.
			c.add(Calendar.MONTH, 3);
			Date expiryDate = c.getTime();
			Date now = new Date();
			if (now.after(expiryDate)) {
				Alert.show(this, R.string.login_alert_beta_ended);
				return;
			}
		}

		RuntimeStorage.reset();

		Company selectedCompany = views.companySpinner.getSelectedItem();
		// The username is trimmed and the password is not, so spaces typed around a username are
		// ignored.
		String enteredUsername = views.usernameEditText.getText().toString().trim();
		String enteredPassword = views.passwordEditText.getText().toString();

		settings.lastUsername = enteredUsername;
		settings.currentCompany = selectedCompany;
		settings.save();

		Profile.set(selectedCompany);

		startLoginProgressDisplay();

		if (settings.getMasterDb() != null) {
			masterDbLogin(selectedCompany, enteredUsername, enteredPassword);
		} else {
			pureSlLogin(selectedCompany, enteredUsername, enteredPassword);
		}
	}

	private void masterDbLogin(Company selectedCompany, String enteredUsername, String enteredPassword) {
		// Registration and the master DB login run in the background. Success resets the IO
		// clients, then goes straight to initialization for IF companies and through the SL login
		// for all others.
		this.loginAsyncHandle = Async.run(() -> {
			String username = enteredUsername;
			String password = enteredPassword;

			String uid = ExternalStorage.get().getDeviceUuid();
			boolean update = views.updateQueriesCheckBox.isChecked();
			MasterDbClient.get().register(uid, update);

			// An empty username logs in as the device user with an empty password.
			if (username.isEmpty()) {
				username = Settings.get().deviceUserId;
				password = "";
			}
			MasterDbClient.get().login(Settings.get().deviceId, username, password);
		}, () -> {
			try {
				B1IO.resetIoClients();
			} catch (NoSlCredentialsFoundException ex) {
				handleLoginException(ex);
				return;
			}
			if (selectedCompany.api.type == ApiConnection.Type.IF) {
				handleLoginSuccess();
			} else {
				performActualSlLogin();
			}
		}, this::handleLoginException);
	}

	/**
	 * Builds the Login from the entered credentials combined with the company's API credentials
	 * through Str.ifEmpty, and stores it with the modules for the profile's testing licenses. The
	 * IO clients are rebuilt from that state before the SL login starts.
	 */
	private void pureSlLogin(Company selectedCompany, String enteredUsername, String enteredPassword) {
		String apiUsername = Str.ifEmpty(enteredUsername, selectedCompany.api.username);
		String apiPassword = Str.ifEmpty(enteredPassword, selectedCompany.api.getPassword());

		RuntimeStorage cache = RuntimeStorage.get();
		Login login = new Login();
		login.userId = getUserCodeFromApiUser(apiUsername);
		login.sapCompId = selectedCompany.id;
		login.apiUser = apiUsername;
		login.setApiPass(apiPassword);
		cache.setLogin(login);
		cache.setModules(Module.modulesForLicenses(Profile.prof.testingLicenses));

		try {
			B1IO.resetIoClients();
		} catch (NoSlCredentialsFoundException ex) {
			handleLoginException(ex);
			return;
		}
		performActualSlLogin();
	}

	private static String getUserCodeFromApiUser(String apiUser) {
		int backslashIndex = apiUser.indexOf('\\');
		if (backslashIndex == -1) {
			return apiUser;
		} else {
			return apiUser.substring(backslashIndex + 1);
		}
	}

	private void performActualSlLogin() {
		this.loginAsyncHandle = B1IO.getSlInputClient().login(this::handleLoginSuccess, this::handleLoginException);
	}

	/**
	 * Runs the initialization stage under loginAsyncHandle, so cancelLogin can still stop it. On
	 * completion the password is cleared before the main menu opens.
	 */
	private void handleLoginSuccess() {
		boolean update = views.updateQueriesCheckBox.isChecked();
		this.loginAsyncHandle = B1IO.in().initialize(update, () -> {
			this.loginAsyncHandle = null;
			views.passwordEditText.setText("");
			endLoginProgressDisplay();
			startActivity(new Intent(this, MainMenuActivity.class));
		}, this::handleLoginException);
	}

	/**
	 * Clearing the handle lets the keyboard, barcodes and the button start a new login.
	 */
	private void handleLoginException(Exception e) {
		this.loginAsyncHandle = null;
		endLoginProgressDisplay();
		reportException(e);
	}

	/**
	 * Returns false only when a running login refuses to cancel. When a fetch is pending it
	 * returns true without touching the login handle.
	 */
	private boolean cancelLogin() {
		if (getDataAsyncHandle != null) {
			return true;
		}
		if (this.loginAsyncHandle != null && !this.loginAsyncHandle.tryCancel()) {
			return false;
		}
		this.loginAsyncHandle = null;
		endLoginProgressDisplay();
		return true;
	}

	private void startLoginProgressDisplay() {
		views.loginButton.setEnabled(false);
		views.loginProgressBar.setVisibility(View.VISIBLE);
	}

	private void endLoginProgressDisplay() {
		views.loginButton.setEnabled(true);
		views.loginProgressBar.setVisibility(View.GONE);
	}

	@Override
	protected boolean showActionBarLogo() {
		return true;
	}

}
