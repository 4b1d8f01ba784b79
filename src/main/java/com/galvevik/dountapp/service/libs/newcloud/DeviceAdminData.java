/*
 * Extends the device service record (customer, UUID, time) with a Display string.
 */
package com.galvevik.dountapp.service.libs.newcloud;

public class DeviceAdminData extends DeviceServiceData {

	String Display;

	public void setDisplay(String display) {
		this.Display = display;
	}

	public String getDisplay() {
		return Display;
	}
}
