/*
 * Carries customer ID, device UUID and time as strings; fields start null, so Gson omits any left
 * unset from the JSON it writes.
 */
package com.galvevik.dountapp.service.libs.newcloud;

public class DeviceServiceData{

	String CusID;
	String DeviceUUID;
	String Time;

	public void setCusID(String cusid) {
		this.CusID = cusid;
	}
	
	public String getCusID() {
		return CusID;
	}
	
	public String getDeviceUUID() {
		return DeviceUUID;
	}

	public void setDeviceUUID(String deviceuuid) {
		this.DeviceUUID = deviceuuid;
	}

	public String getTime() {
		return Time;
	}

	public void setTime(String time) {
		this.Time = time;
	}
}
