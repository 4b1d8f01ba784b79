/*
 * Holds a device's profile as plain string fields with getters and setters. Gson maps each field
 * name directly to a JSON key, so renaming a field (CusID, Serial_no, BLEID) changes the key it
 * reads and writes. Every field starts as an empty string rather than null.
 */
package com.galvevik.dountapp.service.libs.newcloud;

public class DeviceProfileData {

	/**
	 * Because of the empty defaults, Gson's toJson emits every key even when unset, since it skips
	 * only null fields. A record parsed with fromJson through the implicit no-arg constructor
	 * keeps empty strings for keys the JSON lacks.
	 */
	String CusID = "";
	String DeviceUUID = "";
	String Serial_no = "";
	String Brand = "";
	String ModelName = "";
	String DeviceName = "";
	String ActivationDate = "";
	String Country = "";
	String Time = "";
	String MAC = "";
	String IMEI = "";
	String BLEID = "";
	String Purchase = "";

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

	public String getSerial_no() {
		return Serial_no;
	}

	public void setSerial_no(String serialno) {
		this.Serial_no = serialno;
	}

	public String getBrand() {
		return Brand;
	}

	public void setBrand(String brand) {
		this.Brand = brand;
	}

	public String getModelName() {
		return ModelName;
	}

	public void setModelName(String modelname) {
		this.ModelName = modelname;
	}

	public String getDeviceName() {
		return DeviceName;
	}

	public void setDeviceName(String devicename) {
		this.DeviceName = devicename;
	}

	public String getActivationDate() {
		return ActivationDate;
	}

	public void setActivationDate(String activationdate) {
		this.ActivationDate = activationdate;
	}

	public String getCountry() {
		return Country;
	}

	public void setCountry(String country) {
		this.Country = country;
	}

	public String getTime() {
		return Time ;
	}

	public void setTime(String time) {
		this.Time = time;
	}

	public String getMAC() {
		return MAC ;
	}

	public void setMAC(String mac) {
		this.MAC = mac;
	}

	public String getIMEI() {
		return IMEI ;
	}

	public void setIMEI(String imei) {
		this.IMEI = imei;
	}

	public String getBLEID() {
		return BLEID ;
	}

	public void setBLEID(String bleid) {
		this.BLEID = bleid;
	}

	public String getPurchase() {
		return Purchase ;
	}

	public void setPurchase(String purchase) {
		this.Purchase = purchase;
	}
}
