/*
 * Converts a Gson element to a string, so callers get an empty string for a missing element, a
 * JSON null, or the text "null".
 */
package com.kg.kgprotech.util;

import android.util.Log;

import com.google.gson.JsonElement;

public class JsonUtil {

    public String getNullAsEmptyString(JsonElement parent)
    {
        Log.e("ecgfs","null?");
        if (parent == null)
        {
            return "";
        }
        else
        {
            if(parent.isJsonNull())
            {
                return "";
            }
            else if(parent.getAsString().equals("null"))
            {
                return "";
            }
            else {
                return parent.getAsString();
            }
        }
    }
}
