package com.kg.kgprotech.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kg.kgprotech.pojo.Account;
import com.kg.kgprotech.pojo.Box;
import com.kg.kgprotech.pojo.BoxScenario;
import com.kg.kgprotech.pojo.BoxTemplate;
import com.kg.kgprotech.pojo.Connector;
import com.kg.kgprotech.pojo.Site;
import com.kg.kgprotech.pojo.TestSession;
import com.kg.kgprotech.pojo.Track;

import java.util.UUID;

/**
 * Data access over the local SQLite file managed by CreateDataBase. Every method opens a handle,
 * runs one statement and closes it. The db field only holds the handle of the call in progress,
 * and no method leaves it open for the next one.
 */
public class DataBaseController implements DatabaseInterface {

    private CreateDataBase database;
    private SQLiteDatabase db;

    /**
     * Only builds the helper. No handle is opened until a method asks for one.
     */
    public DataBaseController(Context context) {
        database = new CreateDataBase(context);
    }

    /**
     * Stores one Account row and returns its SQLite row ID, or -1 if the insert fails. The row ID
     * is not the uuid passed in, and readAccount looks rows up by uuid.
     */
    @Override
    public long insertAccount(String uuid, String email, String skypeID, String name, String phone, String picture, String roles,
    String admin_for_account_ids, String site_ids, String admin, String instructor, String student, String metadata, String firebase_token) {
        // Gets the data repository in write mode
        db = database.getWritableDatabase();
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(Account.UUID, uuid);
        values.put(Account.EMAIL, email);
        // Every new account starts unconfirmed, and SQLite stores the Boolean as 0.
        values.put(Account.CONFIRMED_EMAIL, false);
        values.put(Account.SKYPE_ID, skypeID);
        values.put(Account.NAME, name);
        values.put(Account.PHONE, phone);
        values.put(Account.PICTURE, picture);
        values.put(Account.ROLES, roles);
        values.put(Account.ADMIN_FOR_ACCOUNT_IDS, admin_for_account_ids);
        values.put(Account.SITE_IDS, site_ids);
        values.put(Account.ADMIN, admin);
        values.put(Account.INSTRUCTOR, instructor);
        values.put(Account.STUDENT, student);
        values.put(Account.FIREBASE_TOKEN, firebase_token);
        // Insert the new row, returning the primary key value of the new row
        long returnAccount = db.insert("Account", null, values);
        db.close();
        return returnAccount;
    }

    /**
     * Writes to the MyAccount table rather than Account. It uses the same columns except the
     * Firebase token, which is left unset. Returns the row ID or -1.
     */
    @Override
    public long insertMyAccount(String uuid, String email, String skypeID, String name, String phone, String picture, String roles,
                              String admin_for_account_ids, String site_ids, String admin, String instructor, String student, String metadata) {
        // Gets the data repository in write mode
        db = database.getWritableDatabase();
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(Account.UUID, uuid);
        values.put(Account.EMAIL, email);
        values.put(Account.CONFIRMED_EMAIL, false);
        values.put(Account.SKYPE_ID, skypeID);
        values.put(Account.NAME, name);
        values.put(Account.PHONE, phone);
        values.put(Account.PICTURE, picture);
        values.put(Account.ROLES, roles);
        values.put(Account.ADMIN_FOR_ACCOUNT_IDS, admin_for_account_ids);
        values.put(Account.SITE_IDS, site_ids);
        values.put(Account.ADMIN, admin);
        values.put(Account.INSTRUCTOR, instructor);
        values.put(Account.STUDENT, student);
        // Insert the new row, returning the primary key value of the new row
        long returnAccount = db.insert("MyAccount", null, values);
        db.close();
        return returnAccount;
    }

