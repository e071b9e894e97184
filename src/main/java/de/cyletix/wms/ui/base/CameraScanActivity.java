/*
 * Shows the back camera preview, runs a barcode detector over it, marks up to five detected
 * barcodes with tappable overlay boxes and offers the newest in a snackbar. Choosing a barcode
 * returns it as the activity result under BARCODE. The camera starts once the surface exists and
 * camera permission is granted, and is released when the surface is destroyed. Each detected
 * barcode gets a BarcodeTracker whose callbacks post to the main loop, where detectedBarcodeIds
 * assigns trackers to overlay slots. Sizes computed at start map detector boxes onto the enlarged
 * preview view.
 */
package de.cyletix.wms.ui.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.snackbar.Snackbar;

import de.cyletix.wms.R;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CameraScanActivity
extends BaseActivity<BaseActivity.State>
implements SurfaceHolder.Callback
{
	/**
	 * Result-intent key under which the chosen Barcode is returned.
	 */
	public static final String BARCODE = "barcode";

	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private final int REQUEST_CAMERA = genInt();

	private Views views;
	private CameraSource cameraSource;
	private Snackbar snackbar;
	/**
	 * Fixed pool of overlays; position i in detectedBarcodeIds owns overlayViews[i].
	 */
	private View[] overlayViews;
	/**
	 * Holds at most overlayViews.length ids; a null entry marks a free slot.
	 */
	private List<Integer> detectedBarcodeIds;
	/**
	 * previewSize is the camera frame size oriented to the screen, and surfaceSize is the enlarged
	 * view size. Both are set in startCameraSource and read by trackers to scale boxes.
	 */
	private Point surfaceSize, previewSize;

	@Override
	protected void onCreate(IntentDecoder intentDecoder)
	{
		super.onCreate(intentDecoder);
		setContentView(R.layout.activity_camera_scan);
		views = new Views().init(this);
		overlayViews = new View[]{views.overlayView1, views.overlayView2, views.overlayView3, views.overlayView4, views.overlayView5};
		detectedBarcodeIds = new ArrayList<>(overlayViews.length);
		views.torchToggleButton.setOnCheckedChangeListener((button, isChecked) -> toggleTorch(isChecked));
		// Registering this callback ties camera start and release to the surface lifecycle.
		views.videoSurfaceView.getHolder().addCallback(this);
		setAllEditTexts(views.getEditTexts());
	}

	private void toggleTorch(boolean isChecked)
	{
		// Without a running source or a Camera field, the toggle changes nothing.
		Camera camera = getCamera(cameraSource);
		if(camera != null)
		{
			Camera.Parameters params = camera.getParameters();
			params.setFlashMode(isChecked ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(params);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Async.runOnMainLoop(() ->
		{
			if(Util.hasPermission(this, Manifest.permission.CAMERA))
			{
				startCameraSource();
			}
			else
			{
				Util.askPermission(this, Manifest.permission.CAMERA, REQUEST_CAMERA);
			}
		});
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		//Nothing.
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Async.runOnMainLoop(this::stopCameraSource);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode != REQUEST_CAMERA) return;
		// The camera starts only when exactly one result is granted; a denial leaves the screen
		// with no preview.
		if(grantResults.length != 1)  return;
		if(grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
		startCameraSource();
	}

	private void startCameraSource()
	{
		BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(0).build();//<- allow all formats.
		// MultiProcessor creates one BarcodeTracker per detected barcode, so each keeps its own
		// overlay and id.
		barcodeDetector.setProcessor(new MultiProcessor.Builder<Barcode>(barcode -> new BarcodeTracker()).build());
		try
		{
			// start binds the preview to the surface holder; on failure the error is logged and
			// sizes are not computed.
			cameraSource = new CameraSource.Builder(this, barcodeDetector)
				.setFacing(CameraSource.CAMERA_FACING_BACK)
				.setRequestedFps(24.0f)
				.setAutoFocusEnabled(true)
				.build()
				.start(views.videoSurfaceView.getHolder());
		}
		catch(SecurityException | IOException exception)
		{
			Util.error(exception);
			return;
		}

		previewSize = getPreviewSize(this, cameraSource);
		Point surfaceContainer = new Point(views.videoSurfaceView.getMeasuredWidth(), views.videoSurfaceView.getMeasuredHeight());
		// The view is resized so the preview keeps its aspect ratio while covering the whole
		// container.
		surfaceSize = fillSize(previewSize, surfaceContainer);
		ViewGroup.LayoutParams layoutParams = views.videoSurfaceView.getLayoutParams();
		layoutParams.width = surfaceSize.x;
		layoutParams.height = surfaceSize.y;
		views.videoSurfaceView.setLayoutParams(layoutParams);
	}

	private void stopCameraSource()
	{
		if(cameraSource != null) cameraSource.release();
		cameraSource = null;
	}

	private void detectedBarcode(Barcode barcode)
	{
		//Only show the barcode if no snackbar is shown.
		if(snackbar != null && snackbar.isShown()) return;

		// Shown for 9000 ms; its action returns this barcode.
		snackbar = Snackbar.make(views.videoSurfaceView, getString(R.string.scanner_text_barcode_scanned, barcode.displayValue), 9000);
		snackbar.setAction(R.string.scanner_button_use, view -> returnBarcode(barcode));
		snackbar.show();
	}

	private static void updateOverlay(View view, Rect box)
	{
		// The cast requires the overlay to sit in a ConstraintLayout.
		ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
		if(view.getVisibility() != View.VISIBLE)
		{
			//The overlay is being displayed. Directly show the final position.
			layoutParams.leftMargin = box.left;
			layoutParams.topMargin = box.top;
			layoutParams.width = box.width();
			layoutParams.height = box.height();
			view.setVisibility(View.VISIBLE);
		}
		else
		{
			//Tracking. Slide to final position for a smooth effect.
			layoutParams.leftMargin += (box.left - layoutParams.leftMargin) / 2d;
			layoutParams.topMargin += (box.top - layoutParams.topMargin) / 2d;
			layoutParams.width += (box.width() - layoutParams.width) / 8d;
			layoutParams.height += (box.height() - layoutParams.height) / 8d;
		}
		view.setLayoutParams(layoutParams);
	}

	private static void hideOverlay(View view)
	{
		// GONE makes the next updateOverlay jump straight to the box instead of sliding.
		view.setVisibility(View.GONE);
	}

	public void onClickOverlayView(View view)
	{
		// The tag is the Barcode stored by onNewItem for this overlay.
		returnBarcode((Barcode) view.getTag());
	}

	private void returnBarcode(Barcode barcode)
	{
		setResult(RESULT_OK, new IntentEncoder().put(BARCODE, barcode).finish());
		finish();
	}

	private static class Views
	extends ViewsDeclarator
	{
		SurfaceView videoSurfaceView;
		ToggleButton torchToggleButton;
		View overlayView1;
		View overlayView2;
		View overlayView3;
		View overlayView4;
		View overlayView5;
	}

	//### Utility methods. ########################################################################################

	private static Point getPreviewSize(Context context, CameraSource cameraSource)
	{
		// Size in the detector's coordinates, in which barcode bounding boxes are given.
		Size size = cameraSource.getPreviewSize();
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			//Swap width and height when in portrait. Apparently the camera source uses
			//landscape dimensions. For example, in portrait, (320, 240) becomes (240, 320).
			return new Point(size.getHeight(), size.getWidth());
		}
		else
		{
			//Do nothing in landscape.
			return new Point(size.getWidth(), size.getHeight());
		}
	}

	/**
	 @return The preview as large as possible filling the container.
	 */
	private static Point fillSize(Point preview, Point container)
	{
		// The larger scale wins so the preview covers the container, and the excess is cropped.
		// For example, preview (240, 320) in container (480, 800) gives scales 2 and 2.5, so
		// factor 2.5 and result (600, 800).
		double scaleX = container.x * 1d / preview.x;
		double scaleY = container.y * 1d / preview.y;
		double factor = Math.max(scaleX, scaleY);
		return new Point((int) (preview.x * factor), (int) (preview.y * factor));
	}

	private static Rect translateRect(Rect rect, Point scaleCurrent, Point scaleTarget)
	{
		// Scales each axis separately. For example, from (240, 320) to (600, 800) both factors are
		// 2.5, so a left edge of 40 becomes 100.
		double factorX = scaleTarget.x * 1d / scaleCurrent.x;
		double factorY = scaleTarget.y * 1d / scaleCurrent.y;
		return new Rect(
			(int) (rect.left * factorX),
			(int) (rect.top * factorY),
			(int) (rect.right * factorX),
			(int) (rect.bottom * factorY)
		);
	}

	private static Camera getCamera(CameraSource cameraSource)
	{
		if(cameraSource == null) return null;
		//The camera is a private field of the camera source, so look it up via reflection.
		for(Field field : CameraSource.class.getDeclaredFields())
		{
			if(field.getType() == Camera.class)
			{
				// Needed to read the private field; the first accessible field of type Camera is
				// returned.
				field.setAccessible(true);
				try
				{
					return (Camera) field.get(cameraSource);
				}
				catch(IllegalAccessException exception)
				{
					//Try the next field.
				}
			}
		}
		return null;
	}

	//### Classes. ################################################################################################

	private class BarcodeTracker
	extends Tracker<Barcode>
	{
		/**
		 * Overlay slot chosen in onNewItem and reused by onUpdate and onDone.
		 */
		private View overlayView;
		/**
		 * Remembered so onDone can free this tracker's slot.
		 */
		private Integer trackedId;

		@Override
		public void onNewItem(final int id, final Barcode barcode)
		{
			if(barcode == null) return;
			Async.runOnMainLoop(() ->
			{
				int index = detectedBarcodeIds.indexOf(id);
				if(index == -1)
				{
					//Barcode id is new, take a free slot or make space.
					index = detectedBarcodeIds.indexOf(null);
					if(index != -1) detectedBarcodeIds.set(index, id);
					else
					{
						// When every slot is taken, the oldest entry is dropped and the new id
						// appended. For example, with five ids [a,b,c,d,e], a new f gives
						// [b,c,d,e,f] and index 4, the fifth overlay.
						if(detectedBarcodeIds.size() == overlayViews.length) detectedBarcodeIds.remove(0);
						detectedBarcodeIds.add(id);
						index = detectedBarcodeIds.size() - 1;
					}
				}
				trackedId = id;
				overlayView = overlayViews[index];
				overlayView.setTag(barcode);
				// A new barcode is offered in the snackbar unless one is already showing.
				detectedBarcode(barcode);
			});
		}

		@Override
		public void onUpdate(Detector.Detections<Barcode> detections, final Barcode barcode)
		{
			if(barcode == null) return;
			// Computed on the detector's thread from previewSize and surfaceSize; only the view
			// update is posted.
			Rect box = translateRect(barcode.getBoundingBox(), previewSize, surfaceSize);
			Async.runOnMainLoop(() -> updateOverlay(overlayView, box));

		}

		@Override
		public void onDone()
		{
			Async.runOnMainLoop(() ->
			{
				hideOverlay(overlayView);
				int index = detectedBarcodeIds.indexOf(trackedId);
				// The slot is set to null rather than removed, so other trackers' indices keep
				// pointing at their own overlays.
				if(index != -1) detectedBarcodeIds.set(index, null);
			});
		}
	}
}
