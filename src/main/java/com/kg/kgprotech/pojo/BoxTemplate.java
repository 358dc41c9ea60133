/*
 * Data holder for a box template: a java.util.UUID id plus label, controller, controller OS,
 * metadata and firmware strings, with String constants as key names. Unlike Box and Track, it does
 * not implement Serializable, so it cannot travel inside a Serializable object.
 */
package com.kg.kgprotech.pojo;

import java.util.UUID;

public class BoxTemplate {

    public static String UUID = "UUID";
    public static String LABEL = "Label";
    public static String CONTROLLER_ENUM = "Controller";
    public static String CONTROLLER_OS = "ControllerOS";
    public static String METADATA = "Metadata";
    public static String FIRMWARE_VERSION = "FirmwareVersion";

    /**
     * The type UUID here still means java.util.UUID even though the class declares a String field
     * named UUID, because Java looks up type names and variable names separately.
     */
    private UUID uuid;
    private String label;
    private String controllerEnum;
    private String controllerOS;
    private String metadata;
    private String firmwareVersion;

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getControllerEnum() {
        return controllerEnum;
    }

    public void setControllerEnum(String controllerEnum) {
        this.controllerEnum = controllerEnum;
    }

    public String getControllerOS() {
        return controllerOS;
    }

    public void setControllerOS(String controllerOS) {
        this.controllerOS = controllerOS;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
}
