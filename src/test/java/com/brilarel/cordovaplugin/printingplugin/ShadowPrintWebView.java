/*
 * WebView shadow that keeps the picture listener the plugin installs, so a test can fire a render
 * by hand, and records the data of each posted web message in order. The list is copy-on-write, so
 * a test can read it while another thread adds to it.
 */
package com.brilarel.cordovaplugin.printingplugin;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The renderer's side of a WebView: keeps the picture listener and the messages posted to the page. */
@Implements(WebView.class)
public class ShadowPrintWebView extends ShadowWebView {
	WebView.PictureListener pictureListener;
	final List<String> postedMessages = new CopyOnWriteArrayList<>();

	@Implementation
	protected void setPictureListener(WebView.PictureListener listener) {
		pictureListener = listener;
	}

	@Implementation
	protected void postWebMessage(WebMessage message, Uri targetOrigin) {
		postedMessages.add(message.getData());
	}
}
