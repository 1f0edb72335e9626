// Stand-in for PAX POSLink's ManageResponse (served by no registry): the terminal's INIT answer.
package com.pax.poslink;

public class ManageResponse {
	public String ResultCode = "";
	public String ResultTxt = "";
	public String SN = "";
	public String OSVersion = "";
	public String MacAddress = "";
	public String LinesPerScreen = "";
	public String CharsPerLine = "";
}
