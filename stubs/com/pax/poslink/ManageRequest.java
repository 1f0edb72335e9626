// Stand-in for PAX POSLink's ManageRequest (served by no registry): the INIT request.
package com.pax.poslink;

public class ManageRequest {
	public static final int INIT = 1;

	public int TransType;

	public int ParseTransType(String name) {
		return "INIT".equals(name) ? INIT : 0;
	}
}