    /**
     * Returns the new row ID or -1. readSite finds the row again by site_uuid, not by this ID.
     */
    @Override
    public long insertSite(String site_uuid, String account_id, String name, String country_code, String city, String manager_name,
    String phone, String street1, String street2, String country, String zip, String region, String timezone) {
        // Gets the data repository in write mode
        db = database.getWritableDatabase();
        // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put(Site.UUID, site_uuid);
            values.put(Site.ACCOUNT_ID, account_id);
            values.put(Site.NAME, name);
            values.put(Site.COUNTRY_CODE, country_code);
            values.put(Site.CITY, city);
            values.put(Site.MANAGER_NAME, manager_name);
            values.put(Site.PHONE, phone);
            values.put(Site.STREET1, street1);
            values.put(Site.STREET2, street2);
            values.put(Site.COUNTRY, country);
            values.put(Site.ZIP, zip);
            values.put(Site.REGION, region);
            values.put(Site.TIMEZONE, timezone);
        // Insert the new row, returning the primary key value of the new row
            long result = db.insert("Site", null, values);
            db.close();
        return result;
    }

    /**
     * The uuid is generated here, not supplied by the caller. The method returns only the row ID,
     * so the generated uuid can be recovered only by reading the table back.
     */
    @Override
    public long insertBoxTemplate(String label, String controller_enum, String controller_os, String metadata, String firmware_version) {
        // Gets the data repository in write mode
        db = database.getWritableDatabase();
        // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            // A random UUID in canonical text form, 36 characters: 32 hex digits plus four hyphens
            // (8-4-4-4-12).
            String UUIDBoxTemplate = UUID.randomUUID().toString();
            values.put(BoxTemplate.UUID, UUIDBoxTemplate);
            values.put(BoxTemplate.LABEL, label);
            values.put(BoxTemplate.CONTROLLER_ENUM, controller_enum);
            values.put(BoxTemplate.CONTROLLER_OS, controller_os);
            values.put(BoxTemplate.METADATA, metadata);
            values.put(BoxTemplate.FIRMWARE_VERSION, firmware_version);
        // Insert the new row, returning the primary key value of the new row
            long result = db.insert("BoxTemplate", null, values);
            db.close();
        return result;
    }

    /**
     * Returns the row ID or -1. number_of_tracks and tracks arrive as strings and are stored as
     * given, and nothing here checks that they agree.
     */
    @Override
    public long insertBox(String uuid, String box_template_id, String label, String number_of_tracks, String site_id,
                          String last_seen, String response_code, String box_scenario_id, String cpu_type, String cpu_os,
                          String firmware_version, String tracks) {
        // Gets the data repository in write mode
        db = database.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(Box.UUID, uuid);
            values.put(Box.BOX_TEMPLATE_ID, box_template_id);
            values.put(Box.LABEL, label);
            values.put(Box.NUMBER_OF_TRACKS, number_of_tracks);
            values.put(Box.SITE_ID, site_id);
            values.put(Box.LAST_SEEN, last_seen);
            values.put(Box.RESPONSE_CODE, response_code);
            values.put(Box.BOX_SCENARIO_ID, box_scenario_id);
            values.put(Box.CPU_TYPE, cpu_type);
            values.put(Box.CPU_OS, cpu_os);
            values.put(Box.FIRMWARE_VERSION, firmware_version);
            values.put(Box.TRACKS, tracks);

        long result = db.insert("Box", null, values);
            db.close();
        return  result;
    }

    /**
     * Links the scenario to a test session, box, template and cable by the ids passed in; none of
     * them is generated here. Returns the row ID or -1.
     */
    @Override
    public long insertBoxScenario(String test_session_id, String box_id, String box_template_id, String cable_id, String box_label,
    String cable_label, String number_of_fault_tracks, String tracks, String created_at, String ended_at, String score, String instructor_notes, String student_notes) {
        // Gets the data repository in write mode
        db = database.getWritableDatabase();
        // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put(BoxScenario.TEST_SESSION_ID, test_session_id);
            values.put(BoxScenario.BOX_ID, box_id);
            values.put(BoxScenario.BOX_TEMPLATE_ID, box_template_id);
            values.put(BoxScenario.CABLE_ID, cable_id);
            values.put(BoxScenario.BOX_LABEL, box_label);
            values.put(BoxScenario.CABLE_LABEL, cable_label);
            values.put(BoxScenario.NUMBER_OF_FAULT_TRACKS, number_of_fault_tracks);
            values.put(BoxScenario.TRACKS, tracks);
            values.put(BoxScenario.CREATED_AT, created_at);
            values.put(BoxScenario.ENDED_AT, ended_at);
            values.put(BoxScenario.SCORE, score);
            values.put(BoxScenario.INSTRUCTOR_NOTES, instructor_notes);
            values.put(BoxScenario.STUDENT_NOTES, student_notes);
        // Insert the new row, returning the primary key value of the new row
            long result = db.insert("BoxScenario", null, values);
            db.close();
        return result;
    }

