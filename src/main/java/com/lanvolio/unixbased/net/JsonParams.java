/*
 * Wraps a JSONObject that may be null and reads from it leniently. A null wrapper, a missing key
 * or a JSON null all return the caller's default instead of throwing. The getX methods pass null,
 * 0 or false as that default to the matching optX method. Int and boolean values are first read
 * with json.getString and then converted by DataConverter, so both 5 and "5" can yield 5.
 */
package com.lanvolio.unixbased.net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanvolio.unixbased.common.DataConverter;

public class JsonParams {
  private JSONObject json;

  public JsonParams(JSONObject json) {
    this.json = json;
  }

  public String optString(String key, String defaultValue) throws JSONException {
    return (null != json && json.has(key) && !json.isNull(key)) ? json.getString(key) : defaultValue;
  }

  public int getInt(String key) throws JSONException {
    return optInt(key, 0);
  }

  public JSONArray getJSONArray(String key) throws JSONException {
    // org.json's isNull is also true for an absent key, so a missing key returns null here. A
    // present value that is not an array still throws JSONException.
    return (null == json || json.isNull(key)) ? null : json.getJSONArray(key);
  }

  public String getString(String key) throws JSONException {
    return optString(key, null);
  }

  @Override
  public String toString() {
    return json == null ? "null" : json.toString();
  }

  public boolean getBoolean(String key) throws JSONException {
    return optBoolean(key, false);
  }

  public boolean optBoolean(String key, boolean defaultValue) throws JSONException {
    return (null != json && json.has(key) && !json.isNull(key)) ? DataConverter.toBooleanOrDefault(json.getString(key), defaultValue)  : defaultValue;
  }

  public int optInt(String key, int defaultValue) throws JSONException {
    return (null != json && json.has(key) && !json.isNull(key)) ? DataConverter.toIntOrDefault(json.getString(key), defaultValue) : defaultValue;
  }
}
