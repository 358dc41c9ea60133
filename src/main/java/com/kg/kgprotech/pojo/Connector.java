/*
 * Holds one connector row as six Strings named after its column constants. Being Serializable, it
 * is passed between screens under EXTRA; BoxSessionTest hands back a Connector that has only uuid
 * and label set.
 */
package com.kg.kgprotech.pojo;

import java.io.Serializable;

/**
 * A cable (connector) that joins a fault box to the vehicle.
 */

public class Connector implements Serializable {

    /**
     * Intent key and SQLite column names of the fields below.
     */
    public static String EXTRA = "mConnectorExtra";
    public static String UUID = "UUID";
    public static String ACCOUNT_ID = "AccountID";
    public static String SITE_ID = "SiteID";
    public static String LABEL = "Label";
    public static String TEMPLATE_NAME = "TemplateName";
    public static String DESCRIPTION = "Description";

    private String uuid;
    private String accountID;
    private String siteID;
    private String label;
    private String templateName;
    private String description;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Copy with the same field values, used when a connector moves to another slot.
     */
    @Override
    public Connector clone() {
        // Builds the copy through the setters rather than super.clone(), so the class needs no
        // Cloneable and no CloneNotSupportedException can arise; the copy refers to the same
        // String objects, which cannot change.
        Connector connector = new Connector();
        connector.setUuid(this.uuid);
        connector.setAccountID(this.accountID);
        connector.setSiteID(this.siteID);
        connector.setLabel(this.label);
        connector.setTemplateName(this.templateName);
        connector.setDescription(this.description);
        return connector;
    }
}
