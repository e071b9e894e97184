/*
 * Shows the app's stored options as an editable form and writes the edited values back. onCreate
 * binds the views once and sets up the fixed choices and their labels. Each onResume reloads every
 * control from Settings.get().options, fetches warehouses, price lists and resource groups through
 * B1IO, and shows or hides sections according to Profile.prof and Module.hasPpc().
 * onClickSaveButton copies the controls back into the same Options object under the same profile
 * and module conditions, saves the settings and logs out. The static start method opens the
 * screen, asking for a password first under the CE01 profile.
 */
package de.cyletix.wms.ui.base;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.PriceList;
import de.cyletix.wms.models.base.ResourceGroup;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.ui.util.TextInputDialog;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity state type parameter is the plain BaseActivity.State, so this screen keeps no state
 * of its own beyond its views and the two placeholder entries.
 */
public class OptionsActivity extends BaseActivity<BaseActivity.State> {

    /**
     * Filled once in onCreate and used by onResume and onClickSaveButton, which both assume it is
     * already set.
     */
    private Views views;
    /**
     * Placeholder put first in the warehouse list so the user can choose no warehouse; built in
     * onCreate because its label needs a localized string.
     */
    private Warehouse DummyWarehouse;
    /**
     * Placeholder put first in the price list list; built in onCreate because its label needs a
     * localized string.
     */
    private PriceList DummyPriceList;

