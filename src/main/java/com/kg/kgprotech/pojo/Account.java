/*
 * Holds one account row as Strings, including the admin, instructor and student flags and the id
 * lists. It is Serializable, so a whole account can travel in an Intent under EXTRA. Its
 * column-name constants are assigned from Auth0User's, so both classes name the same SQLite
 * columns.
 */
package com.kg.kgprotech.pojo;

import java.io.Serializable;

/**
 * A user account (instructor or student), as stored in the Account and MyAccount tables.
 */

public class Account implements Serializable {

    /**
     * Intent key and SQLite column names of the fields below.
     */
    public static String EXTRA = "mAccountExtra";
    /**
     * AutoLoginTest reads this column from readMyAccount and expects the signed-in student's id;
     * this class keeps that value in id.
     */
    public static String UUID = Auth0User.UUID;
    public static String EMAIL = Auth0User.EMAIL;
    public static String CONFIRMED_EMAIL = Auth0User.CONFIRMED_EMAIL;
    public static String SKYPE_ID = Auth0User.SKYPE_ID;
    public static String NAME = Auth0User.NAME;
    public static String PHONE = Auth0User.PHONE;
    /**
     * The Picture column holds what this class keeps in pictureUrl.
     */
    public static String PICTURE = Auth0User.PICTURE;
    public static String ROLES = Auth0User.ROLES;
    public static String ADMIN_FOR_ACCOUNT_IDS = Auth0User.ADMIN_FOR_ACCOUNT_IDS;
    public static String SITE_IDS = Auth0User.SITE_IDS;
    public static String ADMIN = Auth0User.ADMIN;
    public static String INSTRUCTOR = Auth0User.INSTRUCTOR;
    public static String STUDENT = Auth0User.STUDENT;
    /**
     * Names the column that insertAccount fills from firebase_token; no field here holds that
     * value.
     */
    public static String FIREBASE_TOKEN = Auth0User.FIREBASE_TOKEN;

    private String id;
    private String email;
    private String confirmedEmail;
    private String skypeId;
    private String name;
    private String phone;
    private String pictureUrl;
    /**
     * roles, adminForAccountsId and siteIds hold the Roles, AdminForAccountIds and SiteIds columns
     * as single strings, with no parsing into lists.
     */
    private String roles;
    private String adminForAccountsId;
    private String siteIds;
    /**
     * The admin, instructor and student flags are kept as text, as they come from the table.
     */
    private String admin;
    private String instructor;
    private String student;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setConfirmedEmail(String confirmedEmail) {
        this.confirmedEmail = confirmedEmail;
    }

    public String getSkypeId() {
        return skypeId;
    }

    public void setSkypeId(String skypeId) {
        this.skypeId = skypeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }

    public void setAdminForAccountsId(String adminForAccountsId) {
        this.adminForAccountsId = adminForAccountsId;
    }

    public String getSiteIds() {
        return siteIds;
    }

    public void setSiteIds(String siteIds) {
        this.siteIds = siteIds;
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }

    public void setInstructor(String instructor) {
        this.instructor = instructor;
    }

    public void setStudent(String student) {
        this.student = student;
    }
}
