/*
 * Shared base for the app's activities. The final onCreate runs a fixed sequence: it applies the
 * locale, display density, title and orientation, then calls the subclass hooks
 * onCreate(IntentDecoder), then onFirstCreate or onRestoreState, then onPostCreate. The state
 * object survives recreation through runtime storage, keyed by a random id that is kept in the
 * bundle. While resumed, the activity takes barcode input from external keyboards, camera scans
 * and Toughpad buttons. It also orders EditText focus by screen position, runs a login inactivity
 * timeout that warns and then logs out, reference-counts one progress dialog and shows exception
 * dialogs.
 */
package de.cyletix.wms.ui.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.gms.vision.barcode.Barcode;

import de.cyletix.wms.R;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.services.ToughpadButtonService;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.ui.base.AboutActivity;
import de.cyletix.wms.ui.base.CameraScanActivity;
import de.cyletix.wms.ui.base.LoginActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.Toast;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.App;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Logger;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.async.AsyncHandle;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.ActivityCaller;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.scan.BarcodeScanner;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The main base class for activities.
 *
 * <br><br>State handling:
 *  1. on first creation a new state is created and given a random id
 *  2. on saving, the id is put into the bundle and the state is kept in the runtime storage
 *  3. on recreation, the state is restored from the runtime storage by that id,
 *      or created anew if none was found
 *
 * @param <S> The state class type for the activity to be restored in onCreate(..)
 */
public abstract class BaseActivity<S extends BaseActivity.State> extends AppCompatActivity implements BarcodeScanner.Handler {

    /**
     * Counter starting at 1 that hands out request codes unique within this instance.
     * REQUEST_BARCODE takes 1 during construction, and registerActivityCaller or subclasses take
     * later values.
     */
    private final AtomicInteger integerConstantGenerator = new AtomicInteger(1);
    protected int genInt() {
        return integerConstantGenerator.getAndIncrement();
    }

    /**
     * True between onResume and onPause. It is also cleared when startActivityForResult launches
     * and set again in onActivityResult.
     */
    private boolean isActive = false;
    /**
     * While true, back presses only show a "please wait" toast.
     */
    private boolean transactionInProgress = false;
    /**
     * Stays true until the first onResume. reportException also reads it so that dialogs can still
     * appear during creation.
     */
    private boolean firstResume = true;
    /**
     * Nesting depth of showProgressDialog calls. The dialog is shown on the step from 0 to 1 and
     * dismissed on the step from 1 to 0.
     */
    private int progressDialogCounter;
    /**
     * Must be declared after integerConstantGenerator, because field initializers run top to
     * bottom and genInt needs the generator to exist.
     */
    private final int REQUEST_BARCODE = genInt();

    /**
     * Still null inside the onCreate(IntentDecoder) hook. It is assigned just after that hook,
     * before onFirstCreate or onRestoreState.
     */
    protected S state;
    /**
     * UUID under which the state is parked in runtime storage, carried through the bundle as
     * "stateId".
     */
    private String stateId;
    private AlertDialog progressDialog;
    private IntentDecoder intentDecoder;
    private BarcodeScanner barcodeScanner;
    private AsyncHandle<Void> loginTimeoutHandle;
    /**
     * Maps request codes to their callers so onActivityResult can route each result to its
     * handler.
     */
    private final Map<Integer,ActivityCaller> activityCallers = new HashMap<>();
    /**
     * Must be set during creation; onResume reports an error if it is still null. The ignored list
     * is optional and may stay null.
     */
    private List<EditText> allEditTexts, editTextsIgnoredForAutoFocus;

    /**
     * Subclasses override this to return their S class, which needs a no-arg constructor (a
     * private one works). The cast below is unchecked, so the class must really match S.
     */
    protected Class<?> getStateClass() {
        return State.class;
    }
    @SuppressWarnings("unchecked")
    private Class<S> getCastStateClass() {
        return (Class<S>) getStateClass();
    }

