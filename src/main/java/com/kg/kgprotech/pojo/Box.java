/*
 * Data holder for one box, filled and read only through its getters and setters, with every scalar
 * kept as a String. The public static constants are the key names that other code can use to move
 * a box's values in and out of maps, JSON or intent extras. The class implements Serializable, so
 * a whole Box, including its Track list, can be passed as one extra. clone builds a new Box field
 * by field through the setters.
 */
package com.kg.kgprotech.pojo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Model class for boxes
 */

public class Box implements Serializable {

    /**
     * These keys are static but not final, so assigning one changes it for every user of the class
     * at once; Box instances only store values and never read these keys.
     */
    public static String EXTRA="mBoxExtra";
    public static String UUID="UUID";
    public static String BOX_TEMPLATE_ID="BoxTemplateId";
    public static String LABEL="Label";
    public static String NUMBER_OF_TRACKS="NumberOfTracks";
    public static String SITE_ID="SiteID";
    public static String LAST_SEEN = "LastSeen";
    public static String RESPONSE_CODE="ResponseCode";
    public static String BOX_SCENARIO_ID ="BoxScenarioID";
    public static String CPU_TYPE = "CPUType";
    public static String CPU_OS = "CPUOS";
    public static String FIRMWARE_VERSION = "FirmwareVersion";
    public static String TRACKS="TRACKS";

    private String uuid;
    private String boxTemplateID;
    private String label;
    /**
     * Kept as a String, not a number, so callers must parse it themselves and handle null or
     * non-numeric text; nothing here ties it to the size of tracks.
     */
    private String numberOfTracks;
    private String siteID;
    private String lastSeenAt;
    private String responseCode;
    private String boxScenarioId;
    private String cpuType;
    private String cpuOS;
    private String firmwareVersion;
    /**
     * Null until setTracks is called; Track is Serializable too, which lets the whole box
     * serialize with its list.
     */
    private ArrayList<Track> tracks;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getBoxTemplateID() {
        return boxTemplateID;
    }

    public void setBoxTemplateID(String boxTemplateID) {
        this.boxTemplateID = boxTemplateID;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getNumberOfTracks() {
        return numberOfTracks;
    }

    public void setNumberOfTracks(String numberOfTracks) {
        this.numberOfTracks = numberOfTracks;
    }

    public String getSiteID() {
        return siteID;
    }

    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }

    public String getLastSeenAt() {
        return lastSeenAt;
    }

    public void setLastSeenAt(String lastSeenAt) {
        this.lastSeenAt = lastSeenAt;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getBoxScenarioId() {
        return boxScenarioId;
    }

    public void setBoxScenarioId(String boxScenarioId) {
        this.boxScenarioId = boxScenarioId;
    }

    public String getCpuType() {
        return cpuType;
    }

    public void setCpuType(String cpuType) {
        this.cpuType = cpuType;
    }

    public String getCpuOS() {
        return cpuOS;
    }

    public void setCpuOS(String cpuOS) {
        this.cpuOS = cpuOS;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public ArrayList<Track> getTracks() {
        return tracks;
    }

    public void setTracks(ArrayList<Track> tracks) {
        this.tracks = tracks;
    }

    /**
     * Covariant public override of Object.clone that never calls super.clone, so it needs no
     * Cloneable and throws no CloneNotSupportedException. Strings are immutable, so copying their
     * references is enough, but the tracks list is handed over as the same ArrayList object, so
     * adding or removing a track through either box shows in both. A new field must also get a
     * line here, or clones will silently leave it null.
     */
    @Override
    public Box clone() {
        Box box = new Box();
        box.setUuid(this.uuid);
        box.setBoxTemplateID(this.boxTemplateID);
        box.setLabel(this.label);
        box.setNumberOfTracks(this.numberOfTracks);
        box.setSiteID(this.siteID);
        box.setLastSeenAt(this.lastSeenAt);
        box.setResponseCode(this.responseCode);
        box.setBoxScenarioId(this.boxScenarioId);
        box.setCpuType(this.cpuType);
        box.setCpuOS(this.cpuOS);
        box.setFirmwareVersion(this.firmwareVersion);
        box.setTracks(this.tracks);
        return  box;
    }
}
