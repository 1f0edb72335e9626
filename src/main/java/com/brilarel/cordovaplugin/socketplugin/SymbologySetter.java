/*
 * Makes sure four barcode symbologies are enabled on a scanner, and sets its Interleaved 2 of 5
 * lengths, through the ScanApiHelper and device from Helper. logAndSetSymbologyTypesEnable posts
 * one get request per symbology, all sharing one callback. When a reply succeeds and reports the
 * symbology as not enabled, that callback posts a set request for the ID the reply carries.
 * Failures in the set steps are only logged, and callers get nothing back because all the work
 * finishes in callbacks.
 */
package com.brilarel.cordovaplugin.socketplugin;

import com.socketmobile.scanapi.ISktScanObject;
import com.socketmobile.scanapi.ISktScanSymbology;

public class SymbologySetter extends Helper
{
	private static final String TAG = SymbologySetter.class.getName();

	public SymbologySetter( ScanApiHelper _scanApiHelper, DeviceInfo _device ) {
        super(_scanApiHelper, _device);
    }

	/**
	 * These IDs are only passed to postGetSymbologyInfo; the enabling step uses the ID read from
	 * each reply instead.
	 */
	private static final int CODE39=0x0B;
	private static final int CODE128=0x0F;
	private static final int ITF = 0x1B;
	private static final int CODE93 = 0x0E;

	public void logAndSetSymbologyTypesEnable()
	{
		// All four requests share this callback, so it reads the symbology ID and name from the
		// reply rather than assuming which request it answers.
		ICommandContextCallback cb=new ICommandContextCallback(){

			@Override
			public void run(ISktScanObject scanObject) {
				if(checkForSuccess(scanObject)) {
					boolean enabled = checkSymbologyStatus(scanObject);
					int symTypeId = scanObject.getProperty().getSymbology().getID();
					final String symName = scanObject.getProperty().getSymbology().getName();
					if(!enabled) {
						// The follow-up callback is empty because enableSymbologyType always runs
						// cb after it logs any failure.
						enableSymbologyType(symTypeId, symName, new ICommandContextCallback() {
							@Override
							public void run(ISktScanObject scanObject){}
						});
					}
				}
			}
		};
		scanApiHelper.postGetSymbologyInfo(device, CODE39, cb);
		scanApiHelper.postGetSymbologyInfo(device, CODE128, cb);
		scanApiHelper.postGetSymbologyInfo(device, ITF, cb);
		scanApiHelper.postGetSymbologyInfo(device, CODE93, cb);
	}

	/**
	 * Sets the device specific Interleaved 2 of 5 barcode lengths to 10 and 8.
	 * */
	public void setITFBarcodeLength() {
		scanApiHelper.postSetDeviceSpecificI2Of5Lengths(device
                                           , (byte) 10
                                           , (byte) 8
                                           , new ICommandContextCallback() {
					@Override
					public void run(ISktScanObject scanObject) {
					if(!checkForSuccess(scanObject)) {
						LibUtil.logVerbose(TAG, "setITFBarcodeLength failed");
					}
				}
			});
	}

	/**
	 * Returns true only when the status equals kSktScanSymbologyStatusEnable. Any other status
	 * counts as disabled and triggers enabling.
	 */
	private boolean checkSymbologyStatus(ISktScanObject scanObject)
	{
		ISktScanSymbology symbology=scanObject.getProperty().getSymbology();

        return symbology.getStatus() == ISktScanSymbology.kSktScanSymbologyStatusEnable;

    }

	/**
	 * Wraps cb so that a failure is logged with symName first, and cb then runs whether or not the
	 * set succeeded.
	 */
	private void enableSymbologyType( int symTypeId
                                    , final String symName
	                                , final ICommandContextCallback cb ) {
		scanApiHelper.postSetSymbologyInfo(
			device, symTypeId, true, new ICommandContextCallback() {

				@Override
				public void run(ISktScanObject scanObject) {
					if(!checkForSuccess(scanObject)) {
						LibUtil.logVerbose(TAG, symName + " barcode enable failed");
					}
					cb.run(scanObject);
				}
			});
	}
}
