/*
 * Holds one cloud account's identity, credentials and connect token, and moves them to and from an
 * Android Bundle. restoreFromBundle reads the same seven keys that toBundle writes, so a bundle
 * written by one restores in the other. The modified flag is not carried by either method, and
 * clone leaves it false.
 */
package com.lanvolio.unixbased.cloud;

import android.os.Bundle;

import com.lanvolio.unixbased.common.DataConverter;
import com.lanvolio.unixbased.net.HttpClient;

public class CloudConnectInfo extends HttpClient.HttpResult {
  public String idx = null;
  public String userId = null;
  public String password = null;
  public String userName = null;
  public String phone = null;
  public String email = null;
  public String connectToken = null;
  public boolean modified;

  public CloudConnectInfo() {
  }

  public CloudConnectInfo(String userId, String userPass) {
    this.userId = userId;
    this.password = userPass;
  }

  public void restoreFromBundle(Bundle b) {
    this.userId = b.getString("id");
    this.password = b.getString("pw");
    this.userName = b.getString("name");
    this.phone = b.getString("phone");
    this.email = b.getString("email");
    this.connectToken = b.getString("connectToken");
    this.idx = b.getString("idx");
  }

  /**
   * A null userId still gives a key, "cloud_connect:null", through Java string concatenation.
   */
  public String cacheKey() {
    return "cloud_connect:" + userId;
  }

  /**
   * Null or empty passwords stay as they are. "********abc" becomes "abc"; any other text is
   * replaced by its DataConverter.sha256 digest. A second call on a result that was hashed hashes
   * it again, so call this once per value.
   */
  public void encodePassword() {
    if (this.password != null && !this.password.isEmpty()) {
      // A "********" prefix marks a password that is already encoded
      if (this.password.startsWith("********"))
        this.password = this.password.substring(8);
      else
        this.password = DataConverter.sha256(this.password);
    }
  }

  public Bundle toBundle() {
    Bundle b = new Bundle();
    b.putString("id", userId);
    b.putString("pw", password);
    b.putString("name", userName);
    b.putString("phone", phone);
    b.putString("email", email);
    b.putString("connectToken", connectToken);
    b.putString("idx", idx);
    return b;
  }
  
  @Override
  public CloudConnectInfo clone() {
    // Builds a new object field by field through the two-argument constructor, so modified starts
    // false on the copy.
    CloudConnectInfo clone = new CloudConnectInfo(userId, password);
    clone.idx = idx;
    clone.userName = userName;
    clone.phone = phone;
    clone.email = email;
    clone.connectToken = connectToken;
    return clone;
  }
}