    /**
     * As with box templates, the stored uuid is created inside this method. The caller gets back
     * only the row ID or -1.
     */
    @Override
    public long insertTrack(String id, String box_id, int index, boolean pull_up, boolean pull_down, boolean open_circuit,
                            boolean short_circuit, boolean pwm, boolean potentiometer, String action_default, float value,
                            float value_default, float value_min, float value_max, float nominal_voltage, String current_rating,
                            String current_direction, float signal_type) {
        // Gets the data repository in write mode
        db = database.getWritableDatabase();
        // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            // Generated per call, so inserting the same track twice yields two rows with different
            // uuids.
            String UUIDTrack = UUID.randomUUID().toString();
            values.put(Track.UUID, UUIDTrack);
            values.put(Track.BOX_ID, box_id);
            values.put(Track.INDEX, index);
            // SQLite stores these flags as 1 or 0.
            values.put(Track.PULL_UP, pull_up);
            values.put(Track.PULL_DOWN, pull_down);
            values.put(Track.OPEN_CIRCUIT, open_circuit);
            values.put(Track.SHORT_CIRCUIT, short_circuit);
            values.put(Track.PWM, pwm);
            values.put(Track.POTENTIOMETER, potentiometer);
            values.put(Track.ACTION_DEFAULT, action_default);
            // The numeric settings are stored as floating point. value_min and value_max are not
            // checked against value or value_default here.
            values.put(Track.VALUE, value);
            values.put(Track.VALUE_DEFAULT, value_default);
            values.put(Track.VALUE_MIN, value_min);
            values.put(Track.VALUE_MAX, value_max);
            values.put(Track.NOMINAL_VOLTAGE, nominal_voltage);
            values.put(Track.CURRENT_RATING, current_rating);
            values.put(Track.CURRENT_DIRECTION, current_direction);
            values.put(Track.SIGNAL_TYPE, signal_type);
        // Insert the new row, returning the primary key value of the new row
            long result = db.insert("Track", null, values);
            db.close();
        return result;
    }

    /**
     * Returns the row ID or -1. Start, end and duration arrive as strings and are stored exactly
     * as passed, which also decides how readAllTestSession orders sessions.
     */
    @Override
    public long insertTestSession(String uuid, String label, String site_id, String instructor_id, String student_id, String vehicle_type,
    String vin, String estimated_duration, String start_at, String started_at, String ended_at, String score, String site_name, String instructor_name, String student_name, String number_of_scenarios) {
        // Gets the data repository in write mode
        db = database.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(TestSession.UUID, uuid);
        values.put(TestSession.LABEL, label);
        values.put(TestSession.SITE_ID, site_id);
        values.put(TestSession.INSTRUCTOR_ID, instructor_id);
        values.put(TestSession.STUDENT_ID, student_id);
        values.put(TestSession.VEHICLE_TYPE, vehicle_type);
        values.put(TestSession.VIN, vin);
        values.put(TestSession.ESTIMATED_DURATION, estimated_duration);
        // STARTS_AT and STARTED_AT are separate columns fed by start_at and started_at. Swapping
        // them would change the sort key used by readAllTestSession.
        values.put(TestSession.STARTS_AT, start_at);
        values.put(TestSession.STARTED_AT, started_at);
        values.put(TestSession.ENDED_AT, ended_at);
        values.put(TestSession.SCORE, score);
        values.put(TestSession.SITE_NAME, site_name);
        values.put(TestSession.INSTRUCTOR_NAME, instructor_name);
        values.put(TestSession.STUDENT_NAME, student_name);
        values.put(TestSession.NUMBER_SCENARIOS, number_of_scenarios);
        // Insert the new row, returning the primary key value of the new row
        long result = db.insert("TestSession", null, values);
        db.close();
        return result;
    }

