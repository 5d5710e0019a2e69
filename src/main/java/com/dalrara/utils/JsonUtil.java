package com.dalrara.utils;

import org.json.JSONObject;

public class JsonUtil {
    /**
     * A null jsonObject also yields an empty string, since every exception is caught.
     */
    public static String getString(JSONObject jsonObject, String key){
        String str="";
        try{
            str=jsonObject.getString(key);
        }catch (Exception e){
            // missing or non-string value yields an empty string
        }

        return str;

    }
}
