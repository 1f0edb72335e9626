// Stand-in for Socket Mobile ScanAPI's ISktScanObject (served by no registry): a message and, for
// a property request, the property.
package com.socketmobile.scanapi;

public interface ISktScanObject {
	ISktScanMsg getMessage();

	ISktScanProperty getProperty();
}
