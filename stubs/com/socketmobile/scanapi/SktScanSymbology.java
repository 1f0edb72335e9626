// Stand-in for Socket Mobile ScanAPI (served by no registry): a symbology value.
package com.socketmobile.scanapi;

public class SktScanSymbology implements ISktScanSymbology {
	private final int id;
	private final String name;
	private final int status;

	public SktScanSymbology(int id, String name, int status) {
		this.id = id;
		this.name = name;
		this.status = status;
	}

	public int getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getStatus() {
		return status;
	}
}