    @Override
    protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);
        setContentView(R.layout.activity_options);

        // Runs after setContentView so the view fields can be taken from the inflated layout; the
        // edit texts are then passed on to the base activity.
        views = new Views().init(this);
        setAllEditTexts(views.getEditTexts());

        views.warehouseSpinner.setStringifier(Warehouse::displayString);
        views.priceListSpinner.setStringifier(pl -> pl.name);
        views.departmentSpinner.setStringifier(rg -> rg.name);

        // Anonymous subclass that only overrides displayString, so the spinner shows the localized
        // "none" text instead of the empty fields. Saving with it selected stores its code rather
        // than null; null is stored only when the spinner has no selection.
        DummyWarehouse = new Warehouse("", "", true, false, false) {
            @Override
            public String displayString() {
                return getString(R.string.options_text_warehouse_none);
            }
        };
        // Uses id 0, the same value onClickSaveButton stores when nothing is selected, so choosing
        // this entry and having no selection save the same default.
        DummyPriceList = new PriceList(0, getString(R.string.options_text_price_list_none));

        // The empty string stands for the system language; the other entries are language codes
        // that the stringifier below turns into their native names.
        views.languageSpinner.setItems(List.of("", "en", "de", "es", "fi", "fr", "pl", "tr"));
        views.languageSpinner.setStringifier(s -> switch (s) {
            case "" -> getString(R.string.options_text_language_system);
            case "en" -> "English";
            case "de" -> "Deutsch";
            case "es" -> "Espa\u00f1ol";
            case "fi" -> "Suomi";
            case "fr" -> "Fran\u00e7ais";
            case "pl" -> "Polski";
            case "tr" -> "T\u00fcrk\u00e7e";
            // A value outside the fixed list is logged as an error and shown as "-" instead of
            // throwing, so the spinner still draws.
            default -> {
                Util.error("Unrecognized language.");
                yield "-";
            }
        });

        views.dateformatSpinner.setItems(List.of("dateDE", "dateIN"));
        views.dateformatSpinner.setStringifier(s -> switch (s) {
            case "dateDE" -> "DD.MM.YYYY";
            case "dateIN" -> "MM-DD-YYYY";
            default -> {
                Util.error("Unrecognized dateformat.");
                yield "-";
            }
        });

        // Fixed density values in dpi; any other value gets the label UNKNOWN rather than an
        // error.
        views.densityDpiSpinner.setItems(List.of(120, 160, 240, 320, 480, 640));
        views.densityDpiSpinner.setStringifier(densityDpi -> switch (densityDpi) {
            case 120 -> "LOW";
            case 160 -> "MEDIUM";
            case 240 -> "HIGH";
            case 320 -> "X-HIGH";
            case 480 -> "XX-HIGH";
            case 640 -> "XXX-HIGH";
            default -> "UNKNOWN";
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The options are read again on every resume, so edits that were not saved are replaced by
        // the stored values when the screen comes back.
        Options o = Settings.get().options;

        // The warehouse list needs B1IO; when it is not ready the spinner is hidden, and
        // onClickSaveButton makes the same check so the stored warehouse code is left unchanged.
        if (B1IO.isReady()) {
            List<Warehouse> warehouses = B1IO.in().getWarehouses();
            // The capacity leaves room for the placeholder, which is inserted before the fetched
            // warehouses so it is always the first entry.
            List<Warehouse> items = new ArrayList<>(warehouses.size() + 1);
            items.add(DummyWarehouse);
            items.addAll(warehouses);
            Warehouse selected = o.getWarehouse();
            views.warehouseSpinner.setItems(items, selected);
        } else {
            views.warehouseSpinner.setVisibility(View.GONE);
        }

        views.overrideBaseLineWarehouseCheckBox.setChecked(o.overrideBaseLineWarehouse);
        views.filterWtqByWarehouseCheckBox.setChecked(o.filterWtqByWarehouse);
        views.filterPorByWarehouseCheckBox.setChecked(o.filterPorByWarehouse);
        views.filterRdrByWarehouseCheckBox.setChecked(o.filterRdrByWarehouse);
        views.filterPklByWarehouseCheckBox.setChecked(o.filterPklByWarehouse);
        views.filterPrrByWarehouseCheckBox.setChecked(o.filterPrrByWarehouse);
        views.filterRrrByWarehouseCheckBox.setChecked(o.filterRrrByWarehouse);
        views.filterWorByWarehouseCheckBox.setChecked(o.filterWorByWarehouse);
        views.keyboardBarcodeScanCheckBox.setChecked(o.keyboardBarcodeScan);
        views.scanToAddQtyCheckBox.setChecked(o.scanToAddQuantity);
        views.enableWeightInBarcodeCheckBox.setChecked(o.enableWeightInBarcode);
        views.batchDatesHiddenCheckBox.setChecked(o.batchDatesHidden);
        views.expiryMandatoryCheckBox.setChecked(o.expiryMandatory);
        views.batchDetailsEnabledCheckBox.setChecked(o.batchDetailsEnabled);
        views.serialDetailsEnabledCheckBox.setChecked(o.serialDetailsEnabled);
        views.globalSerialsCheckBox.setChecked(o.globalSerials);
        // The serial prefix field is shown only for the FILM profile; onClickSaveButton writes it
        // back only under the same profile, so other profiles keep their stored value.
        if (Profile.prof == Profile.FILM) {
            views.filmSerialPrefixLayout.setVisibility(View.VISIBLE);
            views.filmSerialPrefixEditText.setText(o.filmSerialPrefix);
        } else {
            views.filmSerialPrefixLayout.setVisibility(View.GONE);
        }

        if (B1IO.isReady()) {
            // Price lists arrive asynchronously through the callback, so the spinner fills later
            // than the other controls; a failure is passed to reportException and the screen stays
            // open.
            B1IO.in().getPriceLists(priceLists -> {
                List<PriceList> items = new ArrayList<>(priceLists.size() + 1);
                items.add(DummyPriceList);
                items.addAll(priceLists);
                // The search runs over the fetched lists only, not over items, so the placeholder
                // is never chosen as the match even when defaultPriceList is 0.
                PriceList selected = Fn.find(priceLists, pl -> pl.id == o.defaultPriceList);
                views.priceListSpinner.setItems(items, selected);
            }, this::reportException);
        } else {
            // Both the title and the spinner are hidden, and saving then leaves defaultPriceList
            // unchanged.
            views.priceListsTitleTextView.setVisibility(View.GONE);
            views.priceListSpinner.setVisibility(View.GONE);
        }

        // Unlike the other profile sections, this one has no else branch, so outside ACRE these
        // views keep the visibility the layout gives them.
        if (Profile.prof == Profile.ACRE) {
            views.wtrTitleTextView.setVisibility(View.VISIBLE);
            views.wtrAcreLimitToWhsCheckBox.setVisibility(View.VISIBLE);
            views.wtrAcreLimitToWhsCheckBox.setChecked(o.wtrAcreLimitToWhs);
            views.wtrAcreShopWhsLayout.setVisibility(View.VISIBLE);
            views.wtrAcreShopWhsEditText.setText(o.wtrAcreShopWhsCode);
        }

        views.pdnUseStockUnitCheckBox.setChecked(o.pdnUseStockUnit);
        views.pdnNoDropShipCheckBox.setChecked(o.pdnNoDropShip);

        views.pklLinesInOverviewCheckBox.setChecked(o.pklLinesInOverview);
        views.pklLineDetailsCheckBox.setChecked(o.pklLineDetails);
        views.quickPickingCheckBox.setChecked(o.quickPicking);
        views.stayInPickListAfterPickedCheckBox.setChecked(o.stayInPickListAfterPicked);
        views.ignoreLocationSortCodeCheckBox.setChecked(o.ignoreLocationSortCode);
        views.pklDisableBsnCheckBox.setChecked(o.pklDisableBsn);
        views.pklWarehouseStockCheckBox.setChecked(o.pklWarehouseStock);
        views.pklBaseDocOrderCheckBox.setChecked(o.pklBaseDocOrder);

        views.dlnDueDateIsRdrDueDateCheckBox.setChecked(o.dlnDueDateIsRdrDueDate);
        views.dlnPackagingCheckBox.setChecked(o.dlnPackaging);
        views.dlnPackagingDirectCheckBox.setChecked(o.dlnPackagingDirect);
        views.dlnPackagingSsccGenCheckBox.setChecked(o.dlnPackagingSsccGen);
        views.dlnPackagingBatchesCheckBox.setChecked(o.dlnPackagingBatches);
        // The delivery location field follows the same show-only-for-ACRE rule as the other ACRE
        // fields, and is saved only under that profile.
        if (Profile.prof == Profile.ACRE) {
            views.acreDlnLocationLayout.setVisibility(View.VISIBLE);
            views.acreDlnLocationEditText.setText(o.acreDlnLocation);
        } else {
            views.acreDlnLocationLayout.setVisibility(View.GONE);
        }
        views.ipeWarehouseStockCheckBox.setChecked(o.ipeWarehouseStock);
        views.ipnCannotCloseWorDocCheckBox.setChecked(o.ipnCannotCloseWorDoc);
        views.allowDraftBookingsCheckBox.setChecked(o.allowDraftBookings);
        views.showNonInventoryItemsCheckBox.setChecked(o.showNonInventoryItems);
        views.negativeStockAllowedCheckBox.setChecked(o.negativeStockAllowed);
        views.negativeBinLocationCheckBox.setChecked(o.negativeBinLocationAllowed);
        views.negativeQuantityAllowedCheckBox.setChecked(o.negativeQuantityAllowed);
        views.autoSelectDefaultBinCheckBox.setChecked(o.autoSelectDefaultBin);
        views.autoSelectCurrentBinLocationCheckBox.setChecked(o.autoSelectCurrentBin);
        views.usernameAsDocCommentsCheckBox.setChecked(o.usernameAsDocComments);
        views.skipBookedDocActivityCheckBox.setChecked(o.skipBookedDocActivity);
        views.noOverQuantityCheckBox.setChecked(o.noOverQuantity);
        views.showItemImagesCheckBox.setChecked(o.showItemImages);
        views.showLineFreeTextCheckBox.setChecked(o.showLineFreeText);
        // Both unit price check boxes are shown and filled only for ACRE and are hidden for every
        // other profile.
        if (Profile.prof == Profile.ACRE) {
            views.acreIgnUnitPriceCheckBox.setVisibility(View.VISIBLE);
            views.acrePdnUnitPriceCheckBox.setVisibility(View.VISIBLE);
            views.acreIgnUnitPriceCheckBox.setChecked(o.acreIgnUnitPrice);
            views.acrePdnUnitPriceCheckBox.setChecked(o.acrePdnUnitPrice);
        } else {
            views.acreIgnUnitPriceCheckBox.setVisibility(View.GONE);
            views.acrePdnUnitPriceCheckBox.setVisibility(View.GONE);
        }

        // The timeout is shown with NF.format and read back with NF.parseInt, so both conversions
        // must stay in step.
        views.loginTimeoutEditText.setText(NF.format(o.loginTimeoutMinutes));

        views.languageSpinner.setSelectedItem(o.language);
        views.dateformatSpinner.setSelectedItem(o.dateformat);
        views.overrideDisplayDensityCheckBox.setChecked(o.overrideDisplayDensity);
        // A stored density of 0 means none has been chosen yet, and 320 is preselected. Because
        // saving always stores the spinner's value, the first save after this replaces 0 with 320
        // or whatever the user picked.
        if (o.densityDpi == 0) {
            views.densityDpiSpinner.setSelectedItem(320);
        } else {
            views.densityDpiSpinner.setSelectedItem(o.densityDpi);
        }
        // A scale of 0 or below is shown as "1.0", so a never-set scale appears as normal size and
        // is saved as 1.0 on the next save.
        views.fontScaleEditText.setText(o.fontScale > 0 ? NF.format(o.fontScale) : "1.0");

        // This check and the next both test for CHEESE; the notification option and the pack
        // machine field are shown, filled and saved only under that profile.
        if (Profile.prof == Profile.CHEESE) {
            views.mtpnHeaderTextView.setVisibility(View.VISIBLE);
            views.mtpnNotificationsCheckBox.setVisibility(View.VISIBLE);
            views.mtpnNotificationsCheckBox.setChecked(o.mtpnNotifications);
        } else {
            views.mtpnHeaderTextView.setVisibility(View.GONE);
            views.mtpnNotificationsCheckBox.setVisibility(View.GONE);
        }

        if (Profile.prof == Profile.CHEESE) {
            views.cheesePackHeaderTextView.setVisibility(View.VISIBLE);
            views.cheesePackMachineLayout.setVisibility(View.VISIBLE);
            views.cheesePackMachineEditText.setText(o.cheesePackMachine);
        } else {
            views.cheesePackHeaderTextView.setVisibility(View.GONE);
            views.cheesePackMachineLayout.setVisibility(View.GONE);
        }

        // The PPC section depends on the module rather than on the profile; onClickSaveButton uses
        // the same test to decide whether to write these values.
        if (de.cyletix.wms.models.settings.Module.hasPpc()) {
            views.ppcHeaderTextView.setVisibility(View.VISIBLE);
            views.departmentSpinner.setVisibility(View.VISIBLE);
            views.routeStageLayout.setVisibility(View.VISIBLE);
            views.ppcItemImagesInOverviewCheckBox.setVisibility(View.VISIBLE);
            views.ppcHideTotalTimeCheckBox.setVisibility(View.VISIBLE);
            views.ppcSortByStartDateCheckBox.setVisibility(View.VISIBLE);
            // A placeholder reading "loading" is shown while the resource groups are fetched.
            views.departmentSpinner.setDummy(new ResourceGroup(-1, getString(R.string.loading)));
            // Unlike the price list fetch, a failure here goes to reportExceptionAndFinish and
            // closes the screen.
            B1IO.in().getResourceGroups(resourceGroups -> {
                // The department is matched by name against ppcDepartment; because equals is
                // called on each group's name, a null ppcDepartment simply finds no match.
                ResourceGroup selected = Fn.find(resourceGroups, rg -> rg.name.equals(o.ppcDepartment));
                views.departmentSpinner.setItems(resourceGroups, selected);
            }, this::reportExceptionAndFinish);
            views.routeStageEditText.setText(o.ppcRouteStage);
            views.ppcItemImagesInOverviewCheckBox.setChecked(o.ppcItemImagesInOverview);
            views.ppcHideTotalTimeCheckBox.setChecked(o.ppcHideTotalTime);
            views.ppcSortByStartDateCheckBox.setChecked(o.ppcSortByStartDate);
        } else {
            views.ppcHeaderTextView.setVisibility(View.GONE);
            views.departmentSpinner.setVisibility(View.GONE);
            views.routeStageLayout.setVisibility(View.GONE);
            views.ppcItemImagesInOverviewCheckBox.setVisibility(View.GONE);
            views.ppcHideTotalTimeCheckBox.setVisibility(View.GONE);
            views.ppcSortByStartDateCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the controls into the same Options instance that onResume read. Every option filled
     * in onResume has to be written here under the same profile, module and B1IO conditions,
     * otherwise a hidden or unfilled control would overwrite the stored value.
     */
    public void onClickSaveButton(View v) {
        Options o = Settings.get().options;

        // Only read when B1IO is ready, because otherwise the spinner was never filled and its
        // selection would wipe the stored code.
        if (B1IO.isReady()) {
            Warehouse warehouse = views.warehouseSpinner.getSelectedItem();
            o.warehouseCode = warehouse == null ? null : warehouse.code;
        }

        o.overrideBaseLineWarehouse = views.overrideBaseLineWarehouseCheckBox.isChecked();
        o.filterWtqByWarehouse = views.filterWtqByWarehouseCheckBox.isChecked();
        o.filterPorByWarehouse = views.filterPorByWarehouseCheckBox.isChecked();
        o.filterRdrByWarehouse = views.filterRdrByWarehouseCheckBox.isChecked();
        o.filterPklByWarehouse = views.filterPklByWarehouseCheckBox.isChecked();
        o.filterPrrByWarehouse = views.filterPrrByWarehouseCheckBox.isChecked();
        o.filterRrrByWarehouse = views.filterRrrByWarehouseCheckBox.isChecked();
        o.filterWorByWarehouse = views.filterWorByWarehouseCheckBox.isChecked();
        o.keyboardBarcodeScan = views.keyboardBarcodeScanCheckBox.isChecked();
        o.scanToAddQuantity = views.scanToAddQtyCheckBox.isChecked();
        o.enableWeightInBarcode = views.enableWeightInBarcodeCheckBox.isChecked();
        o.batchDatesHidden = views.batchDatesHiddenCheckBox.isChecked();
        o.expiryMandatory = views.expiryMandatoryCheckBox.isChecked();
        o.batchDetailsEnabled = views.batchDetailsEnabledCheckBox.isChecked();
        o.serialDetailsEnabled = views.serialDetailsEnabledCheckBox.isChecked();
        o.globalSerials = views.globalSerialsCheckBox.isChecked();
        // Profile-gated fields are written only under their own profile, so values stored for
        // other profiles survive a save.
        if (Profile.prof == Profile.FILM) {
            o.filmSerialPrefix = views.filmSerialPrefixEditText.getText().toString();
        }
        if (B1IO.isReady()) {
            PriceList priceList = views.priceListSpinner.getSelectedItem();
            // Both a missing selection and the placeholder store 0, so 0 means no default price
            // list.
            o.defaultPriceList = priceList == null ? 0 : priceList.id;
        }
        if (Profile.prof == Profile.ACRE) {
            o.wtrAcreLimitToWhs = views.wtrAcreLimitToWhsCheckBox.isChecked();
            o.wtrAcreShopWhsCode = views.wtrAcreShopWhsEditText.getText().toString();
        }
        o.pdnUseStockUnit = views.pdnUseStockUnitCheckBox.isChecked();
        o.pdnNoDropShip = views.pdnNoDropShipCheckBox.isChecked();
        o.pklLinesInOverview = views.pklLinesInOverviewCheckBox.isChecked();
        o.pklLineDetails = views.pklLineDetailsCheckBox.isChecked();
        o.quickPicking = views.quickPickingCheckBox.isChecked();
        o.stayInPickListAfterPicked = views.stayInPickListAfterPickedCheckBox.isChecked();
        o.ignoreLocationSortCode = views.ignoreLocationSortCodeCheckBox.isChecked();
        o.pklDisableBsn = views.pklDisableBsnCheckBox.isChecked();
        o.pklWarehouseStock = views.pklWarehouseStockCheckBox.isChecked();
        o.pklBaseDocOrder = views.pklBaseDocOrderCheckBox.isChecked();
        o.dlnDueDateIsRdrDueDate = views.dlnDueDateIsRdrDueDateCheckBox.isChecked();
        o.dlnPackaging = views.dlnPackagingCheckBox.isChecked();
        o.dlnPackagingDirect = views.dlnPackagingDirectCheckBox.isChecked();
        o.dlnPackagingSsccGen = views.dlnPackagingSsccGenCheckBox.isChecked();
        o.dlnPackagingBatches = views.dlnPackagingBatchesCheckBox.isChecked();
        if (Profile.prof == Profile.ACRE) {
            o.acreDlnLocation = views.acreDlnLocationEditText.getText().toString();
        }
        o.ipeWarehouseStock = views.ipeWarehouseStockCheckBox.isChecked();
        o.ipnCannotCloseWorDoc = views.ipnCannotCloseWorDocCheckBox.isChecked();
        o.allowDraftBookings = views.allowDraftBookingsCheckBox.isChecked();
        o.showNonInventoryItems = views.showNonInventoryItemsCheckBox.isChecked();
        o.negativeStockAllowed = views.negativeStockAllowedCheckBox.isChecked();
        o.negativeBinLocationAllowed = views.negativeBinLocationCheckBox.isChecked();
        o.negativeQuantityAllowed = views.negativeQuantityAllowedCheckBox.isChecked();
        o.autoSelectDefaultBin = views.autoSelectDefaultBinCheckBox.isChecked();
        o.autoSelectCurrentBin = views.autoSelectCurrentBinLocationCheckBox.isChecked();
        o.usernameAsDocComments = views.usernameAsDocCommentsCheckBox.isChecked();
        o.skipBookedDocActivity = views.skipBookedDocActivityCheckBox.isChecked();
        o.noOverQuantity = views.noOverQuantityCheckBox.isChecked();
        o.showItemImages = views.showItemImagesCheckBox.isChecked();
        o.showLineFreeText = views.showLineFreeTextCheckBox.isChecked();
        if (Profile.prof == Profile.ACRE) {
            o.acreIgnUnitPrice = views.acreIgnUnitPriceCheckBox.isChecked();
            o.acrePdnUnitPrice = views.acrePdnUnitPriceCheckBox.isChecked();
        }

        // The text is parsed with NF.parseInt; how empty or non-numeric text is handled depends on
        // NF.
        o.loginTimeoutMinutes = NF.parseInt(views.loginTimeoutEditText);

        o.language = views.languageSpinner.getSelectedItem();
        o.dateformat = views.dateformatSpinner.getSelectedItem();
        o.overrideDisplayDensity = views.overrideDisplayDensityCheckBox.isChecked();
        // Always stores the selected density, even when overrideDisplayDensity is unchecked, so an
        // unset density of 0 does not survive a save.
        o.densityDpi = views.densityDpiSpinner.getSelectedItem();
        // The entered scale is limited by Util.limit to the bounds 0.5 and 3.0; for example, an
        // entry of 5 would be stored as 3.0 and an entry of 0.2 as 0.5.
        o.fontScale = (float) Util.limit(0.5, 3.0, NF.parseDouble(views.fontScaleEditText));

        if (Profile.prof == Profile.CHEESE) {
            o.mtpnNotifications = views.mtpnNotificationsCheckBox.isChecked();
        }

        if (Profile.prof == Profile.CHEESE) {
            o.cheesePackMachine = views.cheesePackMachineEditText.getText().toString();
        }

        if (de.cyletix.wms.models.settings.Module.hasPpc()) {
            // The department is kept unchanged when B1IO is not ready or nothing is selected, for
            // example while the placeholder list is still loading.
            if (B1IO.isReady()) {
                ResourceGroup department = views.departmentSpinner.getSelectedItem();
                if (department != null) {
                    o.ppcDepartment = department.name;
                }
            }
            // The route stage is trimmed, and an empty result is stored as null rather than as an
            // empty string.
            o.ppcRouteStage = Str.ifEmpty(views.routeStageEditText.getText().toString().trim(), null);
            o.ppcItemImagesInOverview = views.ppcItemImagesInOverviewCheckBox.isChecked();
            o.ppcHideTotalTime = views.ppcHideTotalTimeCheckBox.isChecked();
            o.ppcSortByStartDate = views.ppcSortByStartDateCheckBox.isChecked();
        }

        // The settings are saved before logging out, so the new values are on record before the
        // session ends.
        Settings.get().save();
        logout();
    }


    /**
     * Fixed password that the CE01 profile asks for before the options screen opens.
     */
    private static final String CE01Password = "2023CE01";

    /**
     * Under every profile except CE01 the screen opens at once. Under CE01 a text dialog asks for
     * the password and the screen opens only on an exact, case-sensitive match; any other input
     * closes the dialog without any message.
     */
    public static void start(BaseActivity<?> activity) {
        if (Profile.prof != Profile.CE01) doStart(activity);
        else new TextInputDialog().show(activity, "Password", s -> {
            if (s.equals(CE01Password)) doStart(activity);
        });
    }

    /**
     * Starts the activity from the given activity; it has no checks of its own and is reached only
     * through start.
     */
    private static void doStart(BaseActivity<?> activity) {
        activity.startActivity(new Intent(activity, OptionsActivity.class));
    }


    /**
     * Holds one field for each control in activity_options; init in onCreate fills them, and
     * getEditTexts supplies the edit texts handed to setAllEditTexts.
     */
    private static class Views extends ViewsDeclarator {
        /**
         * Its items are the warehouse placeholder followed by the warehouses from B1IO, set on
         * each resume.
         */
        Spinner<Warehouse> warehouseSpinner;
        CheckBox overrideBaseLineWarehouseCheckBox;
        CheckBox filterWtqByWarehouseCheckBox;
        CheckBox filterPorByWarehouseCheckBox;
        CheckBox filterRdrByWarehouseCheckBox;
        CheckBox filterPklByWarehouseCheckBox;
        CheckBox filterPrrByWarehouseCheckBox;
        CheckBox filterRrrByWarehouseCheckBox;
        CheckBox filterWorByWarehouseCheckBox;
        CheckBox keyboardBarcodeScanCheckBox;
        CheckBox scanToAddQtyCheckBox;
        CheckBox enableWeightInBarcodeCheckBox;
        CheckBox batchDatesHiddenCheckBox;
        CheckBox expiryMandatoryCheckBox;
        CheckBox batchDetailsEnabledCheckBox;
        CheckBox serialDetailsEnabledCheckBox;
        CheckBox globalSerialsCheckBox;
        TextInputLayout filmSerialPrefixLayout;
        EditText filmSerialPrefixEditText;
        TextView priceListsTitleTextView;
        /**
         * Filled asynchronously on resume, with the placeholder price list first.
         */
        Spinner<PriceList> priceListSpinner;
        TextView wtrTitleTextView;
        CheckBox wtrAcreLimitToWhsCheckBox;
        TextInputLayout wtrAcreShopWhsLayout;
        EditText wtrAcreShopWhsEditText;
        CheckBox pdnUseStockUnitCheckBox;
        CheckBox pdnNoDropShipCheckBox;
        CheckBox pklLinesInOverviewCheckBox;
        CheckBox pklLineDetailsCheckBox;
        CheckBox quickPickingCheckBox;
        CheckBox stayInPickListAfterPickedCheckBox;
        CheckBox ignoreLocationSortCodeCheckBox;
        CheckBox pklDisableBsnCheckBox;
        CheckBox pklWarehouseStockCheckBox;
        CheckBox pklBaseDocOrderCheckBox;
        CheckBox dlnDueDateIsRdrDueDateCheckBox;
        CheckBox dlnPackagingCheckBox;
        CheckBox dlnPackagingDirectCheckBox;
        CheckBox dlnPackagingSsccGenCheckBox;
        CheckBox dlnPackagingBatchesCheckBox;
        TextInputLayout acreDlnLocationLayout;
        EditText acreDlnLocationEditText;
        CheckBox ipeWarehouseStockCheckBox;
        CheckBox ipnCannotCloseWorDocCheckBox;
        CheckBox allowDraftBookingsCheckBox;
        CheckBox showNonInventoryItemsCheckBox;
        CheckBox negativeStockAllowedCheckBox;
        CheckBox autoSelectDefaultBinCheckBox;
        CheckBox usernameAsDocCommentsCheckBox;
        CheckBox skipBookedDocActivityCheckBox;
        CheckBox noOverQuantityCheckBox;
        CheckBox negativeBinLocationCheckBox;
        CheckBox negativeQuantityAllowedCheckBox;
        CheckBox showItemImagesCheckBox;
        CheckBox showLineFreeTextCheckBox;
        CheckBox acreIgnUnitPriceCheckBox;
        CheckBox acrePdnUnitPriceCheckBox;
        CheckBox autoSelectCurrentBinLocationCheckBox;
        EditText loginTimeoutEditText;
        /**
         * Its items are language codes, with the empty string standing for the system language.
         */
        Spinner<String> languageSpinner;
        Spinner<String> dateformatSpinner;
        CheckBox overrideDisplayDensityCheckBox;
        /**
         * Its items are dpi values, shown through the density labels set in onCreate.
         */
        Spinner<Integer> densityDpiSpinner;
        EditText fontScaleEditText;
        TextView mtpnHeaderTextView;
        CheckBox mtpnNotificationsCheckBox;
        TextView cheesePackHeaderTextView;
        TextInputLayout cheesePackMachineLayout;
        EditText cheesePackMachineEditText;
        TextView ppcHeaderTextView;
        /**
         * Shows a loading placeholder until the resource groups arrive, then the groups
         * themselves, with no "none" entry.
         */
        Spinner<ResourceGroup> departmentSpinner;
        TextInputLayout routeStageLayout;
        EditText routeStageEditText;
        CheckBox ppcItemImagesInOverviewCheckBox;
        CheckBox ppcHideTotalTimeCheckBox;
        CheckBox ppcSortByStartDateCheckBox;
    }
}
