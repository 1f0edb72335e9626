/*
 * Test fixture that sets up a Robolectric Activity and a real CordovaWebViewImpl whose
 * sendPluginResult records results instead of sending them to JavaScript. Tests call exec as the
 * bridge would, then await results; waiting runs the main looper so that plugin work posted there
 * can proceed. answerPermissionRequest completes a permission request that a plugin started.
 */
package com.brilarel.cordovaplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.FrameLayout;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The Android app's part of the Cordova host, as config.xml and CordovaActivity give it: an activity
 * with a content root, the real CordovaWebViewImpl with one plugin entry per feature, and calls made
 * as the JavaScript bridge makes them. Each plugin result is kept per callback id.
 */
public class CordovaHost {
	public final Activity activity;
	public final FrameLayout root;
	public final CordovaInterfaceImpl cordova;
	public final CordovaWebViewImpl webView;
	/**
	 * A concurrent map of copy-on-write lists, because plugins may send results from background
	 * threads while the test reads them.
	 */
	private final Map<String, List<PluginResult>> results = new ConcurrentHashMap<>();
	/**
	 * The counter is shared across services, so calls to A and then B give the ids A1 and B2.
	 */
	private int nextCallbackId = 1;

	public CordovaHost(Class<?>... plugins) {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		root = new FrameLayout(activity);
		activity.setContentView(root);
		cordova = new CordovaInterfaceImpl(activity);
		CordovaPreferences prefs = new CordovaPreferences();
		// Only result delivery is replaced; plugin lookup and exec use the real implementation.
		webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, prefs)) {
			@Override
			public void sendPluginResult(PluginResult result, String callbackId) {
				results.computeIfAbsent(callbackId, id -> new CopyOnWriteArrayList<>()).add(result);
			}
		};
		List<PluginEntry> entries = new ArrayList<>();
		for (Class<?> plugin : plugins) {
			// The service name is the class's simple name, so exec must use it; false leaves the
			// plugin to be created on first use rather than at startup.
			entries.add(new PluginEntry(plugin.getSimpleName(), plugin.getName(), false));
		}
		webView.init(cordova, entries, prefs);
		root.addView(webView.getView());
	}

	/** cordova.exec(success, error, service, action, args): returns the callback id. */
	public String exec(String service, String action, String argsJson) {
		String callbackId = service + (nextCallbackId++);
		webView.getPluginManager().exec(service, action, callbackId, argsJson);
		return callbackId;
	}

	public List<PluginResult> results(String callbackId) {
		// For an unknown id this is a fresh empty list that is not stored, so results that arrive
		// later do not show up in it.
		return results.getOrDefault(callbackId, new ArrayList<>());
	}

	/** Waits, running the main looper, until the callback has had count results; returns the last. */
	public PluginResult await(String callbackId, int count) {
		awaitTrue("result " + count + " for " + callbackId, () -> results(callbackId).size() >= count);
		// Results are counted from 1: count 2 returns the second result sent to that callback.
		return results(callbackId).get(count - 1);
	}

	/** Waits, running the main looper, until the condition holds. */
	public void awaitTrue(String what, BooleanSupplier condition) {
		// Polls every 5 ms for up to 10 seconds, running queued main-looper tasks on each turn.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			idle();
			sleep(5);
		}
	}

	public PluginResult await(String callbackId) {
		return await(callbackId, 1);
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user answers the last permission request, as CordovaActivity forwards the answer. */
	public void answerPermissionRequest(boolean grant) throws JSONException {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		int[] answers = new int[request.requestedPermissions.length];
		Arrays.fill(answers, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (grant) {
			// Granted in the shadow application first, so permission checks the plugin makes while
			// handling the answer see the grant.
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		}
		cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, answers);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interruption fails the test instead of being ignored.
			throw new AssertionError(e);
		}
	}
}
