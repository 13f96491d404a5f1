package com.lanvolio.unixbased.net;

import org.json.JSONObject;

/**
 * The reply reader of the web API: JsonParams under the name WebApi uses.
 */
public class JsonWrapper extends JsonParams {
  public JsonWrapper(JSONObject json) {
    super(json);
  }
}
