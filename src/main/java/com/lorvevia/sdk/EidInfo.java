/*
 * Parses one JSON string into its "info" object and the bytes of its Base64 "img" field. Each text
 * getter reads one key of info as a string and returns an empty string rather than throwing when
 * info is null or the key is missing. getImg passes the image bytes through eidJni's wltUnpack and
 * decodes the output as a Bitmap.
 */
package com.lorvevia.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class EidInfo {

    /**
     * Stays null when the JSON can't be parsed or lacks an "info" object; every getter and
     * toString check for that.
     */
    public JSONObject info = null;
    public byte[] imageBytes = null;

    public EidInfo(String json){
        try {
            // Steps run in order, so a missing "img" leaves info set but imageBytes null, while
            // unparsable text leaves both null; the exception is only printed.
            JSONObject jObject = new JSONObject(json);
            info = jObject.getJSONObject("info");
            imageBytes = Base64.decode(jObject.getString("img"), Base64.DEFAULT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the held object itself, so changes made by the caller show in every getter.
     */
    public JSONObject getInfo(){
        return info;
    }
    public String getIdType(){
        if (null == info)
            return "";
        try {
            // Android's getString coerces non-string values to text, e.g. a number 5 comes back as
            // "5"; a missing key throws and ends in "".
            return info.getString("idType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    public String getClassify(){
        if (null == info)
            return "";
        try {
            return info.getString("classify");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  "";
    }
    public String getName(){
        if (null == info)
            return "";
        try {
            return info.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getSex(){
        if (null == info)
            return "";
        try {
            return info.getString("sex");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    public String getNation(){
        if (null == info)
            return "";
        try {
            return info.getString("nation");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    public String getBirthDate(){
        if (null == info)
            return "";
        try {
            return info.getString("birthDate");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    public String getAddress(){
        if (null == info)
            return "";
        try {
            return info.getString("address");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    public String getIdnum(){
        if (null == info)
            return "";
        try {
            return info.getString("idnum");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    public String getSigningOrganization(){
        if (null == info)
            return "";
        try {
            return info.getString("signingOrganization");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    public String getBeginTime(){
        if (null == info)
            return "";
        try {
            return info.getString("beginTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    public String getEndTime(){
        if (null == info)
            return "";
        try {
            return info.getString("endTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    public Bitmap getImg(){
        // Returns null when unpacking yields null or no bytes; BitmapFactory also returns null for
        // bytes it cannot decode.
        byte[] bitmpBytes = EidJni.getInst().wltUnpack(imageBytes);
        if (null == bitmpBytes || bitmpBytes.length == 0)
            return null;
        return BitmapFactory.decodeByteArray(bitmpBytes, 0, bitmpBytes.length);
    }

    @Override
    public String toString() {
        // Only the info object is written out; the image bytes never appear.
        if (null == info)
            return "";
        return info.toString();
    }
}
