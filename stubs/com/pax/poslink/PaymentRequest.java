// Stand-in for PAX POSLink's PaymentRequest (served by no registry): the fields the plug-in sets.
package com.pax.poslink;

public class PaymentRequest {
	public static final int CREDIT = 1;
	public static final int SALE = 1;
	public static final int RETURN = 2;
	public static final int VOID = 16;

	public int TenderType;
	public int TransType;
	public String Amount = "";
	public String ECRRefNum = "";
	public String OrigRefNum = "";
	public String ExtData = "";

	/**
	 * Names other than CREDIT, SALE, RETURN and VOID give 0 in this stub; POSLink itself also
	 * parses more, such as "DEBIT" and "AUTH".
	 */
	public int ParseTenderType(String name) {
		return "CREDIT".equals(name) ? CREDIT : 0;
	}

	public int ParseTransType(String name) {
		switch (name) {
			case "SALE":
				return SALE;
			case "RETURN":
				return RETURN;
			case "VOID":
				return VOID;
			default:
				return 0;
		}
	}
}
