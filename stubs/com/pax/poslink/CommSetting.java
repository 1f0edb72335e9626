// Stand-in for PAX POSLink's CommSetting (served by no registry): the settings the plug-in passes.
// Only the time-out is used by the simulated terminal; the AIDL type opens no socket.
package com.pax.poslink;

public class CommSetting {
	private String type;
	private String timeOut;
	private String serialPort;
	private String baudRate;
	private String destIP;
	private String destPort;
	private String macAddr;
	private boolean enableProxy;

	public void setType(String type) {
		this.type = type;
	}

	public void setTimeOut(String timeOut) {
		this.timeOut = timeOut;
	}

	public String getTimeOut() {
		return timeOut;
	}

	public void setSerialPort(String serialPort) {
		this.serialPort = serialPort;
	}

	public void setBaudRate(String baudRate) {
		this.baudRate = baudRate;
	}

	public void setDestIP(String destIP) {
		this.destIP = destIP;
	}

	public void setDestPort(String destPort) {
		this.destPort = destPort;
	}

	public void setMacAddr(String macAddr) {
		this.macAddr = macAddr;
	}

	public void setEnableProxy(boolean enableProxy) {
		this.enableProxy = enableProxy;
	}
}
