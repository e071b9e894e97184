/*
 * Provides the shared screen for filling in a document header over lines passed in by the caller,
 * and for committing it. onCreate reads the base document, business partner, lines and text lines
 * from the intent and shows or hides fields based on profile, options and login. onFirstCreate
 * builds the document in the activity state and prefills header text from a common base document.
 * A commit copies the widgets into the document, then either creates it and adds attachments
 * afterwards (B1IF client) or uploads attachments first and hands their result to document
 * creation. Success opens the booked-document screen, and returning from it finishes this activity
 * with RESULT_OK.
 */
package de.cyletix.wms.ui.generic;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputLayout;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.io.b1if.B1IFOutputClient;
import de.cyletix.wms.io.util.B1Attachment;
import de.cyletix.wms.models.acre.AcreIgeType;
import de.cyletix.wms.models.acre.AcreIgnType;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Login;
import de.cyletix.wms.models.base.PriceList;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.settings.Company;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.ui.base.AttachmentsActivity;
import de.cyletix.wms.ui.base.SignatureActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.DatePicker;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * D is the document type that subclasses create, B is the type of the base document passed through
 * unchanged, and L is the line type bound to D.
 */
public abstract class EditDocActivity<D extends Document, B extends Document, L extends Line<D>>
        extends BaseActivity<EditDocActivity.State<D>> {

    /**
     * These intent keys are used both for reading the caller's extras and for writing extras to
     * AttachmentsActivity and the booked-document activity.
     */
    public static final String BASE_DOC = "base doc";
    public static final String BUSINESS_PARTNER = "business partner";
    public static final String LINES = "lines";
    public static final String TEXT_LINES = "text lines";
    public static final String ATTACHMENTS = "attachments";

    /**
     * Request codes come from genInt when the instance is created; they are compared by value in
     * onActivityResult.
     */
    private final int REQUEST_ATTACHMENTS = genInt();
    private final int REQUEST_SIGNATURE = genInt();
    private final int REQUEST_SHOW_BOOKED_DOC = genInt();

    /**
     * In this class baseDoc is only read from the intent and forwarded to the booked-document
     * activity.
     */
    protected B baseDoc;
    protected BusinessPartner businessPartner;
    protected List<L> lines;
    /**
     * Text lines go unchanged to createDocument and to the booked-document activity.
     */
    private List<TextLine> textLines;

    protected Views views;

    /**
     * This placeholder (id 0) sits at index 0 of the spinner; fillDocumentFields skips it by
     * identity, so leaving it selected keeps document.priceList untouched.
     */
    private PriceList dummyPriceList;

    @Override
    protected Class<?> getStateClass() {
        return State.class;
    }

    @Override
    protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);
        setContentView(R.layout.activity_generic_edit_doc);
        views = new Views().init(this);
        // Only the document date gets a default (today); due and required dates start empty.
        views.dateEditText.setText(DF.format(new Date()));
        baseDoc = decoder.getModel(BASE_DOC);
        businessPartner = decoder.getModel(BUSINESS_PARTNER);
        lines = decoder.getModelList(LINES);
        // An empty line list returns RESULT_CANCELED to the caller; finish() only schedules the
        // close, so the rest of onCreate still runs.
        if (lines.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
        }
        textLines = decoder.getModelList(TEXT_LINES);
        views.datePickerButton.setOnClickListener(v -> DatePicker.showFor(this, views.dateEditText));
        // Due date, required date, foreign document number and reference start hidden; views is
        // protected, so subclasses can show them again after super.onCreate.
        views.dueDateLayout.setVisibility(View.GONE);
        views.dueDatePickerButton.setOnClickListener(v -> DatePicker.showFor(this, views.dueDateEditText));
        views.requiredDateLayout.setVisibility(View.GONE);
        views.requiredDatePickerButton.setOnClickListener(v -> DatePicker.showFor(this, views.requiredDateEditText));
        views.foreignDocNumInputLayout.setVisibility(View.GONE);
        views.referenceInputLayout.setVisibility(View.GONE);
        if (Profile.prof == Profile.CHEESE) {
            views.commentsInputLayout.setVisibility(View.GONE);
        } else if (Profile.prof == Profile.ACRE) {
            views.acreWhsReceiptNoInputLayout.setVisibility(View.VISIBLE);
        }
        // The price lists load asynchronously, and the progress dialog is dismissed on both the
        // success and the failure path.
        if (supportsPriceList()) {
            dummyPriceList = new PriceList(0, getString(R.string.spinner_placeholder));
            views.priceListTextView.setVisibility(View.VISIBLE);
            views.priceListSpinner.setVisibility(View.VISIBLE);
            views.priceListSpinner.setStringifier(pl -> pl.name);
            showProgressDialog();
            B1IO.in().getPriceLists(pls -> {
                dismissProgressDialog();
                handlePriceLists(pls);
            }, this::dismissProgressDialog);
        }
        // The user field stays visible only for device logins on a non-Service-Layer output
        // client, the same condition fillDocumentFields uses to read it.
        if (B1IO.out().isSl() || !RuntimeStorage.get().getLogin().isDevice()) {
            views.userInputLayout.setVisibility(View.GONE);
        }

        if (Options.opts.allowDraftBookings) {
            views.draftCheckBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the placeholder first and preselects the list whose id equals Options.defaultPriceList,
     * e.g. ids [1,2,3] with default 2 give items [placeholder,1,2,3] with id 2 selected.
     */
    protected void handlePriceLists(List<PriceList> priceLists) {
        var defaultPl = Options.opts.defaultPriceList;
        var selected = Fn.find(priceLists, pl -> pl.id == defaultPl);
        List<PriceList> l = new ArrayList<>(priceLists.size() + 1);
        l.add(dummyPriceList);
        l.addAll(priceLists);
        views.priceListSpinner.setItems(l, selected);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_edit_doc, menu);
        return true;
    }

    @Override
    protected void onFirstCreate(IntentDecoder decoder) {
        super.onFirstCreate(decoder);
        // The document and attachments are kept in state rather than in fields, so they belong to
        // the persisted activity state.
        state.document = createDocument();
        state.document.businessPartner = businessPartner;
        // Additional expenses come from the lines through Line.baseDocExpenses and are appended to
        // the new document.
        state.document.additionalExpenses.addAll(Line.baseDocExpenses(lines));
        List<B1Attachment> receivedAttachments = decoder.getModelList(ATTACHMENTS);
        if (receivedAttachments != null) {
            state.attachments.addAll(receivedAttachments);
        }

        // Header texts are copied only if the first line has a base document and every line with a
        // base line shares it; lines without one are ignored, e.g. bases X, none, X prefill from
        // X, while X, none, Y prefill nothing.
        Line firstLine = lines.get(0);
        var baseDocument = firstLine.baseLine == null ? null : firstLine.baseLine.document;
        if (baseDocument != null &&
                Fn.all(lines,
                        l -> l.baseLine == null || baseDocument.equals(l.baseLine.document))) {
            views.foreignDocNumEditText.setText(baseDocument.foreignDocNum);
            views.referenceEditText.setText(baseDocument.reference);
            views.commentsEditText.setText(baseDocument.comments);
        }

        // This overrides any prefilled comments with the user id and hides the field, although
        // fillDocumentFields still reads its text.
        if (Options.opts.usernameAsDocComments) {
            views.commentsEditText.setText(RuntimeStorage.get().getLogin().userId);
            views.commentsInputLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        // Only direct children of linearLayout are scanned, including the edit text inside each
        // TextInputLayout, and the list is passed on before super.onResume runs.
        var edits = new ArrayList<EditText>();
        for (int i = 0; i < views.linearLayout.getChildCount(); ++i) {
            var child = views.linearLayout.getChildAt(i);
            if (child instanceof EditText) edits.add((EditText) child);
            else if (child instanceof TextInputLayout)
                edits.add(((TextInputLayout) child).getEditText());
        }
        setAllEditTexts(edits);
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.option_add_attachments) {
            // The current attachment list is sent out, and a RESULT_OK reply replaces it as a
            // whole.
            startActivityForResult(new IntentEncoder(this, AttachmentsActivity.class)
                    .put(ATTACHMENTS, state.attachments)
                    .finish(), REQUEST_ATTACHMENTS);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClickSignatureButton(View v) {
        startActivityForResult(new Intent(this, SignatureActivity.class), REQUEST_SIGNATURE);
    }

    public void onClickDlnPackagesButton(View v) {
        // The generic screen has no package handling, so this click handler throws.
        throw new UnsupportedOperationException("Only for DLN module");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, IntentDecoder data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the booked-document screen ends this activity with RESULT_OK regardless
        // of that screen's result code.
        if (requestCode == REQUEST_SHOW_BOOKED_DOC) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_ATTACHMENTS) {
                List<B1Attachment> receivedAttachments = data.getModelList(ATTACHMENTS);
                if (receivedAttachments != null) {
                    state.attachments.clear();
                    state.attachments.addAll(receivedAttachments);
                }
            } else if (requestCode == REQUEST_SIGNATURE) {
                // Remove old signature
                if (state.signatureAttachment != null) {
                    state.attachments.remove(state.signatureAttachment);
                }
                // The reply's "signature" model replaces the previous signature; when it is null,
                // the old one has already been removed and no signature remains attached.
                state.signatureAttachment = data.getModel("signature");
                if (state.signatureAttachment != null) {
                    state.attachments.add(state.signatureAttachment);
                }
            }
        }
    }

    protected abstract D createDocument();

    public void onClickCommitButton(View v) {
        hideKeyboard();
        commit();
    }

    protected void commit() {
        // The draft flag is taken from the checkbox before either path runs; the output client
        // type decides between the B1IF and Service Layer sequences.
        state.document.draft = views.draftCheckBox.isChecked();
        if (B1IO.out() instanceof B1IFOutputClient) {
            commitViaB1IF();
        } else {
            commitViaSL();
        }
    }

    private void commitViaB1IF() {
        // After a successful creation, a later commit only resends attachments, so a failed
        // attachment upload never creates the document twice.
        if (state.documentCreated) {
            sendAttachments();
            return;
        }
        if (!fillDocumentFields(state.document)) return;
        startCommitProgressDisplay();
        // Attachments are passed as null here because this path adds them to the already created
        // document in sendAttachments.
        B1IO.out().createDocument(state.document, lines, textLines, null, () -> {
            endCommitProgressDisplay(null);
            state.documentCreated = true;
            sendAttachments();
        }, this::endCommitProgressDisplay);
    }

    private void commitViaSL() {
        // This path keeps no created flag, so a failure anywhere makes a new commit repeat both
        // attachment upload and document creation.
        if (!fillDocumentFields(state.document)) return;
        startCommitProgressDisplay();
        if (state.attachments.isEmpty()) {
            B1IO.out().createDocument(state.document, lines, textLines, null,
                    () -> handleSuccess(false), this::endCommitProgressDisplay);
        } else {
            // Attachments are uploaded first and their result, aes, is handed to createDocument; a
            // failure at either step re-enables the commit button.
            B1IO.out().createAttachments(state.attachments, aes ->
                    B1IO.out().createDocument(state.document, lines, textLines, aes,
                    () -> handleSuccess(false), this::endCommitProgressDisplay),
                    this::endCommitProgressDisplay);
        }
    }

    /**
     * Copies the widgets into the document and returns true here; callers abort the commit before
     * any request when it returns false.
     */
    protected boolean fillDocumentFields(D document) {
        document.date = DF.parse(views.dateEditText);
        document.dueDate = DF.parse(views.dueDateEditText);
        document.requiredDate = DF.parse(views.requiredDateEditText);

        document.foreignDocNum = views.foreignDocNumEditText.getText().toString();
        document.reference = views.referenceEditText.getText().toString();
        document.comments = views.commentsEditText.getText().toString();

        if (Profile.prof == Profile.ACRE) {
            document.acreBopRequestNumber = views.acreBopRequestEditText.getText().toString();
            document.acreTruckPlateNumber = views.acreTruckPlateEditText.getText().toString();
            document.acreWhsReceiptNo = views.acreWhsReceiptNoEditText.getText().toString();
            document.acreDeliveryNo = views.acreDeliveryNoEditText.getText().toString();
        }

        if (supportsPriceList()) {
            var pl = views.priceListSpinner.getSelectedItem();
            // A null selection or the placeholder leaves priceList as it was.
            if (pl != null && pl != dummyPriceList) document.priceList = pl.id;
        }

        Login login = RuntimeStorage.get().getLogin();
        Company currentCompany = Settings.get().currentCompany;
        // Device logins take the user from the typed field when not using the Service Layer;
        // otherwise the login's own user id is used.
        if (login.isDevice() && !B1IO.out().isSl()) document.user = views.userEditText.getText().toString();
        else document.user = login.userId;
        // employeeId is set only when the login belongs to the current company; otherwise it keeps
        // its previous value.
        if (login.isEmployeeOf(currentCompany)) document.employeeId = login.sapEmpId;

        document.printLabel = views.printCheckBox.isChecked();
        document.printSingleLabel = views.printSingleLabelCheckBox.isChecked();
        return true;
    }

    /**
     * With no attachments this succeeds at once; on failure the user can retry this method or
     * decline, which goes to success with force so the done alert is skipped.
     */
    private void sendAttachments() {
        if (state.attachments.isEmpty()) {
            handleSuccess(false);
            return;
        }
        startCommitProgressDisplay();
        B1IO.out().addAttachments(state.document, state.attachments, () -> handleSuccess(false), e ->
                reportException(e, () -> Alert.promptYesNo(this,
                        R.string.edit_doc_dialog_retry_attachments,
                        this::sendAttachments, () -> handleSuccess(true))));
    }

    protected abstract Class<?> getBookedDocActivityClass();

    /**
     * With force true the booked-document screen opens right away; otherwise it opens after the
     * transfer-done alert is dismissed.
     */
    protected void handleSuccess(boolean force) {
        if (force) startBookedDocActivity();
        else Alert.show(this, R.string.alert_transfer_done, this::startBookedDocActivity);
    }

    private void startBookedDocActivity() {
        // The booked-document screen receives the committed document along with the same base
        // document, lines and text lines this screen got.
        startActivityForResult(new IntentEncoder(this, getBookedDocActivityClass())
                        .put("document", state.document)
                        .put(BASE_DOC, baseDoc)
                        .put(LINES, lines)
                        .put(TEXT_LINES, textLines)
                        .finish(),
                REQUEST_SHOW_BOOKED_DOC);
    }

    /**
     * The transaction flag and the disabled button together block a second commit while a request
     * is running.
     */
    private void startCommitProgressDisplay() {
        setTransactionInProgress(true);
        views.commitButton.setEnabled(false);
        views.commitProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * This also serves as the failure callback, so it restores the button and progress bar and
     * reports the exception it receives.
     */
    private void endCommitProgressDisplay(Exception e) {
        setTransactionInProgress(false);
        views.commitButton.setEnabled(true);
        views.commitProgressBar.setVisibility(View.GONE);
        reportException(e);
    }

    @Override
    public void handleRawTextBarcode(String code) {
        // A scanned code goes into the focused edit text, or into the reference field when nothing
        // has focus (even while that field is hidden); focus on any other widget ignores the scan.
        var f = getCurrentFocus();
        if (f == null) f = views.referenceEditText;
        if (!(f instanceof EditText)) return;
        ((EditText) f).setText(code);
    }

    /**
     * Returns false by default; subclasses return true to show the price list spinner and send the
     * selected list with the document.
     */
    protected boolean supportsPriceList() {
        return false;
    }

    /**
     * Holds the widgets of activity_generic_edit_doc, filled by init(this) in onCreate; the fields
     * below are grouped by profile or module.
     */
    public static class Views extends ViewsDeclarator {
        public EditText dateEditText;
        public ImageButton datePickerButton;
        public TextInputLayout timeInputLayout;
        public EditText timeEditText;
        public ConstraintLayout dueDateLayout;
        public TextInputLayout dueDateInputLayout;
        public EditText dueDateEditText;
        public ImageButton dueDatePickerButton;
        public TextInputLayout foreignDocNumInputLayout;
        public EditText foreignDocNumEditText;
        public ConstraintLayout requiredDateLayout;
        public TextInputLayout requiredDateInputLayout;
        public EditText requiredDateEditText;
        public ImageButton requiredDatePickerButton;
        public TextInputLayout referenceInputLayout;
        public EditText referenceEditText;
        public EditText userEditText;
        public TextInputLayout userInputLayout;
        public CheckBox printCheckBox;
        public CheckBox printSingleLabelCheckBox;
        public CheckBox draftCheckBox;
        public CheckBox closeBaseDocCheckBox;
        public TextInputLayout commentsInputLayout;
        public EditText commentsEditText;
        public LinearLayout linearLayout;
        public Button commitButton;
        public Button signatureButton;
        public ProgressBar commitProgressBar;

        // Cheese
        public TextInputLayout poolWeightInputLayout;
        public EditText poolWeightEditText;
        public TextInputLayout cheeseTempInputLayout;
        public EditText cheeseTempEditText;

        // Dln
        public Button dlnPackagesButton;

        // Acre
        public TextInputLayout acreBopRequestInputLayout;
        public EditText acreBopRequestEditText;
        public TextInputLayout acreTruckPlateInputLayout;
        public EditText acreTruckPlateEditText;
        public TextInputLayout acreWhsReceiptNoInputLayout;
        public EditText acreWhsReceiptNoEditText;
        public Spinner<AcreIgeType> acreIgeTypeSpinner;
        public TextView acreIgeTypeTextView;
        public Spinner<AcreIgnType> acreIgnTypeSpinner;
        public TextView acreIgnTypeTextView;
        public TextInputLayout acreDeliveryNoInputLayout;
        public EditText acreDeliveryNoEditText;

        public Spinner<PriceList> priceListSpinner;
        public TextView priceListTextView;

        protected Views() {
        }
    }

    /**
     * Holds the data kept across activity recreation; signatureAttachment, when set, is also an
     * entry of attachments, and documentCreated is set only on the B1IF path.
     */
    public static class State<D extends Document> extends BaseActivity.State {

        public D document;

        private final List<B1Attachment> attachments = new ArrayList<>();
        private B1Attachment signatureAttachment;

        private boolean documentCreated;
    }
}