    /**
     * Returns the row ID or -1.
     */
    @Override
    public long insertConnector(String uuid, String account_id, String site_id, String label, String template_name, String description) {
        // Gets the data repository in write mode
        db = database.getWritableDatabase();
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(Connector.UUID, uuid);
        values.put(Connector.ACCOUNT_ID, account_id);
        values.put(Connector.SITE_ID, site_id);
        values.put(Connector.LABEL, label);
        values.put(Connector.TEMPLATE_NAME, template_name);
        values.put(Connector.DESCRIPTION, description);
        // Insert the new row, returning the primary key value of the new row
        long result = db.insert("Connector", null, values);
        db.close();
        return result;
    }

    /**
     * Appends a token row and keeps earlier rows. If only one set is meant to exist, callers must
     * clear the table first with deleteAllPreferences.
     */
    public long insertPreference(String access_token, String ID_token, String refresh_token) {
        // Gets the data repository in write mode
        db = database.getWritableDatabase();
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        // Epoch milliseconds stored as decimal text, so 1700000000000 becomes the 13-character
        // string "1700000000000".
        Long tsLong = System.currentTimeMillis();
        String ts = tsLong.toString();
        values.put("AccessToken", access_token);
        values.put("IDToken", ID_token);
        values.put("RefreshToken", refresh_token);
        values.put("Timestamp", ts);
        // Insert the new row, returning the primary key value of the new row
        long result = db.insert("Preferences", null, values);
        db.close();
        return result;
    }

