/*
 * Posts startup-role settings for one scanner through the ScanApiHelper and device inherited from
 * Helper. enableReconnect posts role 1 and disableReconnect posts role 0. Each callback only logs
 * a verbose message when it runs.
 */
package com.brilarel.cordovaplugin.socketplugin;

import com.socketmobile.scanapi.ISktScanObject;

public class StartupRoleSetter extends Helper
{
	private static final String TAG = StartupRoleSetter.class.getName();

	public StartupRoleSetter( ScanApiHelper _scanApiHelper, DeviceInfo _device ) {
        super(_scanApiHelper, _device);
    }

	public void enableReconnect()
	{
		final ICommandContextCallback cb=new ICommandContextCallback() {

			@Override
			public void run(ISktScanObject scanObject) {
				LibUtil.logVerbose(TAG, "successfully enabled reconnect");
			}
		};

        scanApiHelper.postSetStartupRole(device, 1, cb);
	}

	public void disableReconnect()
	{
		final ICommandContextCallback cb=new ICommandContextCallback() {
			@Override
			public void run(ISktScanObject scanObject) {
				LibUtil.logVerbose(TAG, "successfully disabled reconnect");
			}
		};

        scanApiHelper.postSetStartupRole(device, 0, cb);
	}
}
