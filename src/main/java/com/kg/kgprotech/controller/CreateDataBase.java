/*
 * Defines the SQLite schema for a local database file and builds it through Android's
 * SQLiteOpenHelper. The helper calls onCreate when the file has no schema yet, and that method
 * runs ten CREATE TABLE statements one after another. It calls onUpgrade when the version stored
 * in the file is lower than DATABASE_VERSION, and that method drops those same ten tables and then
 * rebuilds them through onCreate. Each statement comes from its own private builder method, which
 * joins a table-name constant with column-name constants taken from the matching model class. No
 * table declares a primary key, foreign key or other constraint, so every column accepts nulls and
 * duplicate rows.
 */
package com.kg.kgprotech.controller;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.kg.kgprotech.pojo.Auth0User;
import com.kg.kgprotech.pojo.Box;
import com.kg.kgprotech.pojo.BoxScenario;
import com.kg.kgprotech.pojo.BoxTemplate;
import com.kg.kgprotech.pojo.Connector;
import com.kg.kgprotech.pojo.Site;
import com.kg.kgprotech.pojo.TestSession;
import com.kg.kgprotech.pojo.Track;

/**
 * Column names are read from constants on the model classes when the SQL is built, so renaming one
 * of those constants changes the schema only for databases created afterwards. A file that already
 * exists keeps its old columns until DATABASE_VERSION is raised and onUpgrade rebuilds it.
 */
public class CreateDataBase extends SQLiteOpenHelper {

    /**
     * Database Table names
     */
    public static final String PREFERENCES_TABLE = "Preferences"; /** preferences table to save LogIn tokens */
    /**
     * The table name constants are public, so code outside this class can address a table by the
     * same string used in the CREATE and DROP statements here.
     */
    public static final String ACCOUNT_TABLE = "Account"; /** Account Table */
    /**
     * Holds the same user columns as Account except the Firebase token column, which only Account
     * has.
     */
    public static final String MY_ACCOUNT_TABLE = "MyAccount"; /** Account Table */
    public static final String SITE_TABLE = "Site"; /** Site Table */
    public static final String BOX_TEMPLATE_TABLE = "BoxTemplate"; /** Box Template Table */
    public static final String BOX_TABLE = "Box"; /** Box Table */
    public static final String TRACK_TABLE = "Track"; /** Track Table */
    public static final String BOX_SCENARIO_TABLE = "BoxScenario"; /** Box Scenario Table */
    public static final String TEST_SESSION_TABLE = "TestSession"; /** Test Session table */
    public static final String CONNECTOR_TABLE = "Connector"; /** Connector table */
    public static final String VEHICLE_TABLE = "Vehicle"; /** Vehicle table */

