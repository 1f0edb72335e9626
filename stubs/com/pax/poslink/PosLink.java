// Stand-in for PAX POSLink's PosLink (served by no registry): hands each request to the app's one
// simulated terminal, which fills the response fields.
package com.pax.poslink;

import android.content.Context;

public class PosLink {
	public PaymentRequest PaymentRequest;
	public PaymentResponse PaymentResponse;
	public ManageRequest ManageRequest;
	public ManageResponse ManageResponse;

	private CommSetting commSetting = new CommSetting();

	public PosLink(Context context) {
	}

	public void SetCommSetting(CommSetting setting) {
		this.commSetting = setting;
	}

	public ProcessTransResult ProcessTrans() {
		return SimulatedTerminal.get().process(this, commSetting);
	}

	public void CancelTrans() {
		SimulatedTerminal.get().cancel();
	}
}
