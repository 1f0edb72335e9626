/*
 * Robolectric tests that drive the camera scanner plugin through a CordovaHost. Every test starts
 * from setup, then uses exec calls, hand-made surface callbacks and web view lifecycle events.
 * They check the plugin's views, the camera shadow and the results sent to the setup callback. The
 * state shared between helpers is the host, that callback id and ShadowOpenedCamera.lastOpened.
 * Preview frames are built as NV21 images that carry a real encoded barcode, so the plugin's
 * decoder gets genuine input.
 */
package com.brilarel.cordovaplugin.camerascannerplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.brilarel.cordovaplugin.CordovaHost;
import com.brilarel.cordovaplugin.camerascannerplugin.google.CameraSourcePreview;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;

/**
 * NATIVE graphics mode makes drawing produce real pixels, which the barcode test reads back from
 * the overlay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOpenedCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScannerPluginTest {
	private static final String SERVICE = "CameraScannerPlugin";

	private CordovaHost host;
	private String callbackId;

	@Before
	public void setUp() {
		// Registers one back-facing camera as id 0, the id showScannerStartsTheBackCamera expects
		// the plugin to open.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// lastOpened is static and outlives a test, so it is cleared here; the tests that assert
		// null depend on this.
		ShadowOpenedCamera.lastOpened = null;
		host = new CordovaHost(CameraScannerPlugin.class);
		// The id is kept because scan results arrive on this setup callback later, each with
		// keepCallback set.
		callbackId = host.exec(SERVICE, "setup", "[]");
	}

	private ViewGroup wrapper() {
		// Taking the last child assumes that setup added the wrapper after everything else in the
		// root.
		return (ViewGroup) host.root.getChildAt(host.root.getChildCount() - 1);
	}

	private CameraSourcePreview preview() {
		return (CameraSourcePreview) wrapper().getChildAt(0);
	}

	/** The system's part: the preview's surface is created, or destroyed when the activity stops. */
	private void surface(boolean created) {
		SurfaceView surface = (SurfaceView) preview().getChildAt(0);
		// The fake holder keeps the callbacks the preview registered; calling them by hand stands
		// in for the system creating or destroying the surface.
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(surface)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			if (created) {
				callback.surfaceCreated(holder);
			} else {
				callback.surfaceDestroyed(holder);
			}
		}
	}

	private ShadowCamera openScanner() {
		// Granting CAMERA first lets showScanner skip the permission request; the camera is open
		// once the surface exists, and its shadow is returned.
		shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		host.exec(SERVICE, "showScanner", "[]");
		surface(true);
		return shadowOf(ShadowOpenedCamera.lastOpened);
	}

	/** An NV21 preview frame of the camera's size showing the barcode in its middle. */
	private static byte[] frame(Camera camera, BarcodeFormat format, String contents) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The requested code size is two thirds of the width by half the height, e.g. a 640x480
		// preview asks for 426x240, leaving margin around it.
		BitMatrix code = new MultiFormatWriter().encode(contents, format, size.width * 2 / 3, size.height / 2);
		// NV21 holds a full-size luma plane followed by a quarter-size interleaved chroma plane,
		// so width*height*3/2 bytes, e.g. 460800 for 640x480.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// 128 in the chroma bytes means no colour; the loop below overwrites only the luma plane.
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// These offsets centre the code, e.g. width 640 with a 426-wide code maps column x
				// to x - 107.
				int codeX = x - (size.width - code.getWidth()) / 2;
				int codeY = y - (size.height - code.getHeight()) / 2;
				boolean dark = codeX >= 0 && codeY >= 0 && codeX < code.getWidth() && codeY < code.getHeight() && code.get(codeX, codeY);
				// Dark modules become luma 0 and everything else 255, for the highest contrast.
				nv21[y * size.width + x] = (byte) (dark ? 0 : 255);
			}
		}
		return nv21;
	}

	@Test
	public void setupAddsAHiddenWrapper() {
		// Views posted by setup attach only when the looper runs, so it is drained before they are
		// inspected.
		host.idle();
		assertTrue(wrapper().getChildAt(0) instanceof CameraSourcePreview);
		assertEquals(View.INVISIBLE, wrapper().getVisibility());
		// setup must not answer its callback yet, because the callback stays open for scans.
		assertTrue(host.results(callbackId).isEmpty());
	}

	@Test
	public void showScannerStartsTheBackCamera() {
		ShadowCamera camera = openScanner();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(camera.isPreviewing());
		assertEquals(View.VISIBLE, wrapper().getVisibility());
	}

	@Test
	public void cameraPermissionAskedThenDeniedOrGranted() throws Exception {
		host.exec(SERVICE, "showScanner", "[]");
		// Without the grant that openScanner makes, showScanner must request CAMERA first.
		assertEquals(Manifest.permission.CAMERA, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
		host.answerPermissionRequest(false);
		assertEquals("Camera permission required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(ShadowOpenedCamera.lastOpened);

		host.exec(SERVICE, "showScanner", "[]");
		host.answerPermissionRequest(true);
		surface(true);
		assertTrue(shadowOf(ShadowOpenedCamera.lastOpened).isPreviewing());
	}

	@Test
	public void barcodeInAFrameReachesJavascript() throws Exception {
		openScanner();
		Camera camera = ShadowOpenedCamera.lastOpened;
		// The QR frame goes first and must yield nothing: the count below expects exactly one
		// result, the CODE_128 one.
		shadowOf(camera).invokePreviewCallback(frame(camera, BarcodeFormat.QR_CODE, "not a retail code"));
		shadowOf(camera).invokePreviewCallback(frame(camera, BarcodeFormat.CODE_128, "SKU-12345"));

		PluginResult result = host.await(callbackId);
		assertTrue(result.getKeepCallback());
		JSONObject scan = new JSONObject(result.getMessage());
		assertEquals("scan", scan.getString("type"));
		assertEquals("SKU-12345", scan.getString("barcode_raw"));
		assertEquals("SKU-12345", scan.getString("barcode_string"));
		assertEquals("code_128", scan.getString("barcode_format"));
		// Waiting and draining again lets any late or duplicate result show up in the count.
		CordovaHost.sleep(100);
		host.idle();
		assertEquals(1, host.results(callbackId).size());

		// The preview's second child is drawn into a bitmap to see whether the detected barcode
		// got a green box.
		View overlay = preview().getChildAt(1);
		Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(drawn));
		int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
		drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
		assertTrue("a box on the overlay", Arrays.stream(pixels).anyMatch(pixel -> pixel == Color.GREEN));
	}

	@Test
	public void tapTogglesTheTorchKeptOverAStop() {
		openScanner();
		preview().performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, ShadowOpenedCamera.lastOpened.getParameters().getFlashMode());

		// Pause, surface loss, resume and a new surface reopen the camera, and the torch setting
		// must carry over to the new camera's parameters.
		host.webView.handlePause(false);
		surface(false);
		host.webView.handleResume(false);
		surface(true);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, ShadowOpenedCamera.lastOpened.getParameters().getFlashMode());
		preview().performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, ShadowOpenedCamera.lastOpened.getParameters().getFlashMode());
	}

	@Test
	public void hidePauseResumeAndDestroy() {
		ShadowCamera first = openScanner();
		// Pausing releases the camera, and resuming while shown opens a new one, hence the
		// assertNotEquals on the two shadows.
		host.webView.handlePause(false);
		assertTrue(first.isReleased());
		host.webView.handleResume(false);
		ShadowCamera resumed = shadowOf(ShadowOpenedCamera.lastOpened);
		assertNotEquals(first, resumed);
		assertTrue(resumed.isPreviewing());

		// Hiding releases the camera as well as making the wrapper invisible.
		host.exec(SERVICE, "hideScanner", "[]");
		assertEquals(View.INVISIBLE, wrapper().getVisibility());
		assertTrue(resumed.isReleased());

		host.exec(SERVICE, "showScanner", "[]");
		ShadowCamera shown = shadowOf(ShadowOpenedCamera.lastOpened);
		// Destroying the web view must release whichever camera is open.
		host.webView.handleDestroy();
		assertTrue(shown.isReleased());
	}

	@Test
	public void hiddenWhilePausedStaysHidden() {
		openScanner();
		host.webView.handlePause(false);
		host.exec(SERVICE, "hideScanner", "[]");
		// Clearing lastOpened lets the null check prove that resume opened no camera at all.
		ShadowOpenedCamera.lastOpened = null;
		host.webView.handleResume(false);
		assertEquals(View.INVISIBLE, wrapper().getVisibility());
		assertNull(ShadowOpenedCamera.lastOpened);
	}
}
