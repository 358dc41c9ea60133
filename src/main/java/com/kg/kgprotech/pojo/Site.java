/*
 * Carries one site row as thirteen Strings, zip and time zone included, and is Serializable so it
 * can be passed in an Intent under EXTRA. The column constants are declared in the same order as
 * insertSite's parameters.
 */
package com.kg.kgprotech.pojo;

import java.io.Serializable;

/**
 * A site (garage) where the fault boxes are installed.
 */

public class Site implements Serializable {

    /**
     * Intent key and SQLite column names of the fields below.
     */
    public static String EXTRA = "mSiteExtra";
    /**
     * UUID's column is kept in id, PHONE's in phoneNumber and TIMEZONE's in timeZone; the other
     * fields follow their constants' names. Site, Connector and TestSession all call their key
     * column UUID, and Site and Connector both use AccountID.
     */
    public static String UUID = "UUID";
    public static String ACCOUNT_ID = "AccountID";
    public static String NAME = "Name";
    public static String COUNTRY_CODE = "CountryCode";
    public static String CITY = "City";
    public static String MANAGER_NAME = "ManagerName";
    public static String PHONE = "Phone";
    public static String STREET1 = "Street1";
    public static String STREET2 = "Street2";
    public static String COUNTRY = "Country";
    public static String ZIP = "Zip";
    public static String REGION = "Region";
    /**
     * The column is spelled TimeZone, with a capital Z, although the constant is TIMEZONE.
     */
    public static String TIMEZONE = "TimeZone";

    private String id;
    private String accountID;
    private String name;
    private String countryCode;
    private String city;
    private String managerName;
    private String phoneNumber;
    private String street1;
    private String street2;
    private String country;
    private String zip;
    private String region;
    private String timeZone;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setManagerName(String managerName) {
        this.managerName = managerName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getStreet1() {
        return street1;
    }

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
