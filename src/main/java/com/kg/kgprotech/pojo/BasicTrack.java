package com.kg.kgprotech.pojo;

import android.content.Context;

import com.google.gson.JsonObject;
import com.kg.kgprotech.R;

import java.io.Serializable;

/**
 * One track setting: which track, which action code and a value. Action codes run from 1 to 6.
 * getActionName gives their names.
 */
public class BasicTrack implements Serializable {

    private Context mContext;
    private int index;
    private int action;
    private float value;

    /**
     * get Name of actions
     *
     * @param context context
     * @return action name based on action value.
     */
    public String getActionName(Context context) {
        String name = "";
        // Codes 1 to 6 map to string resources. Any other code, including the 0 of a fresh
        // instance, gives an empty string, not an error.
        switch (action) {
            case 1:
                name = context.getString(R.string.pull_up);
                break;
            case 2:
                name = context.getString(R.string.pull_down);
                break;
            case 3:
                name = context.getString(R.string.open_circuit);
                break;
            case 4:
                name = context.getString(R.string.pwm);
                break;
            case 5:
                name = context.getString(R.string.potentiometer);
                break;
            case 6:
                name = context.getString(R.string.voltage_divider);
                break;
        }
        return name;
    }

    /**
     * Same mapping as above, but for a code passed in instead of this track's action. Keep both
     * switches in step when adding a code.
     */
    public String getActionName(Context context, int selectedActionValue) {
        String name = "";
        switch (selectedActionValue) {
            case 1:
                name = context.getString(R.string.pull_up);
                break;
            case 2:
                name = context.getString(R.string.pull_down);
                break;
            case 3:
                name = context.getString(R.string.open_circuit);
                break;
            case 4:
                name = context.getString(R.string.pwm);
                break;
            case 5:
                name = context.getString(R.string.potentiometer);
                break;
            case 6:
                name = context.getString(R.string.voltage_divider);
                break;
        }
        return name;
    }

    /**
     * @return get Index of track
     */
    public int getIndex() {
        return index;
    }

    /**
     * @param index set track index.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * @return get selected action
     */
    public int getAction() {
        return action;
    }

    /**
     * @param action set selected action on track
     */
    public void setAction(int action) {
        this.action = action;
    }

    /**
     * @return get selected value on track
     */
    public float getValue() {
        return value;
    }

    /**
     * @param value set selected value on track
     */
    public void setValue(float value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // The output is JSON text. Example: index 2, action 5, value 0.5 gives
        // {"index":2,"action":5,"value":0.5}. Action 1 gives {"index":2,"action":1}.
        JsonObject json = new JsonObject();
        json.addProperty("index", index);
        json.addProperty("action", action);
        // only the value-based actions (pwm, potentiometer, voltage divider) carry a value
        if (action > 3) {
            json.addProperty("value", value);
        }
        return json.toString();
    }

}
