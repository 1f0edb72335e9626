// Stand-in for Socket Mobile ScanAPI (served by no registry): a property value to get or set.
package com.socketmobile.scanapi;

public class SktScanProperty implements ISktScanProperty {
	private final int id;
	private final ISktScanSymbology symbology;
	private final int[] values;

	public SktScanProperty(int id, ISktScanSymbology symbology, int... values) {
		this.id = id;
		this.symbology = symbology;
		this.values = values;
	}

	public int getID() {
		return id;
	}

	public ISktScanSymbology getSymbology() {
		return symbology;
	}

	public int[] getValues() {
		return values;
	}
}