    /**
     * Database constructor
     */
    public CreateDataBase(Context context) {
        // Passing null as the cursor factory makes queries return the platform's default cursors.
        // The file named by DATABASE_NAME is not opened here; it is opened on the first
        // getReadableDatabase or getWritableDatabase call, and that is when onCreate or onUpgrade
        // runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /** name of the database */
    private static final String DATABASE_NAME = "kg.db";
    /** database version */
    private static final int DATABASE_VERSION = 1;

    /**
     * Runs once for a database file that holds no schema yet. SQLiteOpenHelper runs it inside a
     * transaction, so if any execSQL throws an SQLException, the earlier CREATE TABLE statements
     * are rolled back and the next open tries again. No table references another, so SQLite does
     * not depend on the order of these calls.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // None of the CREATE TABLE statements says IF NOT EXISTS, so running this method on a
        // database that already holds one of these tables fails; onUpgrade drops them all before
        // calling it.
        db.execSQL(sqlCreatePreferences());
        Log.e("ecgfs","Preferences table was created");
        db.execSQL(sqlCreateAccount());
        Log.e("ecgfs","Account table was created");
        db.execSQL(sqlCreateMyAccount());
        Log.e("ecgfs","MyAccount table was created");
        db.execSQL(sqlCreateSite());
        Log.e("ecgfs","Site table was created");
        db.execSQL(sqlCreateBoxTemplate());
        Log.e("ecgfs","Template table was created");
        db.execSQL(sqlCreateBox());
        Log.e("ecgfs","Box table was created");
        db.execSQL(sqlCreateTrack());
        Log.e("ecgfs","Track table was created");
        db.execSQL(sqlCreateBoxScenario());
        Log.e("ecgfs","Scenario table was created");
        db.execSQL(sqlCreateTestSession());
        Log.e("ecgfs","Session table was created");
        db.execSQL(sqlCreateConnector());
        Log.e("ecgfs","Connector table was created");

    }

    /**
     * Called when the version stored in the file is lower than DATABASE_VERSION, so raising the
     * constant from 1 to 2 triggers it once on the next open. It keeps no rows: stored tokens,
     * accounts, sites, templates, boxes, tracks, scenarios, sessions and connectors are all
     * discarded, and empty tables are created in their place.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // DROP TABLE IF EXISTS does not fail when the table is absent, so a file that lacks one of
        // these tables still upgrades without error.
        db.execSQL(sqlDeletePreferences());
        Log.e("ecgfs","Preferences table was deleted");
        db.execSQL(sqlDeleteAccount());
        Log.e("ecgfs","Account table was deleted");
        db.execSQL(sqlDeleteMyAccount());
        Log.e("ecgfs","MyAccount table was deleted");
        db.execSQL(sqlDeleteSite());
        Log.e("ecgfs","Site table was deleted");
        db.execSQL(sqlDeleteBoxTemplate());
        Log.e("ecgfs","Template table was deleted");
        db.execSQL(sqlDeleteBox());
        Log.e("ecgfs","Box table was deleted");
        db.execSQL(sqlDeleteTrack());
        Log.e("ecgfs","Track table was deleted");
        db.execSQL(sqlDeleteBoxScenario());
        Log.e("ecgfs","Scenario table was deleted");
        db.execSQL(sqlDeleteTestSession());
        Log.e("ecgfs","Session table was deleted");
        db.execSQL(sqlDeleteConnector());
        Log.e("ecgfs","Connector table was deleted");

        // Rebuilds the ten tables with the current column lists. Without this call the file would
        // report the new version while holding none of the tables.
        onCreate(db);
    }

    /**
     * Database Requests
     */

    private String sqlCreatePreferences() {

        // Builds the table for login tokens as four text columns. With no key or uniqueness rule,
        // nothing here stops several token rows from being stored side by side.
        StringBuilder sqlCreateEntries = new StringBuilder();

        // The finished string is: CREATE TABLE Preferences (AccessToken TEXT, IDToken TEXT,
        // RefreshToken TEXT, Timestamp TEXT ). In every builder the last column closes the
        // statement with " TEXT )", so adding a column after it means turning that closing append
        // into " TEXT, ".
        sqlCreateEntries.append("CREATE TABLE ")
                .append(PREFERENCES_TABLE).append(" (")
                .append("AccessToken").append(" TEXT, ")
                .append("IDToken").append(" TEXT, ")
                .append("RefreshToken").append(" TEXT, ")
                .append("Timestamp").append(" TEXT )");

        return sqlCreateEntries.toString();

    }

    /**
     * Produces DROP TABLE IF EXISTS Preferences. Every delete builder below follows this same
     * pattern with its own table constant, and onUpgrade is their only caller here.
     */
    private String sqlDeletePreferences(){

        StringBuilder sqlCreateEntries = new StringBuilder();

        sqlCreateEntries.append("DROP TABLE IF EXISTS ")
                .append(PREFERENCES_TABLE);

        return sqlCreateEntries.toString();
    }

    /**
     * Builds the fourteen-column Account table. ROLES, ADMIN_FOR_ACCOUNT_IDS and SITE_IDS are
     * single TEXT columns, so any list they carry has to be packed into one string per row.
     */
    private String sqlCreateAccount() {

        StringBuilder sqlCreateEntries = new StringBuilder();

        // SQLite has no separate boolean type, so a column declared BOOLEAN gets NUMERIC affinity
        // and a value written as 1 or 0 stays an integer. The ADMIN, INSTRUCTOR and STUDENT
        // columns are declared TEXT and keep whatever text is written to them.
        sqlCreateEntries.append("CREATE TABLE ")
                .append(ACCOUNT_TABLE).append(" (")
                .append(Auth0User.UUID).append(" TEXT, ")
                .append(Auth0User.EMAIL).append(" TEXT, ")
                .append(Auth0User.CONFIRMED_EMAIL).append(" BOOLEAN, ")
                .append(Auth0User.SKYPE_ID).append(" TEXT, ")
                .append(Auth0User.NAME).append(" TEXT, ")
                .append(Auth0User.PHONE).append(" TEXT, ")
                .append(Auth0User.ROLES).append(" TEXT, ")
                .append(Auth0User.ADMIN_FOR_ACCOUNT_IDS).append(" TEXT, ")
                .append(Auth0User.PICTURE).append(" TEXT, ")
                .append(Auth0User.SITE_IDS).append(" TEXT, ")
                .append(Auth0User.ADMIN).append(" TEXT, ")
                .append(Auth0User.INSTRUCTOR).append(" TEXT, ")
                .append(Auth0User.STUDENT).append(" TEXT, ")
                .append(Auth0User.FIREBASE_TOKEN).append(" TEXT )");

        return sqlCreateEntries.toString();

    }

    /**
     * Builds the same columns as Account minus FIREBASE_TOKEN, giving thirteen; keeping the two
     * lists in step is up to whoever edits either builder.
     */
    private String sqlCreateMyAccount() {

        StringBuilder sqlCreateEntries = new StringBuilder();

        sqlCreateEntries.append("CREATE TABLE ")
                .append(MY_ACCOUNT_TABLE).append(" (")
                .append(Auth0User.UUID).append(" TEXT, ")
                .append(Auth0User.EMAIL).append(" TEXT, ")
                .append(Auth0User.CONFIRMED_EMAIL).append(" BOOLEAN, ")
                .append(Auth0User.SKYPE_ID).append(" TEXT, ")
                .append(Auth0User.NAME).append(" TEXT, ")
                .append(Auth0User.PHONE).append(" TEXT, ")
                .append(Auth0User.ROLES).append(" TEXT, ")
                .append(Auth0User.ADMIN_FOR_ACCOUNT_IDS).append(" TEXT, ")
                .append(Auth0User.PICTURE).append(" TEXT, ")
                .append(Auth0User.SITE_IDS).append(" TEXT, ")
                .append(Auth0User.ADMIN).append(" TEXT, ")
                .append(Auth0User.INSTRUCTOR).append(" TEXT, ")
                .append(Auth0User.STUDENT).append(" TEXT )");

        return sqlCreateEntries.toString();

    }

    private String sqlDeleteAccount(){

        StringBuilder sqlCreateEntries = new StringBuilder();

        sqlCreateEntries.append("DROP TABLE IF EXISTS ")
                .append(ACCOUNT_TABLE);

        return sqlCreateEntries.toString();
    }

    private String sqlDeleteMyAccount(){

        StringBuilder sqlCreateEntries = new StringBuilder();

        sqlCreateEntries.append("DROP TABLE IF EXISTS ")
                .append(MY_ACCOUNT_TABLE);

        return sqlCreateEntries.toString();
    }

    /**
     * Builds thirteen text columns, address parts and timezone included. ACCOUNT_ID ties a site to
     * an account only by matching values, since no foreign key is declared.
     */
    private String sqlCreateSite() {

        StringBuilder sqlCreateEntries = new StringBuilder();

        sqlCreateEntries.append("CREATE TABLE ")
                .append(SITE_TABLE).append(" (")
                .append(Site.UUID).append(" TEXT, ")
                .append(Site.ACCOUNT_ID).append(" TEXT, ")
                .append(Site.NAME).append(" TEXT, ")
                .append(Site.COUNTRY_CODE).append(" TEXT, ")
                .append(Site.CITY).append(" TEXT, ")
                .append(Site.MANAGER_NAME).append(" TEXT, ")
                .append(Site.PHONE).append(" TEXT, ")
                .append(Site.STREET1).append(" TEXT, ")
                .append(Site.STREET2).append(" TEXT, ")
                .append(Site.COUNTRY).append(" TEXT, ")
                .append(Site.ZIP).append(" TEXT, ")
                .append(Site.REGION).append(" TEXT, ")
                .append(Site.TIMEZONE).append(" TEXT )");

        return sqlCreateEntries.toString();

    }

    private String sqlDeleteSite(){

        StringBuilder sqlCreateEntries = new StringBuilder();

        sqlCreateEntries.append("DROP TABLE IF EXISTS ")
                .append(SITE_TABLE);

        return sqlCreateEntries.toString();
    }

    /**
     * Builds six text columns; METADATA and FIRMWARE_VERSION are free text with no format enforced
     * by the schema.
     */
    private String sqlCreateBoxTemplate() {

        StringBuilder sqlCreateEntries = new StringBuilder();

        sqlCreateEntries.append("CREATE TABLE ")
                .append(BOX_TEMPLATE_TABLE).append(" (")
                .append(BoxTemplate.UUID).append(" TEXT, ")
                .append(BoxTemplate.LABEL).append(" TEXT, ")
                .append(BoxTemplate.CONTROLLER_ENUM).append(" TEXT, ")
                .append(BoxTemplate.CONTROLLER_OS).append(" TEXT, ")
                .append(BoxTemplate.METADATA).append(" TEXT, ")
                .append(BoxTemplate.FIRMWARE_VERSION).append(" TEXT )");

        return sqlCreateEntries.toString();

    }

    private String sqlDeleteBoxTemplate(){

        StringBuilder sqlCreateEntries = new StringBuilder();

        sqlCreateEntries.append("DROP TABLE IF EXISTS ")
                .append(BOX_TEMPLATE_TABLE);

        return sqlCreateEntries.toString();
    }

    /**
     * Every column here, NUMBER_OF_TRACKS included, is declared TEXT. TEXT affinity stores a
     * number written into it as text, so ordering or comparing on that column works as strings;
     * for example, "10" sorts before "9".
     */
    private String sqlCreateBox() {

        StringBuilder sqlCreateEntries = new StringBuilder();

        // BOX_TEMPLATE_ID, SITE_ID and BOX_SCENARIO_ID hold plain values that match other tables'
        // UUID columns only by content. TRACKS is one text column alongside the separate Track
        // table.
        sqlCreateEntries.append("CREATE TABLE ")
                .append(BOX_TABLE).append(" (")
                .append(Box.UUID).append(" TEXT, ")
                .append(Box.BOX_TEMPLATE_ID).append(" TEXT, ")
                .append(Box.LABEL).append(" TEXT, ")
                .append(Box.NUMBER_OF_TRACKS).append(" TEXT, ")
                .append(Box.SITE_ID).append(" TEXT, ")
                .append(Box.LAST_SEEN).append(" TEXT, ")
                .append(Box.RESPONSE_CODE).append(" TEXT, ")
                .append(Box.BOX_SCENARIO_ID).append(" TEXT, ")
                .append(Box.CPU_TYPE).append(" TEXT, ")
                .append(Box.CPU_OS).append(" TEXT, ")
                .append(Box.FIRMWARE_VERSION).append(" TEXT, ")
                .append(Box.TRACKS).append(" TEXT )");

        return sqlCreateEntries.toString();

    }

    private String sqlDeleteBox(){

        StringBuilder sqlCreateEntries = new StringBuilder();

        sqlCreateEntries.append("DROP TABLE IF EXISTS ")
                .append(BOX_TABLE);

        return sqlCreateEntries.toString();
    }

    /**
     * Builds thirteen text columns and no UUID column. Rows can therefore be told apart only by
     * values such as TEST_SESSION_ID and BOX_ID, and two identical rows can coexist.
     */
    private String sqlCreateBoxScenario() {

        StringBuilder sqlCreateEntries = new StringBuilder();

        // SCORE, NUMBER_OF_FAULT_TRACKS, CREATED_AT and ENDED_AT are TEXT, so numeric or time
        // comparisons on them follow string order unless the strings are written in a sortable
        // form.
        sqlCreateEntries.append("CREATE TABLE ")
                .append(BOX_SCENARIO_TABLE).append(" (")
                .append(BoxScenario.TEST_SESSION_ID).append(" TEXT, ")
                .append(BoxScenario.BOX_ID).append(" TEXT, ")
                .append(BoxScenario.BOX_TEMPLATE_ID).append(" TEXT, ")
                .append(BoxScenario.CABLE_ID).append(" TEXT, ")
                .append(BoxScenario.BOX_LABEL).append(" TEXT, ")
                .append(BoxScenario.CABLE_LABEL).append(" TEXT, ")
                .append(BoxScenario.NUMBER_OF_FAULT_TRACKS).append(" TEXT, ")
                .append(BoxScenario.TRACKS).append(" TEXT, ")
                .append(BoxScenario.CREATED_AT).append(" TEXT, ")
                .append(BoxScenario.ENDED_AT).append(" TEXT, ")
                .append(BoxScenario.SCORE).append(" TEXT, ")
                .append(BoxScenario.INSTRUCTOR_NOTES).append(" TEXT, ")
                .append(BoxScenario.STUDENT_NOTES).append(" TEXT )");

        return sqlCreateEntries.toString();

    }

    private String sqlDeleteBoxScenario(){

        StringBuilder sqlCreateEntries = new StringBuilder();

        sqlCreateEntries.append("DROP TABLE IF EXISTS ")
                .append(BOX_SCENARIO_TABLE);

        return sqlCreateEntries.toString();
    }

    /**
     * Track is the only table mixing affinities. INDEX is INTEGER, six flags are BOOLEAN and so
     * get NUMERIC affinity, ACTION_DEFAULT is TEXT, and the remaining eight columns are REAL.
     */
    private String sqlCreateTrack() {

        StringBuilder sqlCreateEntries = new StringBuilder();

        // REAL affinity turns integer input into floating point, so writing 12 to NOMINAL_VOLTAGE
        // reads back as 12.0. Text that looks like a number is converted the same way, while other
        // text is stored unchanged.
        sqlCreateEntries.append("CREATE TABLE ")
                .append(TRACK_TABLE).append(" (")
                .append(Track.UUID).append(" TEXT, ")
                .append(Track.BOX_ID).append(" TEXT, ")
                .append(Track.INDEX).append(" INTEGER, ")
                .append(Track.PULL_UP).append(" BOOLEAN, ")
                .append(Track.PULL_DOWN).append(" BOOLEAN, ")
                .append(Track.OPEN_CIRCUIT).append(" BOOLEAN, ")
                .append(Track.SHORT_CIRCUIT).append(" BOOLEAN, ")
                .append(Track.PWM).append(" BOOLEAN, ")
                .append(Track.POTENTIOMETER).append(" BOOLEAN, ")
                .append(Track.ACTION_DEFAULT).append(" TEXT, ")
                .append(Track.VALUE).append(" REAL, ")
                .append(Track.VALUE_DEFAULT).append(" REAL, ")
                .append(Track.VALUE_MIN).append(" REAL, ")
                .append(Track.VALUE_MAX).append(" REAL, ")
                .append(Track.NOMINAL_VOLTAGE).append(" REAL, ")
                .append(Track.CURRENT_RATING).append(" REAL, ")
                .append(Track.CURRENT_DIRECTION).append(" REAL, ")
                .append(Track.SIGNAL_TYPE).append(" REAL )");

        return sqlCreateEntries.toString();

    }

    private String sqlDeleteTrack(){

        StringBuilder sqlCreateEntries = new StringBuilder();

        sqlCreateEntries.append("DROP TABLE IF EXISTS ")
                .append(TRACK_TABLE);

        return sqlCreateEntries.toString();
    }

    /**
     * Builds sixteen text columns, including times, estimated duration, score and scenario count.
     */
    private String sqlCreateTestSession() {

        StringBuilder sqlCreateEntries = new StringBuilder();

        // SITE_NAME, INSTRUCTOR_NAME and STUDENT_NAME sit next to the matching ID columns, so a
        // row can be read without a join. These copies are not kept in step with Site or Account
        // by the schema.
        sqlCreateEntries.append("CREATE TABLE ")
                .append(TEST_SESSION_TABLE).append(" (")
                .append(TestSession.UUID).append(" TEXT, ")
                .append(TestSession.LABEL).append(" TEXT, ")
                .append(TestSession.SITE_ID).append(" TEXT, ")
                .append(TestSession.INSTRUCTOR_ID).append(" TEXT, ")
                .append(TestSession.STUDENT_ID).append(" TEXT, ")
                .append(TestSession.VEHICLE_TYPE).append(" TEXT, ")
                .append(TestSession.VIN).append(" TEXT, ")
                .append(TestSession.ESTIMATED_DURATION).append(" TEXT, ")
                .append(TestSession.STARTS_AT).append(" TEXT, ")
                .append(TestSession.STARTED_AT).append(" TEXT, ")
                .append(TestSession.ENDED_AT).append(" TEXT, ")
                .append(TestSession.SCORE).append(" TEXT, ")
                .append(TestSession.SITE_NAME).append(" TEXT, ")
                .append(TestSession.INSTRUCTOR_NAME).append(" TEXT, ")
                .append(TestSession.STUDENT_NAME).append(" TEXT, ")
                .append(TestSession.NUMBER_SCENARIOS).append(" TEXT )");

        return sqlCreateEntries.toString();

    }

    private String sqlDeleteTestSession(){

        StringBuilder sqlCreateEntries = new StringBuilder();

        sqlCreateEntries.append("DROP TABLE IF EXISTS ")
                .append(TEST_SESSION_TABLE);

        return sqlCreateEntries.toString();
    }

    /**
     * Builds six text columns; this is the last table onCreate creates and the last one onUpgrade
     * drops.
     */
    private String sqlCreateConnector() {

        StringBuilder sqlCreateEntries = new StringBuilder();

        // ACCOUNT_ID and SITE_ID link a connector to an account and a site only by matching
        // values. TEMPLATE_NAME stores a name rather than an ID.
        sqlCreateEntries.append("CREATE TABLE ")
                .append(CONNECTOR_TABLE).append(" (")
                .append(Connector.UUID).append(" TEXT, ")
                .append(Connector.ACCOUNT_ID).append(" TEXT, ")
                .append(Connector.SITE_ID).append(" TEXT, ")
                .append(Connector.LABEL).append(" TEXT, ")
                .append(Connector.TEMPLATE_NAME).append(" TEXT,")
                .append(Connector.DESCRIPTION).append(" TEXT )");

        return sqlCreateEntries.toString();

    }

    /**
     * Produces DROP TABLE IF EXISTS Connector, the final statement onUpgrade runs before it calls
     * onCreate.
     */
    private String sqlDeleteConnector(){

        StringBuilder sqlCreateEntries = new StringBuilder();

        sqlCreateEntries.append("DROP TABLE IF EXISTS ")
                .append(CONNECTOR_TABLE);

        return sqlCreateEntries.toString();
    }

}
