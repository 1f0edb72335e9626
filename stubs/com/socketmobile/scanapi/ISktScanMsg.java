// Stand-in for Socket Mobile ScanAPI's ISktScanMsg (served by no registry): what a scan object
// reports: an event with its scanner, or the result of a property request.
package com.socketmobile.scanapi;

public interface ISktScanMsg {
	int kSktScanMsgIdDeviceArrival = 1;
	int kSktScanMsgIdDeviceRemoval = 2;
	int kSktScanMsgIdDecodedData = 3;
	int kSktScanMsgIdPropertyComplete = 4;

	int getID();

	long getResult();

	String getDeviceName();

	char[] getDecodedData();
}
