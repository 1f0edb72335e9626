// Stand-in for PAX POSLink's POSLinkAndroid (served by no registry): init connects the app to the
// simulated terminal.
package com.pax.poslink;

import android.content.Context;

public class POSLinkAndroid {
	public static void init(Context context) {
		SimulatedTerminal.get().initialize(context.getApplicationContext());
	}
}
