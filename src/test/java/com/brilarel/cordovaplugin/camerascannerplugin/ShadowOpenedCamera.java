/*
 * Camera shadow that also stores every camera opened in a static field, which tests read, reset
 * and feed preview frames through.
 */
package com.brilarel.cordovaplugin.camerascannerplugin;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Robolectric's camera, keeping the last one opened so that a test can hand it frames. */
@Implements(Camera.class)
public class ShadowOpenedCamera extends ShadowCamera {
	static Camera lastOpened;

	@Implementation
	protected static Camera open(int cameraId) {
		lastOpened = ShadowCamera.open(cameraId);
		return lastOpened;
	}
}
