package com.kg.kgprotech.pojo;

/**
 * Column names of the Account and MyAccount tables, which CreateDataBase builds from them.
 * Account reads and writes the same columns through its own constants of the same names.
 */

public class Auth0User {

    public static String UUID = "UUID";
    public static String EMAIL = "Email";
    public static String CONFIRMED_EMAIL = "ConfirmedEmail";
    public static String SKYPE_ID = "SkypeID";
    public static String NAME = "Name";
    public static String PHONE = "Phone";
    public static String PICTURE = "Picture";
    public static String ROLES = "Roles";
    public static String ADMIN_FOR_ACCOUNT_IDS = "AdminForAccountIds";
    public static String SITE_IDS = "SiteIds";
    public static String ADMIN = "Admin";
    public static String INSTRUCTOR = "Instructor";
    public static String STUDENT = "Student";
    public static String FIREBASE_TOKEN = "FirebaseToken";
}
