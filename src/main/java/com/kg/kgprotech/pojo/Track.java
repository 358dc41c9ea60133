/*
 * Data holder for one track of a box, with each option flag and each numeric setting stored as a
 * String. Six flags mark which actions are enabled, and the isX methods read them, treating only
 * the exact text "true" as set. getType builds on those checks to return one action name for the
 * track. Per-action default, minimum and maximum values are kept as separate fields, and the
 * static constants are the key names for reading and writing these values elsewhere.
 */
package com.kg.kgprotech.pojo;

import java.io.Serializable;

/**
 * model class for track
 */
public class Track implements Serializable{

    /**
     * The keys are static and not final, so reassigning one affects every caller, and no instance
     * method reads them.
     */
    public static String UUID = "UUID";
    public static String BOX_ID = "BoxId";
    public static String INDEX = "TrackIndex";
    public static String PULL_UP = "PullUp";
    public static String PULL_DOWN = "PullDown";
    public static String OPEN_CIRCUIT = "OpenCircuit";
    public static String SHORT_CIRCUIT = "ShortCircuit";
    public static String PWM = "PWM";
    public static String POTENTIOMETER = "Potentiometer";
    public static String VOLTAGE_DIVIDER = "VoltageDivider";
    public static String ACTION_DEFAULT = "ActionDefault";
    public static String VALUE = "Value";
    public static String VALUE_DEFAULT = "ValueDefault";
    public static String VALUE_MIN = "ValueMin";
    public static String VALUE_MAX = "ValueMax";
    public static String NOMINAL_VOLTAGE = "NominalVoltage";
    public static String CURRENT_RATING = "CurrentRating";
    public static String CURRENT_DIRECTION = "CurrentDirection";
    public static String SIGNAL_TYPE = "SignalType";

    /**
     * The flags are text, not booleans: callers set them to strings and the is methods compare
     * them, so "True" or "1" count as off.
     */
    private String index;
    private String defaultAction;
    private String pullUp;
    private String pullDown;
    private String openCircuit;
    private String pwm;
    private String potentiometer;
    private String defaultValue;
    private String voltage;
    private String currentRating;
    private String voltageDivider;
    /**
     * Each value-based mode has its own default, min and max, all as unparsed Strings, with no
     * check here that min is at most default and default at most max.
     */
    private String pwmValueDefault;
    private String pwmValueMin;
    private String pwmValueMax;
    private String potentiometerValueDefault;
    private String potentiometerValueMin;
    private String potentiometerValueMax;
    private String potentialDividerValueDefault;
    private String potentialDividerValueMin;
    private String potentialDividerValueMax;


    /**
     * Each check is a separate if, not else-if, so every true flag overwrites the previous one and
     * the last match in the order pullUp, pullDown, openCircuit, pwm, potentiometer,
     * voltageDivider wins. For example, pullUp "true" and pwm "true" give "pwm". With no flag set
     * the result is "".
     */
    public String getType() {

        String type = "";

        if (isPullUp()){
            type = "pullUp";
        }if (isPullDown()){
            type = "pullDown";
        }if (isOpenCircuit()){
            type = "openCircuit";
        }if (isPwm()){
            type ="pwm";
        }if (isPotentiometer()){
            type = "potentiometer";
        }if (isVoltageDivider()){
            type = "voltageDivider";
        }

        return type;
    }

    public boolean isPullUp() {
        // A null flag reads as false, and equals is case-sensitive, so only the exact lowercase
        // "true" turns the flag on; the other five checks follow the same rule.
        return pullUp==null ? false : pullUp.equals("true");
    }

    public boolean isPullDown() {
        return pullDown==null ? false : pullDown.equals("true");
    }

    public boolean isOpenCircuit() {
        return openCircuit==null ? false : openCircuit.equals("true");
    }

    public boolean isPwm() {
        return pwm==null ? false : pwm.equals("true");
    }

    public boolean isPotentiometer() {
        return potentiometer==null ? false : potentiometer.equals("true");
    }

    public boolean isVoltageDivider() {
        return voltageDivider==null ? false : voltageDivider.equals("true");
    }

    /**
     * The index is a String here, while BasicTrack stores it as an int, so moving between the two
     * needs parsing or formatting.
     */
    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getDefaultAction() {
        return defaultAction;
    }

    public void setDefaultAction(String defaultAction) {
        this.defaultAction = defaultAction;
    }

    public String getPullUp() {
        return pullUp;
    }

    public void setPullUp(String pullUp) {
        this.pullUp = pullUp;
    }

    public String getPullDown() {
        return pullDown;
    }

    public void setPullDown(String pullDown) {
        this.pullDown = pullDown;
    }

    public String getOpenCircuit() {
        return openCircuit;
    }

    public void setOpenCircuit(String openCircuit) {
        this.openCircuit = openCircuit;
    }

    public String getPwm() {
        return pwm;
    }

    public void setPwm(String pwm) {
        this.pwm = pwm;
    }

    public String getPotentiometer() {
        return potentiometer;
    }

    public void setPotentiometer(String potentiometer) {
        this.potentiometer = potentiometer;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Voltage and current rating are free text; no unit or number format is enforced.
     */
    public String getVoltage() {
        return voltage;
    }

    public void setVoltage(String voltage) {
        this.voltage = voltage;
    }

    public String getCurrentRating() {
        return currentRating;
    }

    public void setCurrentRating(String currentRating) {
        this.currentRating = currentRating;
    }

    public String getVoltageDivider() {
        return voltageDivider;
    }

    public void setVoltageDivider(String voltageDivider) {
        this.voltageDivider = voltageDivider;
    }

    public String getPwmValueDefault() {
        return pwmValueDefault;
    }

    public void setPwmValueDefault(String pwmValueDefault) {
        this.pwmValueDefault = pwmValueDefault;
    }

    public String getPwmValueMin() {
        return pwmValueMin;
    }

    public void setPwmValueMin(String pwmValueMin) {
        this.pwmValueMin = pwmValueMin;
    }

    public String getPwmValueMax() {
        return pwmValueMax;
    }

    public void setPwmValueMax(String pwmValueMax) {
        this.pwmValueMax = pwmValueMax;
    }

    public String getPotentiometerValueDefault() {
        return potentiometerValueDefault;
    }

    public void setPotentiometerValueDefault(String potentiometerValueDefault) {
        this.potentiometerValueDefault = potentiometerValueDefault;
    }

    public String getPotentiometerValueMin() {
        return potentiometerValueMin;
    }

    public void setPotentiometerValueMin(String potentiometerValueMin) {
        this.potentiometerValueMin = potentiometerValueMin;
    }

    public String getPotentiometerValueMax() {
        return potentiometerValueMax;
    }

    public void setPotentiometerValueMax(String potentiometerValueMax) {
        this.potentiometerValueMax = potentiometerValueMax;
    }

    public String getPotentialDividerValueDefault() {
        return potentialDividerValueDefault;
    }

    public void setPotentialDividerValueDefault(String potentialDividerValueDefault) {
        this.potentialDividerValueDefault = potentialDividerValueDefault;
    }

    public String getPotentialDividerValueMin() {
        return potentialDividerValueMin;
    }

    public void setPotentialDividerValueMin(String potentialDividerValueMin) {
        this.potentialDividerValueMin = potentialDividerValueMin;
    }

    public String getPotentialDividerValueMax() {
        return potentialDividerValueMax;
    }

    /**
     * Plain setter written on one line like the other accessors; the value is stored unparsed with
     * no range check.
     */
    public void setPotentialDividerValueMax(String potentialDividerValueMax) { this.potentialDividerValueMax = potentialDividerValueMax; }
}
