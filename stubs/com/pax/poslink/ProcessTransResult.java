// Stand-in for PAX POSLink's ProcessTransResult (served by no registry): the transport result.
package com.pax.poslink;

public class ProcessTransResult {
	public enum ProcessTransResultCode { OK, TimeOut, ERROR }

	public final ProcessTransResultCode Code;
	public final String Msg;

	ProcessTransResult(ProcessTransResultCode code, String msg) {
		this.Code = code;
		this.Msg = msg;
	}
}
