// Stand-in for Socket Mobile ScanAPI (served by no registry): a scan object that is its own message.
package com.socketmobile.scanapi;

class SktScanObject implements ISktScanObject, ISktScanMsg {
	private final int id;
	private final long result;
	private final String deviceName;
	private final char[] decodedData;
	private final ISktScanProperty property;

	SktScanObject(int id, long result, String deviceName, char[] decodedData, ISktScanProperty property) {
		this.id = id;
		this.result = result;
		this.deviceName = deviceName;
		this.decodedData = decodedData;
		this.property = property;
	}

	public ISktScanMsg getMessage() {
		return this;
	}

	public ISktScanProperty getProperty() {
		return property;
	}

	public int getID() {
		return id;
	}

	public long getResult() {
		return result;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public char[] getDecodedData() {
		return decodedData;
	}
}
