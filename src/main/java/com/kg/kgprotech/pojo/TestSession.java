/*
 * Holds one test-session row as sixteen Strings, keeping the site, instructor and student names
 * next to their ids. Counts and durations are text as well. It is Serializable so screens can pass
 * it in Intents. BoxSessionTest builds one with only uuid and studentId set and hands it to the
 * outgoing-call screen under the key mPickedTestSession, which differs from EXTRA.
 */
package com.kg.kgprotech.pojo;

import java.io.Serializable;

/**
 * A test session that an instructor runs for a student at a site. Timestamps are epoch values kept as text.
 */

public class TestSession implements Serializable {

    /**
     * Intent key and SQLite column names of the fields below.
     */
    public static String EXTRA = "mTestSessionExtra";
    public static String UUID = "UUID";
    public static String LABEL = "Label";
    public static String SITE_ID = "SiteID";
    public static String INSTRUCTOR_ID = "InstructorID";
    public static String STUDENT_ID = "StudentID";
    public static String VEHICLE_TYPE = "VehicleType";
    public static String VIN = "VIN";
    public static String ESTIMATED_DURATION = "EstimatedDuration";
    /**
     * StartsAt and StartedAt are separate columns, filled by insertTestSession from start_at and
     * started_at. On the server started_at is set only once the instructor starts the session, as
     * BoxSessionTest checks.
     */
    public static String STARTS_AT = "StartsAt";
    public static String STARTED_AT = "StartedAt";
    /**
     * Locally EndedAt holds an empty string while the session is open. BoxSessionTest expects it
     * to stay empty when ending fails and to be non-empty once the session ends. On the server
     * ended_at is in epoch seconds, 10 digits long like started_at.
     */
    public static String ENDED_AT = "EndedAt";
    public static String SCORE = "Score";
    /**
     * These three names are stored in the session row itself, matching insertTestSession's
     * site_name, instructor_name and student_name.
     */
    public static String SITE_NAME = "SiteName";
    public static String INSTRUCTOR_NAME = "InstructorName";
    public static String STUDENT_NAME = "StudentName";
    /**
     * The column is NumberOfScenarios, although the constant is named NUMBER_SCENARIOS.
     */
    public static String NUMBER_SCENARIOS = "NumberOfScenarios";

    private String uuid;
    private String label;
    private String siteId;
    private String instructorId;
    private String studentId;
    private String vehicleType;
    private String vin;
    private String estimatedDuration;
    private String startsAt;
    private String startedAt;
    private String endedAt;
    private String score;
    private String siteName;
    private String instructorName;
    private String studentName;
    private String numberOfScenarios;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getInstructorId() {
        return instructorId;
    }

    public void setInstructorId(String instructorId) {
        this.instructorId = instructorId;
    }

    public String getStudentId() {
        return studentId;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getEstimatedDuration() {
        return estimatedDuration;
    }

    public void setEstimatedDuration(String estimatedDuration) {
        this.estimatedDuration = estimatedDuration;
    }

    public String getStartsAt() {
        return startsAt;
    }

    public void setStartsAt(String startsAt) {
        this.startsAt = startsAt;
    }

    public String getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(String startedAt) {
        this.startedAt = startedAt;
    }

    public String getEndedAt() {
        return endedAt;
    }

    public void setEndedAt(String endedAt) {
        this.endedAt = endedAt;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getInstructorName() {
        return instructorName;
    }

    public void setInstructorName(String instructorName) {
        this.instructorName = instructorName;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public void setNumberOfScenarios(String numberOfScenarios) {
        this.numberOfScenarios = numberOfScenarios;
    }
}
