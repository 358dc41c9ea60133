/*
 * Data holder for one scenario run on a box, linking a test session, a box, its template and a
 * cable, with labels, timing, score and notes. All scalar values are Strings stored exactly as
 * set, with no parsing or checks. The static constants are the key names for moving these values
 * in and out of maps, JSON or extras, and EXTRA is the extra name for passing the whole object.
 * Its track list holds BasicTrack items, whose toString gives a small JSON object per track.
 */
package com.kg.kgprotech.pojo;

import java.io.Serializable;
import java.util.ArrayList;

public class BoxScenario implements Serializable{

    /**
     * The test session id is keyed by "UUID", the same text that Box and Track use for their UUID
     * keys, so a flat map mixing these objects would overwrite one value with another.
     */
    public static String EXTRA = "BoxScenario";
    public static String TEST_SESSION_ID = "UUID";
    public static String BOX_ID = "BoxId";
    public static String BOX_TEMPLATE_ID = "BoxTemplateID";
    public static String CABLE_ID = "CableId";
    public static String BOX_LABEL = "BoxLabel";
    public static String CABLE_LABEL = "CableLabel";
    public static String NUMBER_OF_FAULT_TRACKS = "NumberOfFaultTracks";
    public static String TRACKS = "Tracks";
    public static String CREATED_AT = "CreatedAt";
    public static String ENDED_AT = "EndedAt";
    public static String SCORE = "Score";
    public static String INSTRUCTOR_NOTES = "InstructorNotes";
    public static String STUDENT_NOTES ="StudentNotes";

    private String boxScenarioID;
    private String testSessionID;
    private String boxID;
    private String boxTemplateID;
    private String cableID;
    private String boxLabel;
    private String cableLabel;
    /**
     * The count and the score are Strings, so any arithmetic or comparison needs parsing at the
     * caller, with null handled first.
     */
    private String numberOfFaultTracks;
    /**
     * Timestamps are stored as raw text; no format is enforced here, so sorting or comparing them
     * depends on the format the caller supplies.
     */
    private String createdAt;
    private String endedAt;
    private String score;
    private String instructorNotes;
    private String studentNotes;
    /**
     * Holds BasicTrack, not Track: each entry carries an int index, an int action code and a float
     * value, and its toString writes the value only when the action code is above 3.
     */
    private ArrayList<BasicTrack> tracks;


    public String getBoxScenarioID() {
        return boxScenarioID;
    }

    public void setBoxScenarioID(String boxScenarioID) {
        this.boxScenarioID = boxScenarioID;
    }

    public String getTestSessionID() {
        return testSessionID;
    }

    public void setTestSessionID(String testSessionID) {
        this.testSessionID = testSessionID;
    }

    public String getBoxID() {
        return boxID;
    }

    public void setBoxID(String boxID) {
        this.boxID = boxID;
    }

    public String getBoxTemplateID() {
        return boxTemplateID;
    }

    public void setBoxTemplateID(String boxTemplateID) {
        this.boxTemplateID = boxTemplateID;
    }

    public String getCableID() {
        return cableID;
    }

    public void setCableID(String cableID) {
        this.cableID = cableID;
    }

    public String getBoxLabel() {
        return boxLabel;
    }

    public void setBoxLabel(String boxLabel) {
        this.boxLabel = boxLabel;
    }

    public String getCableLabel() {
        return cableLabel;
    }

    public void setCableLabel(String cableLabel) {
        this.cableLabel = cableLabel;
    }

    public String getNumberOfFaultTracks() {
        return numberOfFaultTracks;
    }

    public void setNumberOfFaultTracks(String numberOfFaultTracks) {
        this.numberOfFaultTracks = numberOfFaultTracks;
    }

    public ArrayList<BasicTrack> getTracks() {
        return tracks;
    }

    public void setTracks(ArrayList<BasicTrack> tracks) {
        this.tracks = tracks;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getEndedAt() {
        return endedAt;
    }

    public void setEndedAt(String endedAt) {
        this.endedAt = endedAt;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getInstructorNotes() {
        return instructorNotes;
    }

    public void setInstructorNotes(String instructorNotes) {
        this.instructorNotes = instructorNotes;
    }

    public String getStudentNotes() {
        return studentNotes;
    }

    public void setStudentNotes(String studentNotes) {
        this.studentNotes = studentNotes;
    }
}