    /**
     * Returns a cursor already moved to the first match. If no row matches, moveToFirst returns
     * false and the cursor has no current row, so callers must check getCount before reading
     * columns.
     */
    @Override
    public Cursor readAccount(String UUID) {
        // Inside these read methods, UUID names the String parameter, not java.util.UUID.
        db = database.getReadableDatabase();

        // Filter results WHERE "uuid" matches the given value
        String selection = Account.UUID + " = ?";
        // String.valueOf on a null argument gives the text "null". A null uuid therefore matches
        // only rows whose uuid is literally that text, never rows where it is NULL.
        String[] selectionArgs = { String.valueOf(UUID) };

        Cursor cursor = db.query(
                "Account",   // The table to query
                null,            // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );
        if (cursor != null){
            cursor.moveToFirst();
        }
        db.close();
        return cursor;
    }

    /**
     * Same contract as readAccount: the cursor sits on the first Site row with this uuid, or on no
     * row when none matches.
     */
    @Override
    public Cursor readSite(String UUID) {
        db = database.getReadableDatabase();

        String selection = Site.UUID + " = ?";
        String[] selectionArgs = { String.valueOf(UUID)};
       Cursor cursor = db.query(
               "Site",   // The table to query
               null,            // The array of columns to return (pass null to get all)
               selection,              // The columns for the WHERE clause
               selectionArgs,          // The values for the WHERE clause
               null,           // don't group the rows
               null,            // don't filter by row groups
               null               // The sort order
       );
        if (cursor != null){
            cursor.moveToFirst();
        }
        db.close();
        return cursor;
    }

    /**
     * The cursor sits on the first BoxTemplate row with this uuid, or on no row.
     */
    @Override
    public Cursor readBoxTemplate(String UUID) {
        db = database.getReadableDatabase();

        String selection = BoxTemplate.UUID + " = ?";
        String[] selectionArgs = { String.valueOf(UUID)};
        Cursor cursor = db.query(
                "BoxTemplate",   // The table to query
                null,            // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );
        if (cursor != null){
            cursor.moveToFirst();
        }
        db.close();
        return cursor;
    }

    /**
     * The cursor sits on the first Box row with this uuid, or on no row.
     */
    @Override
    public Cursor readBox(String UUID) {
        db = database.getReadableDatabase();

        String selection = Box.UUID + " = ?";
        String[] selectionArgs = { String.valueOf(UUID)};
        Cursor cursor = db.query(
                "Box",   // The table to query
                null,            // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );
        if (cursor != null){
            cursor.moveToFirst();
        }
        db.close();
        return cursor;
    }

    @Override
    public Cursor readBoxScenario(String UUID) {
        db = database.getReadableDatabase();

        String selection = TestSession.UUID + " = ?";
        String[] selectionArgs = { String.valueOf(UUID)};
        Cursor cursor = db.query(
                "BoxScenario",   // The table to query
                null,            // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );
        if (cursor != null){
            cursor.moveToFirst();
        }
        db.close();
        return cursor;
    }

    /**
     * The cursor sits on the first TestSession row with this uuid, or on no row.
     */
    @Override
    public Cursor readTestSession(String UUID) {
        db = database.getReadableDatabase();

        String selection = TestSession.UUID + " = ?";
        String[] selectionArgs = { String.valueOf(UUID)};
        Cursor cursor = db.query(
                "TestSession",   // The table to query
                null,            // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );
        if (cursor != null){
            cursor.moveToFirst();
        }
        db.close();
        return cursor;
    }

    /**
     * Matches on the student id, so several sessions can come back. No sort order is given, so the
     * cursor starts on whichever row SQLite returns first.
     */
    @Override
    public Cursor readTestSessionWithStudent(String UUID) {
        db = database.getReadableDatabase();

        String selection = TestSession.STUDENT_ID + " = ?";
        String[] selectionArgs = { String.valueOf(UUID) };
        Cursor cursor = db.query(
                "TestSession",   // The table to query
                null,            // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );
        if (cursor != null){
            cursor.moveToFirst();
        }
        db.close();
        return cursor;
    }

    /**
     * Same as readTestSessionWithStudent but keyed on the instructor id. Several rows are possible
     * and their order is unspecified.
     */
    @Override
    public Cursor readTestSessionWithInstructor(String UUID) {
        db = database.getReadableDatabase();

        String selection = TestSession.INSTRUCTOR_ID + " = ?";
        String[] selectionArgs = { String.valueOf(UUID)};
        Cursor cursor = db.query(
                "TestSession",   // The table to query
                null,            // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );
        if (cursor != null){
            cursor.moveToFirst();
        }
        db.close();
        return cursor;
    }

    /**
     * The cursor sits on the first Connector row with this uuid, or on no row.
     */
    @Override
    public Cursor readConnector(String UUID) {
        db = database.getReadableDatabase();

        String selection = Connector.UUID + " = ?";
        String[] selectionArgs = { String.valueOf(UUID)};
        Cursor cursor = db.query(
                "Connector",   // The table to query
                null,            // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );
        if (cursor != null){
            cursor.moveToFirst();
        }
        db.close();
        return cursor;
    }

    /**
     * Returns every Account row, unordered, with the cursor on the first one. An empty table
     * leaves it on no row.
     */
    @Override
    public Cursor readAllAccount() {
        db = database.getReadableDatabase();
        Cursor cursor = db.query(
                "Account",   // The table to query
                null,            // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );
        if (cursor != null){
            cursor.moveToFirst();
        }
        db.close();
        return cursor;
    }

    /**
     * Returns all MyAccount rows. Because insertMyAccount only appends, the table can hold more
     * than one row, and the cursor starts on the first returned.
     */
    @Override
    public Cursor readMyAccount() {
        db = database.getReadableDatabase();
        Cursor cursor = db.query(
                "MyAccount",   // The table to query
                null,            // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );
        if (cursor != null){
            cursor.moveToFirst();
        }
        db.close();
        return cursor;
    }

    @Override
    public Cursor readAllSite() {
        db = database.getReadableDatabase();
        Cursor cursor = db.query(
                "Site",   // The table to query
                null,            // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );
        if (cursor != null){
            cursor.moveToFirst();
        }
        db.close();
        return cursor;
    }

    @Override
    public Cursor readAllBoxTemplate() {
        db = database.getReadableDatabase();
        Cursor cursor = db.query(
                "BoxTemplate",   // The table to query
                null,            // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );
        if (cursor != null){
            cursor.moveToFirst();
        }
        db.close();
        return cursor;
    }

    @Override
    public Cursor readAllBox() {
        db = database.getReadableDatabase();
        Cursor cursor = db.query(
                "Box",   // The table to query
                null,            // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );
        if (cursor != null){
            cursor.moveToFirst();
        }
        db.close();
        return cursor;
    }

    @Override
    public Cursor readAllBoxScenario() {
        db = database.getReadableDatabase();
        Cursor cursor = db.query(
                "BoxScenario",   // The table to query
                null,            // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );
        if (cursor != null){
            cursor.moveToFirst();
        }
        db.close();
        return cursor;
    }

    @Override
    public Cursor readAllTestSession() {
        db = database.getReadableDatabase();
        // Newest first by the starts_at column. insertTestSession writes these as strings, so the
        // order matches time only if the stored format sorts correctly as text. For example, "9"
        // sorts after "10".
        String field = TestSession.STARTS_AT + " DESC";
        Cursor cursor = db.query(
                "TestSession",   // The table to query
                null,            // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,           // don't group the rows
                null,             // don't filter by row groups
                field               // The sort order
        );
        if (cursor != null){
            cursor.moveToFirst();
        }
        db.close();
        return cursor;
    }

    @Override
    public Cursor readAllConnector() {
        db = database.getReadableDatabase();
        Cursor cursor = db.query(
                "Connector",   // The table to query
                null,            // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );
        if (cursor != null){
            cursor.moveToFirst();
        }
        db.close();
        return cursor;
    }

    /**
     * Returns all token rows, unordered. With several rows the first is not necessarily the
     * latest, and the Timestamp column tells them apart.
     */
    public Cursor readAllPreferences() {
        db = database.getReadableDatabase();
        Cursor cursor = db.query(
                "Preferences",   // The table to query
                null,            // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );
        if (cursor != null){
            cursor.moveToFirst();
        }
        db.close();
        return cursor;
    }

    /**
     * Applies cv to the session with this uuid and returns the number of rows changed, which is 0
     * when no session has that uuid. The keys in cv must be TestSession column names.
     */
    public int updateTestSession(String uuid, ContentValues cv) {
        db = database.getReadableDatabase();
        int id = db.update("TestSession", cv, TestSession.UUID + " = ?", new String[]{ String.valueOf(uuid) });
        db.close();
        return id;
    }

    /**
     * A null where clause deletes every row; the table itself stays.
     */
    public void deleteAllPreferences() {
        db = database.getReadableDatabase();
        db.delete("Preferences", null, null);
        db.close();
    }

    public void deleteAllAccount() {
        db = database.getReadableDatabase();
        db.delete("Account", null, null);
        db.close();
    }

    public void deleteAllMyAccount() {
        db = database.getReadableDatabase();
        db.delete("MyAccount", null, null);
        db.close();
    }

    public void deleteAllSite() {
        db = database.getReadableDatabase();
        db.delete("Site", null, null);
        db.close();
    }

    public void deleteAllBoxTemplate() {
        db = database.getReadableDatabase();
        db.delete("BoxTemplate", null, null);
        db.close();
    }

    public void deleteAllBox() {
        db = database.getReadableDatabase();
        db.delete("Box", null, null);
        db.close();
    }

    public void deleteAllTrack() {
        db = database.getReadableDatabase();
        db.delete("Track", null, null);
        db.close();
    }

    public void deleteAllBoxScenario() {
        db = database.getReadableDatabase();
        db.delete("BoxScenario", null, null);
        db.close();
    }

    public void deleteAllTestSession() {
        db = database.getReadableDatabase();
        db.delete("TestSession", null, null);
        db.close();
    }

    public void deleteAllConnector() {
        db = database.getReadableDatabase();
        db.delete("Connector", null, null);
        db.close();
    }
}
