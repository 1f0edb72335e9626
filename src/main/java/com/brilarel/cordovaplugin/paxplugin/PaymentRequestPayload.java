/*
 * Immutable holder for the fields read from a JavaScript payment request, passed from
 * SmrtPaxService to PaymentRequestProcessor. Here transactionType is still the JavaScript name,
 * and the constructor takes origTransRef fifth.
 */
package com.brilarel.cordovaplugin.paxplugin;

class PaymentRequestPayload {
	public final String ref;
	public final String originalTransactionRef;
	public final String amount;
	public final String custid;
	public final String transactionType;
	public final String smrtTransactionType;
	
	public PaymentRequestPayload(String ref, String amount, String custid, String transactionType, String origTransRef, String smrtTransactionType) {
		this.ref = ref;
		this.originalTransactionRef = origTransRef;
		this.amount = amount;
		this.custid = custid;
		this.transactionType = transactionType;
		this.smrtTransactionType = smrtTransactionType;
	}
}
