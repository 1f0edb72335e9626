// Stand-in for PAX POSLink's PaymentResponse (served by no registry): the fields the plug-in reads.
package com.pax.poslink;

public class PaymentResponse {
	public static class PaymentEmvTag {
		public String Tsi = "";
		public String Aid = "";
		public String AppLabel = "";
		public String AppPreferName = "";
		public String Tvr = "";
		public String Ac = "";
		public String Iad = "";
	}

	public static class CardInfo {
		public String CardBin = "";
		public String NewCardBin = "";
	}

	public static class TORResponseInfo {
		public String MaskedPAN = "";
		public String HostResponseCode = "";
		public String HostResponseMessage = "";
	}

	public String ResultCode = "";
	public String ResultTxt = "";
	public String RefNum = "";
	public String ApprovedAmount = "";
	public String AuthCode = "";
	public String BogusAccountNum = "";
	public String CardType = "";
	public String CvResponse = "";
	public String GatewayTransactionID = "";
	public String HostResponse = "";
	public String HostDetailedMessage = "";
	public String HostCode = "";
	public String RawResponse = "";
	public String Message = "";
	public String AvsResponse = "";
	public String ExtData = "";
	public String SignData = "";
	public String RetrievalReferenceNumber = "";
	public PaymentEmvTag PaymentEmvTag = new PaymentEmvTag();
	public CardInfo CardInfo = new CardInfo();
	public TORResponseInfo TORResponseInfo = new TORResponseInfo();
}
