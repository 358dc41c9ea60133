/*
 * Holds one log record as five independent text fields, with plain getters and setters and no
 * checks, so any field may be null until set.
 */
package com.kg.kgprotech.util;

public class LogBox {

    private String connector;
    private String track;
    private String fault;
    /**
     * Kept as text exactly as given; nothing here parses or checks a date format.
     */
    private String dateTime;
    /**
     * Catch-all for record details that fit none of the other fields.
     */
    private String other;

    public String getConnector() {
        return connector;
    }

    public void setConnector(String connector) {
        this.connector = connector;
    }

    public String getTrack() {
        return track;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    public String getFault() {
        return fault;
    }

    public void setFault(String fault) {
        this.fault = fault;
    }

    public String getDateTime()
    {
        return dateTime;
    }
    public void setDateTime(String dateTime)
    {
        this.dateTime=dateTime;
    }
    public String getOther()
    {
        return other;
    }
    public void setOther(String other)
    {
        this.other=other;
    }
}
