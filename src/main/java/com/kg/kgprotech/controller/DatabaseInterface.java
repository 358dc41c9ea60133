/*
 * Declares the local store's operations in two groups. Insert methods take one row's column values
 * as parameters and return a long. Read methods return a Cursor, either for one row looked up by
 * UUID or for every row of a table. Nearly every value crosses as a String, counts, flags,
 * timestamps and track lists included; insertTrack is the exception. The tests close each Cursor
 * they obtain once they have read it.
 */
package com.kg.kgprotech.controller;

import android.database.Cursor;

/**
 * The local data operations that DataBaseController implements over the SQLite file.
 */
public interface DatabaseInterface {

    /**
     * Same parameters as insertMyAccount plus firebase_token; the Account class has no field for
     * that token.
     */
    long insertAccount(String uuid, String email, String skypeID, String name, String phone, String picture, String roles, String admin_for_account_ids, String site_ids, String admin, String instructor, String student, String metadata, String firebase_token);
    long insertMyAccount(String uuid, String email, String skypeID, String name, String phone, String picture, String roles, String admin_for_account_ids, String site_ids, String admin, String instructor, String student, String metadata);
    long insertSite(String site_uuid, String account_id, String name, String country_code, String city, String manager_name, String phone, String street1, String street2, String country, String zip, String region, String timezone);
    long insertBoxTemplate(String label, String controller_enum, String controller_os, String metadata, String firmware_version);
    long insertBox(String uuid, String box_template_id, String label, String number_of_tracks, String site_id, String last_seen, String response_code, String box_scenario_id, String cpu_type, String cpu_os, String firmware_version, String tracks);
    long insertBoxScenario(String test_session_id, String box_id, String box_template_id, String cable_id, String box_label, String cable_label, String number_of_fault_tracks, String tracks, String created_at, String ended_at, String score, String instructor_notes, String student_notes);
    /**
     * The only method with typed values: index as int, the fault capabilities as booleans, and
     * voltages, values and their min/max range as floats, while current rating and direction stay
     * text.
     */
    long insertTrack(String id, String box_id, int index, boolean pull_up, boolean pull_down, boolean open_circuit, boolean short_circuit, boolean pwm, boolean potentiometer, String action_default, float value, float value_default, float value_min, float value_max, float nominal_voltage, String current_rating, String current_direction, float signal_type);
    /**
     * Takes the site, instructor and student names next to their ids, so a stored session row
     * holds both.
     */
    long insertTestSession(String uuid, String label, String site_id, String instructor_id, String student_id, String vehicle_type, String vin, String estimated_duration, String start_at, String started_at, String ended_at, String score, String site_name, String instructor_name, String student_name, String number_of_scenarios);
    long insertConnector(String uuid, String account_id, String site_id, String label, String template_name, String description);
    Cursor readAccount(String UUID);
    Cursor readSite(String UUID);
    Cursor readBoxTemplate(String UUID);
    Cursor readBox(String UUID);
    Cursor readBoxScenario(String UUID);
    Cursor readTestSession(String UUID);
    Cursor readTestSessionWithStudent(String UUID);
    Cursor readTestSessionWithInstructor(String UUID);
    Cursor readConnector(String UUID);
    Cursor readAllAccount();
    /**
     * Takes no key; AutoLoginTest reads the signed-in account's UUID from this cursor.
     */
    Cursor readMyAccount();
    Cursor readAllSite();
    Cursor readAllBoxTemplate();
    Cursor readAllBox();
    Cursor readAllBoxScenario();
    Cursor readAllTestSession();
    Cursor readAllConnector();
}