    /**
     * Installs a focus listener and an editor-action listener on each field, replacing any
     * listeners those fields already had.
     */
    protected void setAllEditTexts(List<EditText> allEditTexts) {
        this.allEditTexts = allEditTexts;
        for (EditText editText : allEditTexts) {
            editText.setOnFocusChangeListener(this::onEditTextFocusChange);
            editText.setOnEditorActionListener((v, actionId, event) -> onEditTextEditorAction(actionId));
        }
    }
    protected void setAllEditTexts(EditText... allEditTexts) {
        setAllEditTexts(Arrays.asList(allEditTexts));
    }
    /**
     * These fields stay in the focus order but are skipped when nextField advances.
     */
    void setEditTextsIgnoredForAutoFocus(EditText... editTextsIgnoredForAutoFocus) {
        setEditTextsIgnoredForAutoFocus(Arrays.asList(editTextsIgnoredForAutoFocus));
    }

    /**
     * Final, so subclasses plug into the hooks instead. Configuration changes come before the
     * hooks so that later resource lookups see them.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the manifest label of this activity, or app_name if it has none.
        setTitle(getTitleRes());

        setLocale(Options.opts.language);
        if (Options.opts.overrideDisplayDensity) {
            setDisplayDensity(Options.opts.densityDpi, Options.opts.fontScale);
        }

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null && showActionBarLogo()) {
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setIcon(R.drawable.logo_cobiwms);
        }

        // A requested orientation of BEHIND is replaced by USER or PORTRAIT, depending on the
        // allow_landscape resource.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_BEHIND) {
            if (getResources().getBoolean(R.bool.allow_landscape))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // One dialog per activity; it is not cancelable, so only the counter logic in
        // dismissProgressDialog closes it.
        progressDialog = new AlertDialog.Builder(this).setView(R.layout.dialog_progress).setCancelable(false).create();

        barcodeScanner = BarcodeScanner.get();

        // Runs on every creation, before state exists. The decoder is also kept for
        // intentDecoder().
        onCreate(intentDecoder = new IntentDecoder(getIntent()));

        // A null bundle means a fresh start with a new state and id; otherwise the state is looked
        // up by the saved id.
        if (savedInstanceState == null) {
            state = createState();
            stateId = UUID.randomUUID().toString();
            onFirstCreate(intentDecoder);
        } else {
            restoreState(savedInstanceState);
            onRestoreState(savedInstanceState);
        }

        // Runs on both paths, after state has been assigned.
        onPostCreate();
    }

    /**
     * An empty language setting falls back to App.app.systemLocale. The change is written into the
     * shared Resources configuration.
     */
    private void setLocale(String language) {
        Locale locale = Str.empty(language)
                ? App.app.systemLocale
                : new Locale(language);
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, dm);
    }
    /**
     * Sets the density on both DisplayMetrics and Configuration so that both report the overridden
     * value.
     */
    private void setDisplayDensity(int densityDpi, float fontScale) {
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        dm.densityDpi = densityDpi;
        config.densityDpi = densityDpi;
        config.fontScale = fontScale;
        resources.updateConfiguration(config, dm);
    }

    /**
     * labelRes is 0 when the activity entry has no label of its own; both that case and a failed
     * lookup fall back to app_name.
     */
    private @StringRes
    int getTitleRes() {
        PackageManager pm = getPackageManager();
        ComponentName componentName = getComponentName();
        int titleRes;
        try {
            ActivityInfo info = pm.getActivityInfo(componentName, PackageManager.GET_META_DATA);
            titleRes = info.labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            Util.error(e);
            titleRes = 0;
        }
        if (titleRes == 0) {
            titleRes = R.string.app_name;
        }
        return titleRes;
    }
    /**
     * Builds S reflectively through its no-arg constructor. Any reflection failure becomes a
     * RuntimeException and aborts creation.
     */
    private S createState() {
        try {
            Constructor<S> stateCtor = getCastStateClass().getDeclaredConstructor();
            stateCtor.setAccessible(true);
            return stateCtor.newInstance();
        } catch (NoSuchMethodException | InstantiationException | InvocationTargetException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Final and only delegating, so restore logic goes through onRestoreState, which onCreate
     * calls.
     */
    @Override
    protected final void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Final for the same reason as the single-argument overload.
     */
    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    /**
     * The subclass writes its extras first. Then the id goes into the bundle while the state
     * object itself goes to runtime storage, not into the bundle.
     */
    @Override
    protected final void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveState(outState);
        saveState(outState);
    }
    private void saveState(Bundle savedInstanceState) {
        savedInstanceState.putString("stateId", stateId);
        RuntimeStorage.get().saveActivityState(stateId, state);
    }
    /**
     * If storage holds nothing for the id, a fresh state is created. The entry is deleted once
     * read, but stateId is kept, so the next save reuses the same key.
     */
    @SuppressWarnings("unchecked")
    private void restoreState(Bundle savedInstanceState) {
        stateId = savedInstanceState.getString("stateId");
        state = (S) RuntimeStorage.get().restoreActivityState(stateId);
        if (state == null)
            state = createState();
        RuntimeStorage.get().deleteActivityState(stateId);
    }

    /**
     * Cancels the pending timeout while the activity is in the background. onResume checks the
     * elapsed time instead.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
        if (loginTimeoutHandle != null) {
            loginTimeoutHandle.tryCancel();
            loginTimeoutHandle = null;
        }
    }
    /**
     * Marks this activity as current and active, then checks the login timeout.
     */
    @Override
    protected void onResume() {
        super.onResume();
        App.currentActivity = this;
        isActive = true;

        // Example: with a 5-minute timeout the limit is 300000 ms, so a last interaction 6 minutes
        // ago logs out and returns before any listeners are taken over. A stored value of 0 or
        // less skips the check.
        int loginTimeoutMinutes = Options.opts.loginTimeoutMinutes;
        if (loginTimeoutMinutes != 0) {
            long lastUserInteraction = RuntimeStorage.get().getLastUserInteraction();
            if (lastUserInteraction > 0 && (System.currentTimeMillis() - lastUserInteraction) > (loginTimeoutMinutes * 60 * 1000L)) {
                logout();
                return;
            }
        }

        // Only reported; resume continues regardless.
        if (allEditTexts == null)
            Util.error("Must call setAllEditTexts in onCreate of " + getClass().getName());

        // Takes over the Toughpad listener and the scanner handler on every resume, so input goes
        // to whichever activity resumed last.
        ToughpadButtonService.setListener(this::handleToughpadButton);
        barcodeScanner.handler = this;

        if (firstResume) {
            firstResume = false;
            firstResume();
        }

        resetLoginTimeout();
    }

    /**
     * Combines the adjust mode with a visible or hidden keyboard state, depending on whether a
     * first field exists. Focusing that field is posted to the main loop rather than done inline.
     */
    private void firstResume() {
        EditText first = firstActiveEditText();
        getWindow().setSoftInputMode(softInputAdjustMode() | (first != null
                ? WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                : WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN));
        if (first != null)
            Async.runOnMainLoop(() -> showKeyboard(first));
    }

    /**
     * Clears runtime storage, then brings LoginActivity to the front with CLEAR_TOP.
     */
    protected void logout() {
        RuntimeStorage.reset();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    /**
     * Every touch or key interaction restarts the timeout.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        resetLoginTimeout();
    }
    /**
     * Any pending timer is cancelled first. No new timer starts when nobody is logged in or the
     * timeout is 0. Otherwise the interaction time is recorded and the warning is scheduled after
     * the full timeout.
     */
    private void resetLoginTimeout() {
        if (loginTimeoutHandle != null) {
            loginTimeoutHandle.tryCancel();
            loginTimeoutHandle = null;
        }
        if (RuntimeStorage.get().getLogin() == null) {
            return;
        }
        int loginTimeoutMinutes = Options.opts.loginTimeoutMinutes;
        if (loginTimeoutMinutes == 0) {
            return;
        }
        RuntimeStorage.get().setLastUserInteraction(System.currentTimeMillis());
        loginTimeoutHandle = Async.runOnMainLoop(loginTimeoutMinutes * 60 * 1000L, () -> {
            loginTimeoutHandle = null;
            loginTimeoutImminentAlert();
        });
    }
    /**
     * Schedules logout in 20 seconds and shows a warning. Dismissing the warning cancels that
     * logout and starts a fresh timeout; leaving it unanswered lets the logout run.
     */
    private void loginTimeoutImminentAlert() {
        int seconds = 20;
        AsyncHandle<Void> handle = Async.runOnMainLoop(seconds * 1000L, this::logout);
        Alert.show(this, getString(R.string.alert_logout_imminent, seconds), () -> {
            handle.tryCancel();
            resetLoginTimeout();
        });
    }

    /**
     * Each caller gets a fresh request code, and its handler receives the decoded result intent.
     */
    protected ActivityCaller registerActivityCaller(Class<?> activityClass, ResultHandler<IntentDecoder> resultHandler) {
        int requestCode = genInt();
        ActivityCaller caller = new ActivityCaller(this, activityClass, requestCode, resultHandler);
        activityCallers.put(requestCode, caller);
        return caller;
    }

    /**
     * Refused and logged while inactive. Because a launch clears isActive until a result or
     * resume, a second launch in the meantime is dropped.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (!isActive) {
            Logger.error(new Exception("Tried starting activity from inactive activity."));
            return;
        }
        super.startActivityForResult(intent, requestCode);
        isActive = false;
    }
    /**
     * Registered callers see only RESULT_OK, and other result codes are dropped for them. The
     * decoder is null when no intent came back. Unregistered codes go to the overload below.
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        isActive = true;
        IntentDecoder intentDecoder = intent == null ? null : new IntentDecoder(intent);
        ActivityCaller caller = activityCallers.get(requestCode);
        if (caller != null) {
            if (resultCode == RESULT_OK) {
                caller.handler.run(intentDecoder);
            }
        } else {
            onActivityResult(requestCode, resultCode, intentDecoder);
        }
    }
    /**
     * Handles the camera scan result: the scanner is pointed back at this activity before it
     * receives the Barcode.
     */
    protected void onActivityResult(int requestCode, int resultCode, IntentDecoder intentDecoder) {
        if (requestCode == REQUEST_BARCODE && resultCode == RESULT_OK) {
            barcodeScanner.handler = this;
            barcodeScanner.handleCameraBarcode((Barcode) intentDecoder.getParcelable("barcode"));
        }
    }

    /**
     * When keyboard scanning applies, the event goes to the scanner and is consumed, so views
     * never see it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (shouldHandleKeyEvent(event)) {
            barcodeScanner.handleKeyEvent(event);
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }
    /**
     * The hardware camera key starts a camera scan.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            startCameraScanActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * From Android Q, isExternal is called directly; earlier versions look it up by reflection. If
     * that lookup fails, any device id above 0 counts as external.
     */
    private boolean shouldHandleKeyEvent(KeyEvent event) {
        if (!Options.opts.keyboardBarcodeScan)
            return false;
        InputDevice device = event.getDevice();
        if (device == null)
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return device.isExternal();
        } else {
            try {
                Boolean external = (Boolean) InputDevice.class.getMethod("isExternal").invoke(device);
                return external != null && external;
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                return event.getDeviceId() > 0;
            }
        }
    }

    /**
     * Gaining focus shows the keyboard. Losing focus normalizes date or time fields through DF,
     * but only on an exact input-type match, so fields with extra flags are skipped.
     */
    protected void onEditTextFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            showKeyboard();
        } else if (v instanceof EditText) {
            EditText editText = (EditText) v;
            switch (editText.getInputType()) {
                case InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE:
                    DF.fixDate(editText);
                    break;
                case InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME:
                    DF.fixTime(editText);
                    break;
            }
        }
    }
    /**
     * NEXT and DONE both advance to the next field and are consumed; any other action goes to
     * default handling.
     */
    private boolean onEditTextEditorAction(int actionId) {
        boolean consumed = false;
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_DONE:
                nextField();
                consumed = true;
                break;
        }
        return consumed;
    }

    /**
     * Keeps fields that are shown, enabled and focusable, sorted top to bottom, then left to
     * right. Example: positions (0,100), (200,50) and (0,50) sort to (0,50), (200,50), (0,100).
     */
    private List<EditText> getActiveFields() {
        List<EditText> activeFields = Fn.filter(allEditTexts,
                editText -> editText.isShown() && editText.isEnabled() && editText.isFocusable());
        Collections.sort(activeFields, (editText1, editText2) -> {
            int[] location1 = new int[2];
            int[] location2 = new int[2];
            editText1.getLocationOnScreen(location1);
            editText2.getLocationOnScreen(location2);
            int diff = location1[1] - location2[1];
            if (diff == 0)
                diff = location1[0] - location2[0];
            return diff;
        });
        return activeFields;
    }
    /**
     * indexOf gives -1 when no listed field is focused, so the first step lands on index 0.
     * Example: with three fields, focus on index 1 and index 2 ignored, the index reaches 3 and
     * onFieldsDone runs.
     */
    private void nextField() {
        List<EditText> editTexts = getActiveFields();
        int activeIndex = editTexts.indexOf(getFocusedEditText());
        do {
            activeIndex++;
        } while (activeIndex < editTexts.size() && editTextsIgnoredForAutoFocus != null && editTextsIgnoredForAutoFocus.contains(editTexts.get(activeIndex)));
        if (activeIndex < editTexts.size()) {
            EditText next = editTexts.get(activeIndex);
            next.requestFocus();
            next.setSelection(next.length());
        }
        else
            onFieldsDone();
    }

    /**
     * Default: drop focus and hide the keyboard, but only if an EditText was focused.
     */
    protected void onFieldsDone() {
        if (getFocusedEditText() != null) {
            getFocusedEditText().clearFocus();
            hideKeyboard();
        }
    }

    /**
     * Checked in priority order: a running transaction blocks leaving, unsaved data asks first,
     * otherwise the activity goes back.
     */
    @Override
    public void onBackPressed() {
        if (isTransactionInProgress())
            Toast.showShort(this, R.string.please_wait);
        else if (state.hasUnsavedData)
            promptDiscardUnsavedData();
        else
            navigateBack();
    }

    /**
     * On confirmation, the subclass discards its data before navigating back.
     */
    protected void promptDiscardUnsavedData() {
        Alert.prompt(this, R.string.prompt_quit_without_saving, () -> {
            discardUnsavedData();
            navigateBack();
        });
    }
    /**
     * When started for a result, it returns RESULT_CANCELED with an empty intent; otherwise it
     * falls back to default back handling.
     */
    protected void navigateBack() {
        if (getCallingActivity() == null)
            super.onBackPressed();
        else {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        }
    }

    /**
     * Empty by default; subclasses override these to receive scans.
     */
    @Override
    public void handleRawTextBarcode(String barcodeValue) {}
    @Override
    public void handleGS1(GS1 gs1) {}

    /**
     * Code 3 with action 1 advances the field, and code 1 with action 1 empties the focused field.
     * Codes 4 and 5 start the scanner on action 0 and stop it on any other action.
     */
    private void handleToughpadButton(int keyCode, int action) {
        switch (keyCode) {
            case 3:
                if (action == 1)
                    nextField();
                break;
            case 1:
                if (action == 1 && getFocusedEditText() != null)
                    getFocusedEditText().setText("");
                break;
            case 4:
            case 5:
                if (action == 0)
                    barcodeScanner.startToughpadScanner();
                else
                    barcodeScanner.stopToughpadScanner();
                break;
        }
    }

    /**
     * Return true to inflate options_barcode; with the default, no options menu is shown.
     */
    protected boolean hasBarcodeMenuOption() {
        return false;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (hasBarcodeMenuOption()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.options_barcode, menu);
            return true;
        }
        return false;
    }
    /**
     * The about and camera-scan items are handled here; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.option_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }
        if (id == R.id.option_barcodeScan) {
            startCameraScanActivity();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Null when focus is on something other than an EditText, or on nothing.
     */
    private EditText getFocusedEditText() {
        View focusedView = getCurrentFocus();
        if (focusedView instanceof EditText)
            return (EditText) focusedView;
        else
            return null;
    }

    /**
     * The result comes back under REQUEST_BARCODE. Like any launch, it is refused while the
     * activity is inactive.
     */
    private void startCameraScanActivity() {
        startActivityForResult(new Intent(this, CameraScanActivity.class), REQUEST_BARCODE);
    }

    /**
     * Override to name the field that gets focus and the keyboard on first resume; null keeps the
     * keyboard hidden.
     */
    protected EditText firstActiveEditText() {
        return null;
    }
    protected int softInputAdjustMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }
    protected boolean showActionBarLogo() {
        return false;
    }
    protected boolean isTransactionInProgress() {
        return transactionInProgress;
    }
    protected void setTransactionInProgress(boolean transactionInProgress) {
        this.transactionInProgress = transactionInProgress;
    }
    /**
     * Public read access to isActive.
     */
    public final boolean isActive() { return isActive; }
    protected IntentDecoder intentDecoder() { return intentDecoder; }

    /**
     * Hooks for subclasses, each empty by default.
     */
    protected void onCreate(IntentDecoder intentDecoder) { }
    protected void onFirstCreate(IntentDecoder intentDecoder) { }
    protected void onPostCreate() { }
    // Add state saving and restoring in case of activity recreation, e.g. after rotation
    protected void onSaveState(Bundle outState) { }
    /**
     * Called after state has already been restored from runtime storage.
     */
    protected void onRestoreState(Bundle savedInstanceState) { }
    // Called when the user chooses to discard unsaved data
    protected void discardUnsavedData() { }

    /**
     * Same as the two-argument form, with no dismiss callback.
     */
    public void reportException(Exception exception) {
        reportException(exception, null);
    }
    /**
     * Null is ignored.
     */
    protected void reportException(Exception exception, @Nullable Runnable onDismiss) {
        if (exception == null)
            return;
        Logger.error(exception);
        // Exceptions are always logged, but the dialog is shown only while the activity is active
        // or still being created (as a step whose configuration onFirstCreate refuses).
        if (!isActive && !firstResume)
            return;
        // Shows the message with the class name. The stack trace stays hidden until the toggle is
        // checked, and onDismiss runs through Util.run when the dialog closes.
        View dialogView = View.inflate(this, R.layout.dialog_exception, null);
        ExceptionDialogViews v = new ExceptionDialogViews().init(dialogView);
        v.titleTextView.setText(R.string.alert_error);
        v.messageTextView.setText(getExceptionText(exception));
        v.detailsToggleButton.setOnCheckedChangeListener((btn, checked) ->
                v.detailsTextView.setVisibility(checked ? View.VISIBLE : View.GONE));
        v.detailsTextView.setText(Logger.prettifiedFullTraceMessage(exception));

        new AlertDialog.Builder(this).setView(dialogView)
                .setPositiveButton(R.string.ok, null)
                .setCancelable(false)
                .setOnDismissListener(di -> Util.run(onDismiss))
                .show();
    }
    /**
     * Releases one progress-dialog level, then goes back once the error dialog is dismissed.
     */
    protected void reportExceptionAndFinish(Exception exception) {
        dismissProgressDialog();
        reportException(exception, this::navigateBack);
    }
    /**
     * Prefers the localized message, then the plain message, with the class name appended.
     * Example: an IOException with message "Timeout" gives "Timeout" plus "(IOException)" after a
     * blank line; with no message, only "IOException".
     */
    private static String getExceptionText(Exception exception) {
        String localizedMessage = exception.getLocalizedMessage();
        String message = exception.getMessage();
        String className = exception.getClass().getSimpleName();
        if (Str.nonempty(localizedMessage))
            return localizedMessage + "\n\n(" + className + ")";
        if (Str.nonempty(message))
            return message + "\n\n(" + className + ")";
        return className;
    }

    /**
     * From Android M, the two-argument overload is used without a theme; older versions use the
     * one-argument form.
     */
    protected int resColor(@ColorRes int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return getResources().getColor(resId, null);
        else
            return getResources().getColor(resId);
    }
    /**
     * From Android M, the list resolves against the current theme; older versions go through
     * AppCompatResources.
     */
    protected ColorStateList colorStateList(@ColorRes int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return getResources().getColorStateList(resId, getTheme());
        else
            return AppCompatResources.getColorStateList(this, resId);
    }

    private InputMethodManager getImm() {
        return (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    protected void showKeyboard() {
        showKeyboard(getCurrentFocus());
    }
    /**
     * Requests focus on the view before asking the input method to show the keyboard for it.
     */
    public void showKeyboard(View viewToFocus) {
        if (viewToFocus != null)
            viewToFocus.requestFocus();
        getImm().showSoftInput(viewToFocus, InputMethodManager.SHOW_IMPLICIT);
    }
    public void hideKeyboard() {
        hideKeyboard(getWindow().getDecorView());
    }
    /**
     * Hides the keyboard twice: first only if it was shown implicitly, then unless it was forced.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = getImm();
        IBinder viewToken = view.getWindowToken();
        imm.hideSoftInputFromWindow(viewToken, InputMethodManager.HIDE_IMPLICIT_ONLY);
        imm.hideSoftInputFromWindow(viewToken, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void showProgressDialog() {
        showProgressDialog(null);
    }
    /**
     * Example: two calls raise the counter to 2 but show the dialog once; the text is updated on
     * every call.
     */
    public void showProgressDialog(String text) {
        if (++progressDialogCounter == 1 && !progressDialog.isShowing())
            progressDialog.show();
        updateProgressDialog(text);
    }
    /**
     * A null text hides the text view instead of showing an empty line.
     */
    public void updateProgressDialog(String text) {
        TextView textView = progressDialog.findViewById(R.id.textView);
        if (text == null)
            textView.setVisibility(View.GONE);
        else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }
    public void dismissProgressDialog() {
        dismissProgressDialog(null, null);
    }
    public void dismissProgressDialog(Exception onError) {
        dismissProgressDialog(onError, null);
    }
    public void dismissProgressDialog(Runnable callback) {
        dismissProgressDialog(null, callback);
    }
    /**
     * Posted to the main loop, so callers on any thread change the counter and dialog on the UI
     * thread. An error is reported with the callback run on dismissal; otherwise the callback runs
     * directly.
     */
    public void dismissProgressDialog(Exception onError, Runnable callback) {
        Async.runOnMainLoop(() -> {
            if (--progressDialogCounter == 0) {
                progressDialog.dismiss();
            }
            if (onError != null)
                reportException(onError, callback);
            else if (callback != null)
                callback.run();
        });
    }

    /**
     * Private list form used by the varargs overload.
     */
    private void setEditTextsIgnoredForAutoFocus(List<EditText> editTextsIgnoredForAutoFocus) {
        this.editTextsIgnoredForAutoFocus = editTextsIgnoredForAutoFocus;
    }

    /** State of an activity, kept across activity recreation */
    public static class State implements Model {
        /**
         * Set by subclasses; while it is true, back presses ask before leaving.
         */
        public boolean hasUnsavedData = false;
    }
    /**
     * Fields bound by init(dialogView) and used right after that in reportException.
     */
    private static class ExceptionDialogViews extends ViewsDeclarator {
        TextView titleTextView, messageTextView, detailsTextView;
        ToggleButton detailsToggleButton;
    }
}
