/*
 * Holds one call-log record as plain strings and exposes it through the ICallLog interface.
 * Duration, time and type are kept as text exactly as set, with no parsing or checks.
 */
package com.cydalin.mobilego.daemon.target.android.struct;

import com.cydalin.mobilego.daemon.target.ICallLog;

public class TCallLog implements ICallLog{

	private String id;
	private String contactid;
	private String name;
	private String number;
	private String type;
	private String duration;
	/**
	 * Previous id, filled only by setId; it stays null until setId has been called at least twice.
	 */
	private String oldid;
	private String time;
	private String geocodedLocation;
	private String normalizedNumber;
	private String countryISO;
	
	public String getDuration() {
		return duration;
	}

	public String getId() {
		return this.id;
	}
	
	@Override
	public String getOldId() {
		return this.oldid;
	}
	
	@Override
	public String getContactId() {
		return contactid;
	}
	
	@Override
	public void setContactId(String id) {
		contactid = id;
	}

	public String getName() {
		return this.name;
	}

	public String getNumber() {
		return this.number;
	}

	public String getTime() {
		return this.time;
	}

	public String getType() {
		return this.type;
	}

	public void setDuration(String v) {
		this.duration = v;
	}

	/**
	 * Shifts the current id into oldid before replacing it, so after setId("5") then setId("9"),
	 * getId() gives "9" and getOldId() gives "5".
	 */
	public void setId(String v) {
		this.oldid = this.id;
		this.id = v;
	}

	public void setName(String v) {
		this.name = v;
	}

	public void setNumber(String v) {
		this.number = v;
	}

	public void setTime(String v) {
		this.time = v;
	}

	public void setType(String v) {
		this.type = v;
	}
	
	public String getGeocodedLocation() {
		return geocodedLocation;
	}

	@Override
	public void setGeocodedLocation(String location) {
		geocodedLocation = location;
	}
	
	public String getNormalizedNumber() {
		return normalizedNumber;
	}
	
	@Override
	public void setNormalizedNumber(String number) {
		normalizedNumber = number;
	}

	public String getCountryISO() {
		return countryISO;
	}
	
	@Override
	public void setCountryISO(String countryISO) {
		this.countryISO = countryISO;
	}
	

}
