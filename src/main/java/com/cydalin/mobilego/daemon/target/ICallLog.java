/*
 * Describes a call log entry as a target, with paired accessors whose values are all strings,
 * including the time, duration, type and contact id.
 */
package com.cydalin.mobilego.daemon.target;

/**
 * ICallLog is extends the ITarget interface.
 * it is define the field of ICallLog
 */
public interface ICallLog extends ITarget {

    /**
     * Read-only: no setter is declared for the old id, while the current id can be changed through
     * setId.
     */
    public String getOldId();

    public String getId();

    public void setId(String id);

    public String getName();

    public void setName(String name);

    public String getNumber();

    public void setNumber(String number);

    /**
     * Kept beside the raw number, with its own setter.
     */
    public String getNormalizedNumber();

    public void setNormalizedNumber(String normalizedNumber);

    public String getTime();

    public void setTime(String time);

    public String getDuration();

    public void setDuration(String duration);

    public String getType();

    public void setType(String type);

    public String getCountryISO();

    public void setCountryISO(String countryISO);

    public String getGeocodedLocation();

    public void setGeocodedLocation(String geocodedLocation);

    public String getContactId();

    public void setContactId(String contactId);
} // end interface ICallLog
