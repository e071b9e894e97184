/*
 * Lists file attachments and lets the user add photos from the camera or a picked image, and
 * remove newly added ones. The intent chooses one of two modes. With an object that has
 * attachments, it loads that object's existing attachments through B1IO, shows them first, and
 * uploads only the items added after them when done. Otherwise it starts from an optional
 * attachment list in the intent and returns the edited list as the activity result. Existing
 * attachments always hold the lowest positions, and several methods compare positions with
 * state.existingAttachments.size() to tell existing items from new ones.
 */
package de.cyletix.wms.ui.base;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.io.util.B1Attachment;
import de.cyletix.wms.models.base.AttachmentsMetadata;
import de.cyletix.wms.models.base.FileAttachment;
import de.cyletix.wms.models.base.HasAttachments;
import de.cyletix.wms.models.base.ImageAttachment;
import de.cyletix.wms.storage.CacheStorage;
import de.cyletix.wms.storage.Storage;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.App;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AttachmentsActivity
        extends ListActivity<AttachmentsActivity.State, B1Attachment, AttachmentsActivity.LineViews> {

  /**
   * Intent keys: the attachment list passed in and returned, an optional suffix for generated
   * image names, and the object whose attachments are loaded and extended.
   */
  public static final String ATTACHMENTS = "attachments";
  public static final String IMAGE_NAME_SUFFIX = "image name suffix";
  public static final String OBJECT_WITH_ATTACHMENTS = "object with attachments";
  private static final int PERMISSION_REQ_CAMERA = 0;
  private final int REQUEST_TAKE_PHOTO = genInt();
  private final int REQUEST_PICK_FILE = genInt();

  /**
   * Per-screen state: the file the camera app writes into, and the attachments loaded from the
   * object, whose count marks where new items begin.
   */
  static class State extends ListActivity.State<B1Attachment> {
    File tempPhotoFile;
    List<B1Attachment> existingAttachments = new ArrayList<>();
  }

  @NonNull
  @Override
  protected Class<?> getStateClass() {
    return State.class;
  }

  @Override
  protected void onCreate(IntentDecoder intent) {
    super.onCreate(intent);
    setAllEditTexts();
    views.filterLayout.setVisibility(View.GONE);
    views.bottomButton.setVisibility(View.VISIBLE);
    views.bottomButton.setText(R.string.done);
    // Read on every create, not only the first, so both fields are set again after the activity is
    // recreated.
    imageNameSuffix = intent.getString(IMAGE_NAME_SUFFIX);
    objectWithAttachments = intent.getModel(OBJECT_WITH_ATTACHMENTS);
  }

  @Override
  protected void onFirstCreate(final IntentDecoder intent) {
    // Relies on objectWithAttachments already being set by onCreate. It asks for camera permission
    // if missing, then loads existing attachments in object mode or adds the passed list
    // otherwise. If both are given, the passed list is ignored.
    super.onFirstCreate(intent);
    if(!Util.hasPermission(this, Manifest.permission.CAMERA)) {
      Util.askPermission(this, Manifest.permission.CAMERA, PERMISSION_REQ_CAMERA);
    }
    List<B1Attachment> attachments = intent.getModelList(ATTACHMENTS);
    if(objectWithAttachments != null) {
      fetchExistingAttachments(objectWithAttachments);
    }
    else if(attachments != null) {
      addItems(attachments);
    }
  }

  private void fetchExistingAttachments(HasAttachments hasAttachments) {
    // Fetches metadata and files in the background. Each file becomes an ImageAttachment when its
    // extension is an image type, otherwise a FileAttachment. The list is stored in state before
    // addItems runs on success, so positions below its size belong to existing attachments. On
    // failure, only the progress dialog is closed.
    showProgressDialog();
    Async.run(() -> {
      List<AttachmentsMetadata> metas = B1IO.in().getAttachments(hasAttachments);
      state.existingAttachments = Fn.map(metas, meta -> {
        File file = B1IO.in().getAttachmentOnDisk(meta);
        if(isImage(file)) {
          return new ImageAttachment(file, file.getName());
        }
        else {
          return new FileAttachment(file);
        }
      });
    }, () -> {
      dismissProgressDialog();
      addItems(state.existingAttachments);
    }, this::dismissProgressDialog);
  }

  private boolean isImage(File file) {
    // The extension is matched exactly against jpg, jpeg, png, gif, bmp and webp. Anything else,
    // including pdf, counts as non-image.
    switch (Util.fileNameExtension(file)) {
      case "jpg":
      case "jpeg":
      case "png":
      case "gif":
      case "bmp":
      case "webp":
        return true;
    }
    return false;
  }

  private String imageNameSuffix;
  private HasAttachments objectWithAttachments;

  @Override
  protected int headerLayout() {
    return R.layout.header_attachments;
  }

  @SuppressWarnings("SwitchStatementWithTooFewBranches")
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String permissions[], @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case PERMISSION_REQ_CAMERA:
        // Denying camera permission closes the screen. The length check ignores results with zero
        // or several entries.
        if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
          finish();
        }
        break;
      default:
    }
  }

  @Override
  protected int listItemLayout() {
    return R.layout.list_item_attachment;
  }

  @Override
  protected LineViews makeListItemViews() {
    return new LineViews();
  }

  @Override
  protected void prepareView(ListItemView<AttachmentsActivity.LineViews, B1Attachment> listItemView) {

    final int position = listItemView.position;
    LineViews views = listItemView.views;
    final B1Attachment attachment = listItemView.item;

    // In object mode, new attachments get a blue background. In list mode, no item is highlighted.
    if(objectWithAttachments != null && listItemView.position >= state.existingAttachments.size()) {
      listItemView.setBackgroundColor(getResources().getColor(R.color.blue));
    }

    // The placeholder icon and minimum size are set first, so a reused row does not keep the
    // previous item's picture while the thumbnail loads or when no thumbnail is supported.
    views.thumbnailImageView.setImageResource(android.R.drawable.ic_menu_camera);
    views.thumbnailImageView.setMinimumWidth(100);
    views.thumbnailImageView.setMinimumHeight(100);

    if(attachment.supportsThumbnail()) {
      attachment.getThumbnail(bitmap -> {
        // the view may have been recycled for another item meanwhile
        if(listItemView.position == position) views.thumbnailImageView.setImageBitmap(bitmap);
      });
    }

    views.imageNameTextView.setText(attachment.getName());
  }

  public static class LineViews extends ViewsDeclarator {
    ImageView thumbnailImageView;
    TextView imageNameTextView;
  }

  public void onClickTakePhotoButton(View btn) {
    dispatchTakePictureIntent();
  }

  public void onClickPickPhotoButton(View btn) {
    dispatchPickPictureIntent();
  }

  private void dispatchTakePictureIntent() {
    // The camera app writes the full picture to this temp file through a shared URI. State keeps
    // the file so that addCameraPhoto can add it when the result arrives.
    state.tempPhotoFile = CacheStorage.get().tempPhotoFile();
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, App.app.sharedFileUri(state.tempPhotoFile));
    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
  }

  private void dispatchPickPictureIntent() {
    Intent pickPhotoIntent = new Intent();
    pickPhotoIntent.setType("image/*");
    pickPhotoIntent.setAction(Intent.ACTION_GET_CONTENT);
    startActivityForResult(pickPhotoIntent, REQUEST_PICK_FILE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, IntentDecoder intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // A cancelled or failed picker adds nothing. Otherwise, unsaved data is flagged and a name is
    // generated before branching on the request code.
    if(resultCode != RESULT_OK) return;
    state.hasUnsavedData = true;
    String imageName = createImageName();
    if(requestCode == REQUEST_TAKE_PHOTO) {
      addCameraPhoto(imageName);
    }
    else if(requestCode == REQUEST_PICK_FILE) {
      // The picked content URI comes from the result intent's data and is copied into a local
      // file.
      Uri uri = intent.intent.getData();
      addPhotoFromGallery(uri, imageName);
    }
  }

  private void addCameraPhoto(String imageName) {
    // Only valid after dispatchTakePictureIntent has set the file.
    if(state.tempPhotoFile == null) throw new IllegalStateException("currentPhotoPath cannot be null.");
    addItem(new ImageAttachment(state.tempPhotoFile, imageName));
  }

  private void addPhotoFromGallery(Uri uri, String imageName) {
    File tmpFile;
    try {
      // A failed copy is reported and nothing is added.
      tmpFile = makeNewImageFile(uri);
    }
    catch(IOException e) {
      reportException(e);
      return;
    }
    addItem(new ImageAttachment(tmpFile, imageName));
  }

  @Override
  protected void onItemClick(
          int lineIndex,
          View lineContainer,
          final int position,
          B1Attachment attachment) {

    // In object mode, existing attachments open for viewing and cannot be removed. Any other item
    // asks for confirmation; it then leaves the list, its file is deleted, and unsaved data is
    // flagged.
    if(objectWithAttachments != null && lineIndex < state.existingAttachments.size()) {
      openFile(attachment.getFile());
    }
    else {
      Alert.prompt(this, R.string.add_attachments_prompt_msg_delete, () -> {
        removeItem(position);
        Storage.delete(attachment.getFile());
        state.hasUnsavedData = true;
      });
    }
  }

  private void openFile(File file) {
    // PDFs open in an external viewer with read access granted on the shared URI, and an alert
    // appears if no viewer is installed. Any other file opens in WebViewActivity through its file
    // URI.
    if(Util.fileNameExtension(file).equals("pdf")) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.setDataAndType(App.app.sharedFileUri(file), "application/pdf");
      try {
        startActivity(intent);
      }
      catch (ActivityNotFoundException e) {
        Alert.show(this, "Please install a PDF viewer");
      }
    }
    else {
      Intent intent = new IntentEncoder(this, WebViewActivity.class)
              .put("url", file.toURI().toString())
              .finish();
      startActivity(intent);
    }
  }

  @Override
  protected void finishWithItems(List<B1Attachment> attachments) {
    if(objectWithAttachments != null) {
      // Uploads only the items after the existing ones. With 3 existing and 5 listed, the sublist
      // holds positions 3 and 4. With no new items, the screen closes without an upload.
      if(attachments.size() > state.existingAttachments.size()) {
        List<B1Attachment> newAttachments = attachments.subList(state.existingAttachments.size(), attachments.size());
        sendNewAttachments(newAttachments);
      }
      else finish();
    }
    else {
      // In list mode, the whole edited list is returned under ATTACHMENTS with RESULT_OK.
      Intent resultIntent = new IntentEncoder()
              .put(ATTACHMENTS, attachments)
              .finish();
      setResult(RESULT_OK, resultIntent);
      finish();
    }
  }

  private void sendNewAttachments(List<B1Attachment> newAttachments) {
    // On success, an alert confirms the transfer and finish is passed as its callback. On failure,
    // only the progress dialog is closed, so the list stays open.
    showProgressDialog();
    B1IO.out().addAttachments(
            objectWithAttachments,
            newAttachments,
            () -> {
              dismissProgressDialog();
              Alert.show(this, R.string.alert_transfer_done, this::finish);
            },
            this::dismissProgressDialog);
  }

  private File makeNewImageFile(Uri uri) throws IOException {
    // Copies the picked content into a fresh temp file through an AssetFileDescriptor.
    // try-with-resources closes the descriptor and both streams even when the copy fails. A null
    // URI or descriptor raises an IOException.
    File f = CacheStorage.get().tempPhotoFile();
    if(uri == null) throw new IOException("Image Uri is null.");

    try(AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(uri, "r")) {

      if(fd == null) throw new IOException("Image AssetFileDescriptor is null.");

      try(InputStream fis = fd.createInputStream();
          OutputStream fos = new FileOutputStream(f)) {
        Util.transferStream(fis, fos);
      }
    }
    return f;
  }

  private String createImageName() {
    // Builds the date and time to the second, then adds "-" plus the suffix when one was passed,
    // and ends with ".jpg". Without a suffix there is no extra hyphen, and two results within the
    // same second get the same name.
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.US);
    String suffix = imageNameSuffix == null ? "" : "-" + imageNameSuffix;
    return dateFormat.format(new Date()) + suffix + ".jpg";
  }

  @Override
  protected boolean saveAndRestoreListItems() {
    return true;
  }
}
