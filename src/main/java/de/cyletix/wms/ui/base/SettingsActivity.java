/*
 * Lets the user choose and edit the app's connection settings in one of three modes picked by tab:
 * a master database (tab 0), a hand-kept list of companies reached over an API connection (tab 1),
 * or a demo system (tab 2). Stored settings are copied into the views on first creation, and a
 * scanned barcode holding JSON settings can replace them. refreshViews then shows the panel for
 * the selected tab. Companies are edited one at a time through a spinner and collected in the
 * State's addedCompanies list. On save, the views are turned back into a Settings object and
 * checked. Options and print settings are carried over from the stored settings, the result is
 * saved, and in master-database mode the device is registered before the screen closes.
 */
package de.cyletix.wms.ui.base;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import de.cyletix.wms.R;
import de.cyletix.wms.io.sql.MasterDbClient;
import de.cyletix.wms.models.settings.ApiConnection;
import de.cyletix.wms.models.settings.Company;
import de.cyletix.wms.models.settings.Database;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Logger;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.json.Json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SettingsActivity extends BaseActivity<SettingsActivity.State> {

    @Override
    protected Class<?> getStateClass() {
        return State.class;
    }

    /**
     * Widgets of activity_settings, filled in by init(this) in onCreate and used by every other
     * method.
     */
    private static class Views extends ViewsDeclarator {
        TabLayout configTypeTabLayout;
        private ViewGroup masterDbLayout;
        private RadioGroup masterDbTypeRadioGroup;
        private RadioButton masterDbTypeMsSqlButton;
        private RadioButton masterDbTypeHanaButton;
        private EditText masterDbHostEditText;
        private EditText masterDbUsernameEditText;
        private EditText masterDbPasswordEditText;
        private Spinner<String> masterDbJtdsEncryptionSpinner;
        private EditText masterDbPortEditText;
        private EditText masterDbWinDomainEditText;
        private EditText masterDbNameEditText;
        private EditText masterDbHanaProxyHostEditText;
        private EditText masterDbHanaProxyPortEditText;
        private TextView masterDbJtdsEncryptionTextView;

        private ViewGroup companiesLayout;
        private Spinner<Company> companiesSpinner;
        private EditText companyIdEditText;
        private EditText companySlUrlEditText;
        private EditText companyDbNameEditText;
        private EditText companyUsernameEditText;
        private EditText companyPasswordEditText;
        private EditText companyProfileEditText;
        private Button companyDeleteButton;

        private TextView demoSystemNoticeTextView;

        private Button saveButton;
        private ProgressBar saveProgressBar;
    }

    private Views views;

    /**
     * Tabs captured by position in onCreate. The positions 0, 1 and 2 are also compared directly
     * in refreshViews and settingsFromViews, so the tab order in the layout must stay in step with
     * both.
     */
    private TabLayout.Tab autoConfigTab;
    private TabLayout.Tab manualConfigTab;
    private TabLayout.Tab demoConfigTab;

    @Override
    protected void onCreate(final IntentDecoder intents) {
        super.onCreate(intents);

        setContentView(R.layout.activity_settings);

        views = new Views().init(this);
        setAllEditTexts(views.getEditTexts());
        views.masterDbJtdsEncryptionSpinner.setItems(
                Arrays.asList(getResources().getStringArray(R.array.jtds_ssl_options)),
                null);
        views.configTypeTabLayout.addOnTabSelectedListener(new TabSelectedListener());

        autoConfigTab = views.configTypeTabLayout.getTabAt(0);
        manualConfigTab = views.configTypeTabLayout.getTabAt(1);
        demoConfigTab = views.configTypeTabLayout.getTabAt(2);

        // Switching the database type re-runs refreshViews, so the jTDS encryption row appears and
        // disappears with the MSSQL choice.
        views.masterDbTypeRadioGroup.setOnCheckedChangeListener((group, radioButton) -> refreshViews());

        // Companies are shown by their id, including the trailing placeholder entry that
        // refreshViews appends.
        views.companiesSpinner.setStringifier(settings -> settings.id);
        views.companiesSpinner.setOnItemSelectedListener(this::onSelectedCompanyChanged);
    }

    @Override
    protected void onFirstCreate(final IntentDecoder intents) {
        super.onFirstCreate(intents);
        // Stored settings are loaded only on the first creation. After a restore, refreshViews
        // rebuilds the panels from the kept state instead, so it does not reset what the user was
        // editing.
        settingsToViews(Settings.get());
        refreshViews();
    }

    @Override
    protected void onRestoreState(final Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        refreshViews();
    }

    private void refreshViews() {
        if (views.configTypeTabLayout.getSelectedTabPosition() == 0) {
            views.masterDbLayout.setVisibility(View.VISIBLE);
            views.companiesLayout.setVisibility(View.GONE);
            views.demoSystemNoticeTextView.setVisibility(View.GONE);

            final int checkedRadioButtonId = views.masterDbTypeRadioGroup.getCheckedRadioButtonId();
            // The encryption choice is offered only on API level 30 (R) and above, and only while
            // MSSQL is checked. Otherwise it is hidden, whatever its selected item.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && checkedRadioButtonId == R.id.masterDbTypeMsSqlButton) {
                views.masterDbJtdsEncryptionTextView.setVisibility(View.VISIBLE);
                views.masterDbJtdsEncryptionSpinner.setVisibility(View.VISIBLE);
            } else {
                views.masterDbJtdsEncryptionTextView.setVisibility(View.GONE);
                views.masterDbJtdsEncryptionSpinner.setVisibility(View.GONE);
            }
        } else if (views.configTypeTabLayout.getSelectedTabPosition() == 1) {
            views.masterDbLayout.setVisibility(View.GONE);
            views.companiesLayout.setVisibility(View.VISIBLE);
            views.demoSystemNoticeTextView.setVisibility(View.GONE);

            // The spinner list is the added companies plus one placeholder at the end, so the
            // placeholder's position always equals addedCompanies.size(). saveCompany relies on
            // this to tell "new" from "edit". For example, with 2 companies the list has 3 items
            // and the placeholder sits at position 2.
            final List<Company> companies = new ArrayList<>(state.addedCompanies);
            companies.add(new Company(getString(R.string.settings_text_companies_new)));
            views.companiesSpinner.setItems(companies);
            // Selecting an item afterwards also sets this button, through
            // onSelectedCompanyChanged.
            views.companyDeleteButton.setEnabled(companies.size() > 1);
        } else {
            views.masterDbLayout.setVisibility(View.GONE);
            views.companiesLayout.setVisibility(View.GONE);
            views.demoSystemNoticeTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Precedence is demo system, then a non-empty company list, then the master database. Only one
     * branch is applied, so a Settings with both companies and a master database shows only the
     * companies.
     */
    private void settingsToViews(final Settings settings) {
        if (settings.useDemoSystem) {
            demoConfigTab.select();
        } else if (!settings.companies.isEmpty()) {
            manualConfigTab.select();

            state.addedCompanies.clear();
            state.addedCompanies.addAll(settings.companies);
            // Companies are sorted by id, so the spinner order can differ from the stored order.
            Collections.sort(state.addedCompanies, Fn.comparator(x -> x.id));

            // Called explicitly because select() on a tab that is already selected only reaches
            // onTabReselected, which does nothing.
            refreshViews();
        } else {
            autoConfigTab.select();

            final Database masterDb = settings.masterDb;
            // With no master database, the fields keep whatever they held before.
            if (masterDb == null) {
                return;
            }
            // Any other type leaves the radio group's current check unchanged.
            switch (masterDb.getType()) {
                case MSSQL:
                    views.masterDbTypeRadioGroup.check(R.id.masterDbTypeMsSqlButton);
                    break;
                case HANA:
                    views.masterDbTypeRadioGroup.check(R.id.masterDbTypeHanaButton);
                    break;
                default:
                    break;
            }
            views.masterDbHostEditText.setText(masterDb.host);
            views.masterDbUsernameEditText.setText(masterDb.username);
            views.masterDbPasswordEditText.setText(masterDb.getPassword());
            views.masterDbJtdsEncryptionSpinner.setSelectedItem(masterDb.getJtdsEncryption());
            views.masterDbPortEditText.setText(masterDb.port);
            views.masterDbWinDomainEditText.setText(masterDb.domain);
            views.masterDbNameEditText.setText(masterDb.name);
            views.masterDbHanaProxyHostEditText.setText(masterDb.hanaProxyHost);
            views.masterDbHanaProxyPortEditText.setText(masterDb.hanaProxyPort);
        }
    }

    /**
     * The placeholder entry is recognised by its null api. It blanks every field and disables
     * Delete, so the form can be used to enter a new company.
     */
    private void onSelectedCompanyChanged(final Company settings) {
        if (settings.api == null) {
            views.companyIdEditText.setText(null);
            views.companySlUrlEditText.setText(null);
            views.companyDbNameEditText.setText(null);
            views.companyUsernameEditText.setText(null);
            views.companyPasswordEditText.setText(null);
            views.companyProfileEditText.setText(null);
            views.companyDeleteButton.setEnabled(false);
        } else {
            views.companyIdEditText.setText(settings.id);
            views.companySlUrlEditText.setText(settings.api.url);
            views.companyDbNameEditText.setText(settings.api.id);
            views.companyUsernameEditText.setText(settings.api.username);
            views.companyPasswordEditText.setText(settings.api.getPassword());
            // A company without a profile shows an empty profile field.
            final String profileName = settings.profile != null ? settings.profile.name() : "";
            views.companyProfileEditText.setText(profileName);
            views.companyDeleteButton.setEnabled(true);
        }
    }

    /**
     * Nothing changes until the prompt is confirmed. The removal itself looks up the spinner's
     * selected object in addedCompanies.
     */
    public void onClickDeleteCompanyButton(final View button) {
        Alert.prompt(this,
                R.string.settings_prompt_delete_company,
                () -> {
                    state.addedCompanies.remove(views.companiesSpinner.getSelectedItem());
                    refreshViews();
                });
    }

    public void onClickSaveCompanyButton(final View button) {
        saveCompany();
    }

    /**
     * Reads the company form and writes it into addedCompanies, then rebuilds the spinner. Invalid
     * input shows an alert and leaves the list untouched.
     */
    private void saveCompany() {
        final String id = views.companyIdEditText.getText().toString();
        if (id.isEmpty()) {
            Alert.show(this, R.string.error_inputs);
            return;
        }

        // Every company saved here gets an SL-type connection. Only url and id are checked, so
        // username and password may be empty.
        final ApiConnection api = new ApiConnection();
        api.type = ApiConnection.Type.SL;
        api.url = views.companySlUrlEditText.getText().toString();
        api.id = views.companyDbNameEditText.getText().toString();
        api.username = views.companyUsernameEditText.getText().toString();
        api.setPassword(views.companyPasswordEditText.getText().toString());
        if (!checkApiConnectionValid(api)) {
            Alert.show(this, R.string.error_inputs);
            return;
        }

        final Profile profile = Profile.parse(views.companyProfileEditText.getText().toString());

        final Company company = new Company(id, null, api, profile, null);

        // Selecting the placeholder (position == size) appends a new company; any other position
        // replaces that entry in place without re-sorting. For example, with 2 companies, saving
        // at position 2 appends, and the new placeholder moves to position 3.
        final int oldPosition = views.companiesSpinner.getSelectedItemPosition();
        if (oldPosition == state.addedCompanies.size()) {
            state.addedCompanies.add(company);
        } else {
            state.addedCompanies.set(oldPosition, company);
        }
        refreshViews();
        // Re-selects the same position after refreshViews rebuilds the list, so the saved company
        // stays selected.
        views.companiesSpinner.setSelection(oldPosition);
    }

    /**
     * Builds a Settings object from the selected tab only, leaving the other modes' fields at
     * Settings defaults. Returns null when checkSettingsValidity rejects the result.
     */
    private Settings settingsFromViews() {
        final Settings config = new Settings();
        if (views.configTypeTabLayout.getSelectedTabPosition() == 0) {
            // If neither radio button is checked, type stays as new Database(null) left it.
            final Database masterDb = new Database(null);
            final int checkedRadio = views.masterDbTypeRadioGroup.getCheckedRadioButtonId();
            if (checkedRadio == R.id.masterDbTypeMsSqlButton) {
                masterDb.type = Database.Type.MSSQL;
            } else if (checkedRadio == R.id.masterDbTypeHanaButton) {
                masterDb.type = Database.Type.HANA;
            }
            masterDb.host = views.masterDbHostEditText.getText().toString();
            masterDb.username = views.masterDbUsernameEditText.getText().toString();
            masterDb.jtdsEncryption = views.masterDbJtdsEncryptionSpinner.getSelectedItem();
            masterDb.setPassword(views.masterDbPasswordEditText.getText().toString());
            masterDb.port = views.masterDbPortEditText.getText().toString();
            masterDb.domain = views.masterDbWinDomainEditText.getText().toString();
            masterDb.name = views.masterDbNameEditText.getText().toString();
            masterDb.hanaProxyHost = views.masterDbHanaProxyHostEditText.getText().toString();
            masterDb.hanaProxyPort = views.masterDbHanaProxyPortEditText.getText().toString();
            config.masterDb = masterDb;
            // Master-database mode always stores an empty company list.
            config.companies.clear();
        } else if (views.configTypeTabLayout.getSelectedTabPosition() == 1) {
            config.masterDb = null;
            config.companies.clear();
            config.companies.addAll(state.addedCompanies);
        } else {
            config.useDemoSystem = true;
        }
        if (!checkSettingsValidity(config)) {
            return null;
        }
        return config;
    }

    /**
     * Requires a non-empty host, username, password and name. The master database reads its name
     * through getName(); any other database reads the name field directly.
     */
    private boolean checkDbValid(final Database db, final boolean isMasterDb) {
        final String host = db.getHost();
        final String username = db.getUsername();
        final String password = db.getPassword();
        final String name = isMasterDb ? db.getName() : db.name;
        return !host.isEmpty() && !username.isEmpty() && !password.isEmpty() && !name.isEmpty();
    }

    private boolean checkApiConnectionValid(final ApiConnection api) {
        return !api.url.isEmpty() && !api.id.isEmpty();
    }

    /**
     * When a master database is present, only it is checked. Otherwise at least one company is
     * required.
     */
    private boolean checkSettingsValidity(final Settings settings) {
        if (settings.getMasterDb() != null) {
            return checkDbValid(settings.getMasterDb(), true);
        } else {
            return !settings.companies.isEmpty();
        }
    }

    @Override
    protected boolean hasBarcodeMenuOption() {
        return true;
    }

    /**
     * Resizes the window when the keyboard opens, instead of covering the form.
     */
    @Override
    protected int softInputAdjustMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    @Override
    public void handleRawTextBarcode(final String text) {
        Settings newSettings = null;
        try {
            newSettings = Json.decodeModel(text, Settings.class);
        } catch (final Exception e) {
            Logger.debug(e.toString());
        }
        if (newSettings != null) {
            settingsToViews(newSettings);
        }
    }

    public void onClickSaveButton(final View button) {
        final Settings oldSettings = Settings.get();
        final Settings newSettings = settingsFromViews();
        if (newSettings == null) {
            Alert.show(this, R.string.error_inputs);
            return;
        }
        // Options and print settings cannot be edited on this screen, so they are copied from the
        // stored settings rather than lost.
        newSettings.options = oldSettings.options;
        newSettings.printSettings = oldSettings.printSettings;

        // Saved before registration starts, so the new settings stay stored even if registration
        // fails.
        newSettings.save();
        // Only master-database mode registers the device. The save button stays disabled until one
        // of the two callbacks ends the progress display.
        if (newSettings.getMasterDb() != null) {
            startProgressDisplay();
            MasterDbClient.reset();
            MasterDbClient.get().register(
                    ExternalStorage.get().getDeviceUuid(),
                    this::handleRegistrationSuccess,
                    this::handleRegistrationException);
        } else {
            finish();
        }
    }

    private void handleRegistrationSuccess() {
        endProgressDisplay();
        finish();
    }

    /**
     * On failure the screen stays open, with the save button enabled again, so the user can
     * correct the input and retry.
     */
    private void handleRegistrationException(final Exception e) {
        endProgressDisplay();
        reportException(e);
    }

    private void startProgressDisplay() {
        views.saveButton.setEnabled(false);
        views.saveProgressBar.setVisibility(View.VISIBLE);
    }

    private void endProgressDisplay() {
        views.saveButton.setEnabled(true);
        views.saveProgressBar.setVisibility(View.GONE);
    }

    /**
     * Only a new selection matters; unselect and reselect are ignored, which is why
     * settingsToViews refreshes by hand.
     */
    private class TabSelectedListener implements TabLayout.OnTabSelectedListener {

        @Override
        public void onTabSelected(final TabLayout.Tab tab) {
            refreshViews();
        }

        @Override
        public void onTabUnselected(final TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(final TabLayout.Tab tab) {
        }
    }

    /**
     * Working list of companies for the manual tab, sorted by id when loaded and edited in place
     * by saveCompany and the delete prompt.
     */
    public static class State extends BaseActivity.State {
        final List<Company> addedCompanies = new ArrayList<>();
    }
}
