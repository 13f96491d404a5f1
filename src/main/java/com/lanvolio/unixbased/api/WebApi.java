/*
 * Wraps each cloud account, device and event endpoint in a static call. Every method builds a
 * request body and passes it with an anonymous JsonParser to HttpClient.request. The parser copies
 * the reply into the object given to its constructor, seen inside as item. The HTTP status, result
 * code and message end up on a CloudConnectInfo or HttpResult that the caller owns. The returned
 * boolean only says the status was below 400, while the object's success flag also needs result 0,
 * so callers must check both. Login, app initialization and the usable-device call also rewrite
 * the shared device list in GlobalState through parseAccountInfo and parseDeviceList, and
 * getDeviceConnectInfo refuses to run until that list has entries.
 */
package com.lanvolio.unixbased.api;

import android.util.Log;

import com.lanvolio.unixbased.cloud.AlertInfo;
import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.DataConverter;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.net.HttpClient;
import com.lanvolio.unixbased.net.JsonParser;
import com.lanvolio.unixbased.net.JsonWrapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebApi
{
    /**
     * Sends the user id, password and push token, then reads the result code, message, connect
     * token, account type, permissions and device list from the reply. The return value reflects
     * only the HTTP status. account.success also needs result 0 and a non-null connect token.
     */
    public static boolean logIn(final CloudConnectInfo account, final String pushToken)
    {
        String url = ServerConfig.apiBaseUrl + "LogIn";
        // Strips the base URL so the debug log shows only the endpoint name, such as "LogIn".
        // Every method below logs the same way.
        if (AppConfig.debug) Log.i("3R_WebApi", url.substring(ServerConfig.apiBaseUrl.length()));

        HttpClient.JsonParams reqParams = new HttpClient.JsonParams();
        reqParams.put("account_id", account.userId);
        reqParams.put("account_pw", account.password);
        reqParams.put("mobile_key", pushToken);
        reqParams.putInt("mobile_type", 11);
        reqParams.put("oem_code", "AMK");

        // The parser is built around the account object, so item inside parseJson is that same
        // account and the casts depend on it.
        JsonParser parser = new JsonParser(account)
        {
            @Override
            public void parseJson(Object json) throws JSONException
            {
                JsonWrapper params = new JsonWrapper((JSONObject) json);
                if (AppConfig.debug) Log.v("3R_WebApi", json.toString());

                ((CloudConnectInfo)item).resultCode = params.getInt("result");
                ((CloudConnectInfo)item).message = params.getString("result_message");

                // A missing or empty token leaves any token the account already held untouched,
                // and that token is what the success check below sees.
                String token = params.getString("connect_token");
                if (token != null && !token.isEmpty()) {
                    ((CloudConnectInfo)item).connectToken = token;
                }

                // Parse account info
                parseAccountInfo(params, (CloudConnectInfo)item);
            }
        };

        // The result code and token are read right after this returns, so the code relies on the
        // parser having filled them by then.
        account.statusCode = HttpClient.request(url, reqParams, null, parser);
        // For example, status 200 with result 0 and a token gives true and success true. Status
        // 200 with a non-zero result still returns true but leaves success false. Status 500 makes
        // both false.
        boolean success = account.statusCode < 400;
        account.success = success && account.resultCode == 0 && account.connectToken != null;
        return success;
    }

    /**
     * Sends only the connect token. The token stays on the account after the call, and success
     * needs status below 400 and result 0.
     */
    public static boolean logOut(final CloudConnectInfo account)
    {
        String url = ServerConfig.apiBaseUrl + "LogOut";
        if (AppConfig.debug) Log.i("3R_WebApi", url.substring(ServerConfig.apiBaseUrl.length()));

        HttpClient.JsonParams reqParams = new HttpClient.JsonParams();
        reqParams.put("connect_token", account.connectToken);

        JsonParser parser = new JsonParser(account)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonWrapper params = new JsonWrapper((JSONObject) json);
                if (AppConfig.debug) Log.v("3R_WebApi", json.toString());
                ((CloudConnectInfo)item).resultCode = params.getInt("result");
                ((CloudConnectInfo)item).message = params.getString("result_message");
            }
        };

        account.statusCode = HttpClient.request(url, reqParams, null, parser);
        boolean success = account.statusCode < 400;
        account.success = success && account.resultCode == 0;
        return success;
    }

    /**
     * Registers the push token again under an existing connect token, without sending credentials.
     * Like logIn, it refreshes the account type, the permissions and the global device list
     * through parseAccountInfo.
     */
    public static boolean initializeForApp(final CloudConnectInfo account, final String pushToken)
    {
        String url = ServerConfig.apiBaseUrl + "InitializedForApp";
        if (AppConfig.debug) Log.i("3R_WebApi", url.substring(ServerConfig.apiBaseUrl.length()));

        HttpClient.JsonParams reqParams = new HttpClient.JsonParams();
        reqParams.put("connect_token", account.connectToken);
        reqParams.put("mobile_key", pushToken);
        reqParams.put("oem_code", "AMK");

        JsonParser parser = new JsonParser(account)
        {
            @Override
            public void parseJson(Object json) throws JSONException
            {
                JsonWrapper params = new JsonWrapper((JSONObject) json);
                if (AppConfig.debug) Log.v("3R_WebApi", json.toString());

                ((CloudConnectInfo)item).resultCode = params.getInt("result");
                ((CloudConnectInfo)item).message = params.getString("result_message");

                // This rewrites account.modified and replaces GlobalState's device list, just as a
                // fresh login does.
                parseAccountInfo(params, (CloudConnectInfo)item);
            }
        };

        account.statusCode = HttpClient.request(url, reqParams, null, parser);
        boolean success = account.statusCode < 400;
        // The parser here never writes connectToken, so the null check tests the token that was
        // sent in the request.
        account.success = success && account.resultCode == 0 && account.connectToken != null;
        return success;
    }

    /**
     * Sends the connect token together with the account's id and password, using the cloud_id and
     * cloud_pw field names. The outcome lands on account.
     */
    public static boolean withdraw(final CloudConnectInfo account)
    {
        String url = ServerConfig.apiBaseUrl + "Withdrawal";
        if (AppConfig.debug) Log.i("3R_WebApi", url.substring(ServerConfig.apiBaseUrl.length()));

        HttpClient.JsonParams reqParams = new HttpClient.JsonParams();
        reqParams.put("connect_token", account.connectToken);
        reqParams.put("cloud_id", account.userId);
        reqParams.put("cloud_pw", account.password);

        JsonParser parser = new JsonParser(account)
        {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonWrapper params = new JsonWrapper((JSONObject) json);
                if (AppConfig.debug) Log.v("3R_WebApi", json.toString());
                ((CloudConnectInfo)item).resultCode = params.getInt("result");
                ((CloudConnectInfo)item).message = params.getString("result_message");
            }
        };

        account.statusCode = HttpClient.request(url, reqParams, null, parser);
        boolean success = account.statusCode < 400;
        account.success = success && account.resultCode == 0;
        return success;
    }

    /**
     * Posts the text form-encoded to ServerConfig.logUploadUrl as a named file. The reply carries
     * no result code, so only the boolean from upload reports the outcome.
     */
    public static boolean sendLogText(String text)
    {
        String url = ServerConfig.logUploadUrl;
        if (AppConfig.debug) Log.i("3R_WebApi", url);

        // The name becomes "unix_based_" followed by month-day_hour-minute-second and ".txt", so
        // two uploads in the same second get the same name.
        String date = DataConverter.formatWithPattern(System.currentTimeMillis(), "MM-dd_hh-mm-ss");

        HttpClient.UrlEncodedParams reqParams = new HttpClient.UrlEncodedParams();
        reqParams.put("name", "unix_based_" + date + ".txt");
        reqParams.put("text", text);

        // This overrides parse itself, so the reply is never treated as JSON. Each line is only
        // written to the log.
        JsonParser parser = new JsonParser() {
            @Override
            public boolean parse(InputStream is, String charset)
            {
                // A read failure is printed and swallowed, and parse still returns true, so it
                // cannot turn the upload into a failure.
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, charset));
                    while (true) {
                        String line = br.readLine();
                        if (line == null)
                            break;
                        Log.v("3R_WebApi", "Send log text: "+line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        };

        return HttpClient.upload(url, reqParams, null, null, parser, false);
    }

    /**
     * Creates a cloud account from the account's fields plus signupKey, which is sent as
     * sign_up_key, the same field name checkOverlapId stores in result.data. Only the result code
     * and message are read back.
     */
    public static boolean cloudSignUp(final CloudConnectInfo account, final String signupKey)
    {
        String url = ServerConfig.apiBaseUrl + "CloudSignUp";
        if (AppConfig.debug) Log.i("3R_WebApi", url.substring(ServerConfig.apiBaseUrl.length()));

        HttpClient.JsonParams reqParams = new HttpClient.JsonParams();
        reqParams.put("cloud_id", account.userId);
        reqParams.put("cloud_pw", account.password);
        reqParams.put("sign_up_key", signupKey);
        reqParams.put("account_name", account.userName);
        // account_tel is always sent empty. changeProfile and addUserAccount do the same.
        reqParams.put("account_tel", "");
        reqParams.put("account_mobile", account.phone);
        reqParams.put("account_email", account.email);

        JsonParser parser = new JsonParser(account)
        {
            @Override
            public void parseJson(Object json) throws JSONException
            {
                JsonWrapper params = new JsonWrapper((JSONObject) json);
                if (AppConfig.debug) Log.v("3R_WebApi", json.toString());

                ((CloudConnectInfo) item).resultCode = params.getInt("result");
                ((CloudConnectInfo) item).message = params.getString("result_message");
            }
        };

        account.statusCode = HttpClient.request(url, reqParams, null, parser);
        boolean success = account.statusCode < 400;
        account.success = success && account.resultCode == 0;
        return success;
    }

    /**
     * Reads the profile into the account. For each entry of result_list, the name, mobile and
     * email overwrite the account's fields. With several entries the last one wins, and an empty
     * or missing list leaves the fields as they were.
     */
    public static boolean getProfile(final CloudConnectInfo account)
    {
        String url = ServerConfig.apiBaseUrl + "GetProfile";
        if (AppConfig.debug) Log.i("3R_WebApi", url.substring(ServerConfig.apiBaseUrl.length()));

        HttpClient.JsonParams reqParams = new HttpClient.JsonParams();
        reqParams.put("connect_token", account.connectToken);

        JsonParser parser = new JsonParser(account)
        {
            @Override
            public void parseJson(Object json) throws JSONException
            {
                JsonWrapper params = new JsonWrapper((JSONObject) json);
                if (AppConfig.debug) Log.v("3R_WebApi", json.toString());

                ((CloudConnectInfo) item).resultCode = params.getInt("result");
                ((CloudConnectInfo) item).message = params.getString("result_message");

                JSONArray accountList = params.getJSONArray("result_list");
                if (accountList != null) {
                    for (int i = 0; i < accountList.length(); i++) {
                        JsonWrapper accountParams = new JsonWrapper(accountList.getJSONObject(i));
                        ((CloudConnectInfo) item).userName = accountParams.getString("name");
                        ((CloudConnectInfo) item).phone = accountParams.getString("mobile");
                        ((CloudConnectInfo) item).email = accountParams.getString("email");
                    }
                }
            }
        };

        account.statusCode = HttpClient.request(url, reqParams, null, parser);
        boolean success = account.statusCode < 400;
        account.success = success && account.resultCode == 0;
        return success;
    }

    /**
     * Sends the account's current name, mobile and email as the new profile. The result code,
     * message and status are written back to the account itself.
     */
    public static boolean changeProfile(final CloudConnectInfo account)
    {
        String url = ServerConfig.apiBaseUrl + "ChangeProfile";
        if (AppConfig.debug) Log.i("3R_WebApi", url.substring(ServerConfig.apiBaseUrl.length()));

        HttpClient.JsonParams reqParams = new HttpClient.JsonParams();
        reqParams.put("connect_token", account.connectToken);
        reqParams.put("account_name", account.userName);
        reqParams.put("account_tel", "");
        reqParams.put("account_mobile", account.phone);
        reqParams.put("account_email", account.email);

        JsonParser parser = new JsonParser(account)
        {
            @Override
            public void parseJson(Object json) throws JSONException
            {
                JsonWrapper params = new JsonWrapper((JSONObject) json);
                if (AppConfig.debug) Log.v("3R_WebApi", json.toString());

                ((HttpClient.HttpResult) item).resultCode = params.getInt("result");
                ((HttpClient.HttpResult) item).message = params.getString("result_message");
            }
        };

        account.statusCode = HttpClient.request(url, reqParams, null, parser);
        boolean success = account.statusCode < 400;
        account.success = success && account.resultCode == 0;
        return success;
    }

    /**
     * Deletes the sub-account identified by userAccount.idx, authorised by the main account's
     * token. The parser is bound to userAccount, so the status, result and success land there and
     * account is left untouched.
     */
    public static boolean delUserAccount(final CloudConnectInfo account,
            final CloudConnectInfo userAccount)
    {
        String url = ServerConfig.apiBaseUrl + "DelUserAccount";
        if (AppConfig.debug) Log.i("3R_WebApi", url.substring(ServerConfig.apiBaseUrl.length()));

        HttpClient.JsonParams reqParams = new HttpClient.JsonParams();
        reqParams.put("connect_token", account.connectToken);
        reqParams.put("account_ix", userAccount.idx);

        JsonParser parser = new JsonParser(userAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException
            {
                JsonWrapper params = new JsonWrapper((JSONObject) json);
                if (AppConfig.debug) Log.v("3R_WebApi", json.toString());

                ((CloudConnectInfo) item).resultCode = params.getInt("result");
                ((CloudConnectInfo) item).message = params.getString("result_message");
            }
        };

        userAccount.statusCode = HttpClient.request(url, reqParams, null, parser);
        boolean success = userAccount.statusCode < 400;
        userAccount.success = success && userAccount.resultCode == 0;
        return success;
    }

    /**
     * Asks whether userId is already registered. result.data receives sign_up_key only when the
     * reply has a non-empty one. data is never cleared here, so a value left in result.data
     * earlier would also satisfy the data check on success.
     */
    public static boolean checkOverlapId(String userId, final HttpClient.HttpResult result)
    {
        String url = ServerConfig.apiBaseUrl + "CheckOverlapID";
        if (AppConfig.debug) Log.i("3R_WebApi", url.substring(ServerConfig.apiBaseUrl.length()));

        HttpClient.JsonParams reqParams = new HttpClient.JsonParams();
        reqParams.put("cloud_id", userId);

        JsonParser parser = new JsonParser(result)
        {
            @Override
            public void parseJson(Object json) throws JSONException
            {
                JsonWrapper params = new JsonWrapper((JSONObject) json);
                if (AppConfig.debug) Log.v("3R_WebApi", json.toString());

                ((HttpClient.HttpResult)item).resultCode = params.getInt("result");
                ((HttpClient.HttpResult)item).message = params.getString("result_message");

                String signupKey = params.getString("sign_up_key");
                if (signupKey != null && !signupKey.isEmpty()) {
                    ((HttpClient.HttpResult)item).data = signupKey;
                }
            }
        };

        result.statusCode = HttpClient.request(url, reqParams, null, parser);
        boolean success = result.statusCode < 400;
        // Success needs status below 400, result 0 and a sign-up key present in data.
        result.success = success && result.resultCode == 0 && result.data != null;
        return success;
    }

    /**
     * Lists the sub-accounts under the main account's token. Precondition: result.data must
     * already hold an ArrayList of CloudConnectInfo. Entries are appended and the list is never
     * cleared, so reusing a list across calls keeps older entries.
     */
    public static boolean getUserAccount(final CloudConnectInfo account, final HttpClient.HttpResult result)
    {
        String url = ServerConfig.apiBaseUrl + "GetUserAccount";
        if (AppConfig.debug) Log.i("3R_WebApi", url.substring(ServerConfig.apiBaseUrl.length()));

        HttpClient.JsonParams reqParams = new HttpClient.JsonParams();
        reqParams.put("connect_token", account.connectToken);

        JsonParser parser = new JsonParser(result)
        {
            @Override
            public void parseJson(Object json) throws JSONException
            {
                JsonWrapper params = new JsonWrapper((JSONObject) json);
                if (AppConfig.debug) Log.v("3R_WebApi", json.toString());

                ((HttpClient.HttpResult)item).resultCode = params.getInt("result");
                ((HttpClient.HttpResult)item).message = params.getString("result_message");

                JSONArray accountList = params.getJSONArray("result_list");
                if (accountList != null) {
                    // This cast is unchecked; whatever the caller put in data is used as the
                    // target list.
                    @SuppressWarnings("unchecked")
                    ArrayList<CloudConnectInfo> userAccounts = (ArrayList<CloudConnectInfo>)
                            ((HttpClient.HttpResult) item).data;
                    for (int i = 0; i < accountList.length(); i++) {
                        JsonWrapper accountParams = new JsonWrapper(accountList.getJSONObject(i));
                        // Each sub-account gets only its id, idx, name, mobile and email. It has
                        // no password or token.
                        CloudConnectInfo userAccount = new CloudConnectInfo();
                        userAccount.userId = accountParams.getString("account_id");
                        userAccount.idx = accountParams.getString("account_ix");
                        userAccount.userName = accountParams.getString("name");
                        userAccount.phone = accountParams.getString("mobile");
                        userAccount.email = accountParams.getString("email");
                        userAccounts.add(userAccount);
                    }
                }
            }
        };

        result.statusCode = HttpClient.request(url, reqParams, null, parser);
        boolean success = result.statusCode < 400;
        result.success = success && result.resultCode == 0;
        return success;
    }

    /**
     * Sends the current and the new password with the connect token. The outcome lands on account.
     */
    public static boolean changePassword(final CloudConnectInfo account,
            String currentPassword, String newPassword)
    {
        String url = ServerConfig.apiBaseUrl + "ChangePassword";
        if (AppConfig.debug) Log.i("3R_WebApi", url.substring(ServerConfig.apiBaseUrl.length()));

        HttpClient.JsonParams reqParams = new HttpClient.JsonParams();
        reqParams.put("connect_token", account.connectToken);
        reqParams.put("current_pw", currentPassword);
        reqParams.put("new_pw", newPassword);

        JsonParser parser = new JsonParser(account)
        {
            @Override
            public void parseJson(Object json) throws JSONException
            {
                JsonWrapper params = new JsonWrapper((JSONObject) json);
                if (AppConfig.debug) Log.v("3R_WebApi", json.toString());

                ((HttpClient.HttpResult) item).resultCode = params.getInt("result");
                ((HttpClient.HttpResult) item).message = params.getString("result_message");
            }
        };

        account.statusCode = HttpClient.request(url, reqParams, null, parser);
        boolean success = account.statusCode < 400;
        account.success = success && account.resultCode == 0;
        return success;
    }

    /**
     * Fetches the devices the account may use and replaces GlobalState's device list with them.
     * The outcome lands on account.
     */
    public static boolean getUsableDevice(final CloudConnectInfo account)
    {
        String url = ServerConfig.apiBaseUrl + "GetUsableDevice";
        if (AppConfig.debug) Log.i("3R_WebApi", url.substring(ServerConfig.apiBaseUrl.length()));

        HttpClient.JsonParams reqParams = new HttpClient.JsonParams();
        reqParams.put("connect_token", account.connectToken);

        JsonParser parser = new JsonParser(account)
        {
            @Override
            public void parseJson(Object json) throws JSONException
            {
                JsonWrapper params = new JsonWrapper((JSONObject) json);
                if (AppConfig.debug) Log.v("3R_WebApi", json.toString());

                ((CloudConnectInfo) item).resultCode = params.getInt("result");
                ((CloudConnectInfo) item).message = params.getString("result_message");

                // Accepts either "result_list" or "resultList". If neither key is present, the
                // array is null.
                JSONArray usableDevices = params.getJSONArray("result_list");
                if (usableDevices == null) {
                    // Try again with a key replaced: "resultList"
                    usableDevices = params.getJSONArray("resultList");
                }

                // The account's connect token is passed as the third argument, so every device
                // built here stores the token as its password.
                List<DeviceInfo> items = parseDeviceList(usableDevices,
                        ((CloudConnectInfo)item).userId, ((CloudConnectInfo)item).connectToken);

                // When both keys were absent, parseDeviceList returns null and setItems receives
                // null rather than an empty list.
                GlobalState.setItems(items);
            }
        };

        account.statusCode = HttpClient.request(url, reqParams, null, parser);
        boolean success = account.statusCode < 400;
        account.success = success && account.resultCode == 0;
        return success;
    }

    /**
     * Sets a new password for the sub-account at userAccount.idx. Unlike setUserDevice, the status
     * and result are stored on the main account, not on userAccount.
     */
    public static boolean changeUserPassword(final CloudConnectInfo account,
            final CloudConnectInfo userAccount, String newPassword)
    {
        String url = ServerConfig.apiBaseUrl + "ChangeUserPassword";
        if (AppConfig.debug) Log.i("3R_WebApi", url.substring(ServerConfig.apiBaseUrl.length()));

        HttpClient.JsonParams reqParams = new HttpClient.JsonParams();
        reqParams.put("connect_token", account.connectToken);
        reqParams.put("account_ix", userAccount.idx);
        reqParams.put("new_pw", newPassword);

        JsonParser parser = new JsonParser(account)
        {
            @Override
            public void parseJson(Object json) throws JSONException
            {
                JsonWrapper params = new JsonWrapper((JSONObject) json);
                if (AppConfig.debug) Log.v("3R_WebApi", json.toString());

                ((HttpClient.HttpResult) item).resultCode = params.getInt("result");
                ((HttpClient.HttpResult) item).message = params.getString("result_message");
            }
        };

        account.statusCode = HttpClient.request(url, reqParams, null, parser);
        boolean success = account.statusCode < 400;
        account.success = success && account.resultCode == 0;
        return success;
    }

    /**
     * Sends devices unchanged as device_ix_list, so the caller decides its format. The status and
     * result are stored on userAccount.
     */
    public static boolean setUserDevice(final CloudConnectInfo account,
            final CloudConnectInfo userAccount, String devices)
    {
        String url = ServerConfig.apiBaseUrl + "SetUserDevice";
        if (AppConfig.debug) Log.i("3R_WebApi", url.substring(ServerConfig.apiBaseUrl.length()));

        HttpClient.JsonParams reqParams = new HttpClient.JsonParams();
        reqParams.put("connect_token", account.connectToken);
        reqParams.put("account_ix", userAccount.idx);
        reqParams.put("device_ix_list", devices);

        JsonParser parser = new JsonParser(userAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException
            {
                JsonWrapper params = new JsonWrapper((JSONObject) json);
                if (AppConfig.debug) Log.v("3R_WebApi", json.toString());

                ((HttpClient.HttpResult) item).resultCode = params.getInt("result");
                ((HttpClient.HttpResult) item).message = params.getString("result_message");
            }
        };

        userAccount.statusCode = HttpClient.request(url, reqParams, null, parser);
        boolean success = userAccount.statusCode < 400;
        userAccount.success = success && userAccount.resultCode == 0;
        return success;
    }

    /**
     * Creates a sub-account from userAccount's id, password, name, mobile and email under the main
     * account's token. The outcome is stored on userAccount.
     */
    public static boolean addUserAccount(final CloudConnectInfo account,
            final CloudConnectInfo userAccount)
    {
        String url = ServerConfig.apiBaseUrl + "AddUserAccount";
        if (AppConfig.debug) Log.i("3R_WebApi", url.substring(ServerConfig.apiBaseUrl.length()));

        HttpClient.JsonParams reqParams = new HttpClient.JsonParams();
        reqParams.put("connect_token", account.connectToken);
        reqParams.put("account_id", userAccount.userId);
        reqParams.put("account_pw", userAccount.password);
        reqParams.put("account_name", userAccount.userName);
        reqParams.put("account_tel", "");
        reqParams.put("account_mobile", userAccount.phone);
        reqParams.put("account_email", userAccount.email);

        JsonParser parser = new JsonParser(userAccount)
        {
            @Override
            public void parseJson(Object json) throws JSONException
            {
                JsonWrapper params = new JsonWrapper((JSONObject) json);
                if (AppConfig.debug) Log.v("3R_WebApi", json.toString());

                ((CloudConnectInfo) item).resultCode = params.getInt("result");
                ((CloudConnectInfo) item).message = params.getString("result_message");
            }
        };

        userAccount.statusCode = HttpClient.request(url, reqParams, null, parser);
        boolean success = userAccount.statusCode < 400;
        userAccount.success = success && userAccount.resultCode == 0;
        return success;
    }

    /**
     * Shared by logIn and initializeForApp. The order matters: account_type first sets modified to
     * true or false, and the permission list can then only switch it to true. For example, type 10
     * with permission "401" gives true, type 21 with no permission list gives true, and type 10
     * without "401" gives false. Running the steps the other way round would let account_type
     * reset a true from the permissions.
     */
    private static void parseAccountInfo(JsonWrapper params, CloudConnectInfo info) throws JSONException
    {
        // Parse account type: type 21 sets the modified flag
        int accountType = params.getInt("account_type");
        info.modified = accountType == 21;

        // Parse permission list
        JSONArray permissionList = params.getJSONArray("permission_list");
        // Falls back to the camel-case key when the snake-case one is absent. The device list
        // below does the same.
        if (permissionList == null) permissionList = params.getJSONArray("permissionList");
        parsePermissionList(permissionList, info);

        // Parse device list
        JSONArray deviceList = params.getJSONArray("device_list");
        if (deviceList == null) deviceList = params.getJSONArray("deviceList");

        // Hands in the connect token as the value that parseDeviceList stores in each device's
        // password. The returned list, possibly null, then replaces GlobalState's list.
        List<DeviceInfo> items = parseDeviceList(deviceList, info.userId, info.connectToken);

        // Replace GlobalState.items
        GlobalState.setItems(items);
    }

    /**
     * Turns a JSON device array into DeviceInfo objects, using the device name as the model and
     * marking each one as a server device. It returns null for a null array and an empty list for
     * an empty one. The third parameter holds whatever the caller passes; both callers pass the
     * connect token.
     */
    private static List<DeviceInfo> parseDeviceList(JSONArray deviceList, String userId,
            String userPwd) throws JSONException
    {
        List<DeviceInfo> deviceItems = null;
        if (deviceList != null) {
            deviceItems = new ArrayList<>();
            // Every entry is upserted into GlobalState, even one whose device_ix is empty, but
            // only entries with a non-empty device_ix reach the returned list. For example, three
            // entries, one with an empty device_ix, give three upserts and a list of two.
            for (int i = 0; i < deviceList.length(); i++) {
                JsonWrapper deviceParams = new JsonWrapper(deviceList.getJSONObject(i));
                DeviceInfo devInfo = new DeviceInfo();
                devInfo.deviceUuid = deviceParams.getString("device_ix");
                devInfo.name = deviceParams.getString("device_name");
                devInfo.model = devInfo.name;
                devInfo.user = userId;
                devInfo.password = userPwd;
                devInfo.serverDevice = true;

                // Update device info in global state.
                GlobalState.upsertItem(devInfo);

                // Store device to new device list, only when device uuid is not empty.
                if (devInfo.deviceUuid != null && !devInfo.deviceUuid.isEmpty()) {
                    deviceItems.add(devInfo);
                }
            }
        }
        // The callers pass this list to GlobalState.setItems, which replaces the list the upserts
        // just wrote to.
        return deviceItems;
    }

    /**
     * Lists the devices assigned to the sub-account at userAccount.idx. The parser is built around
     * allDevices but writes the result code and message straight to the captured userAccount. Each
     * device carries only its uuid and name and is appended to allDevices, which is never cleared.
     */
    public static boolean getUserDevice(final CloudConnectInfo account,
            final CloudConnectInfo userAccount, final ArrayList<DeviceInfo> allDevices)
    {
        String url = ServerConfig.apiBaseUrl + "GetUserDevice";
        if (AppConfig.debug) Log.i("3R_WebApi", url.substring(ServerConfig.apiBaseUrl.length()));

        HttpClient.JsonParams reqParams = new HttpClient.JsonParams();
        reqParams.put("connect_token", account.connectToken);
        reqParams.put("account_ix", userAccount.idx);

        JsonParser parser = new JsonParser(allDevices)
        {
            @Override
            public void parseJson(Object json) throws JSONException
            {
                JsonWrapper params = new JsonWrapper((JSONObject) json);
                if (AppConfig.debug) Log.v("3R_WebApi", json.toString());

                userAccount.resultCode = params.getInt("result");
                userAccount.message = params.getString("result_message");

                // The same two key spellings as in getUsableDevice are accepted. A null array
                // simply skips the loop.
                JSONArray deviceList = params.getJSONArray("result_list");
                if (deviceList == null) {
                    deviceList = params.getJSONArray("resultList");
                }

                // The sub-account's devices go into the caller's list; the global list is left
                // alone.
                for (int i = 0; deviceList != null && i < deviceList.length(); i++) {
                    JsonWrapper deviceParams = new JsonWrapper(deviceList.getJSONObject(i));
                    DeviceInfo devInfo = new DeviceInfo();
                    devInfo.deviceUuid = deviceParams.getString("device_ix");
                    devInfo.name = deviceParams.getString("device_name");
                    allDevices.add(devInfo);
                }
            }
        };

        // The status and success are kept on userAccount, the same object that holds the result
        // code.
        userAccount.statusCode = HttpClient.request(url, reqParams, null, parser);
        boolean success = userAccount.statusCode < 400;
        userAccount.success = success && userAccount.resultCode == 0;
        return success;
    }

    /**
     * Fetches network details for the listed devices and merges them into GlobalState. Devices
     * missing from the reply keep their stored values, because entries are only upserted and never
     * replaced.
     */
    public static boolean getDeviceConnectInfo(final CloudConnectInfo account, String devices)
    {
        String url = ServerConfig.apiBaseUrl + "GetDeviceConnectInfo";
        if (AppConfig.debug) Log.i("3R_WebApi", url.substring(ServerConfig.apiBaseUrl.length()));

        // Check global states.
        if (GlobalState.getItems().isEmpty()) {
            // With no known devices, no request is sent and false is returned. The account's
            // status and success fields keep their previous values.
            Log.w("3R_WebApi", "Failed to get device info: no device list");
            return false;
        }

        HttpClient.JsonParams reqParams = new HttpClient.JsonParams();
        reqParams.put("connect_token", account.connectToken);
        reqParams.put("device_ix_list", devices);

        JsonParser parser = new JsonParser(account)
        {
            @Override
            public void parseJson(Object json) throws JSONException
            {
                JsonWrapper params = new JsonWrapper((JSONObject) json);
                if (AppConfig.debug) Log.v("3R_WebApi", json.toString());

                ((CloudConnectInfo) item).resultCode = params.getInt("result");
                ((CloudConnectInfo) item).message = params.getString("result_message");

                // Parse device info list
                JSONArray deviceList = params.getJSONArray("result_list");
                // An empty or missing result_list leaves GlobalState unchanged while the call can
                // still report success.
                if (deviceList != null && deviceList.length() > 0)
                {
                    for (int i = 0; i < deviceList.length(); i++) {
                        JsonWrapper deviceParams = new JsonWrapper(deviceList.getJSONObject(i));
                        DeviceInfo devInfo = new DeviceInfo();
                        devInfo.deviceUuid = deviceParams.getString("device_ix");
                        devInfo.localIp = deviceParams.getString("device_ip");
                        devInfo.localPort = deviceParams.getInt("device_port");
                        devInfo.publicIp = deviceParams.getString("router_ip");
                        devInfo.publicPort = deviceParams.getInt("router_port");
                        // p2p_name is stored as magicIp. The device's user comes from the
                        // account's cacheKey() and its password is the connect token, unlike
                        // parseDeviceList, which stores the user id.
                        devInfo.magicIp = deviceParams.getString("p2p_name");
                        devInfo.user = ((CloudConnectInfo)item).cacheKey();
                        devInfo.password = ((CloudConnectInfo)item).connectToken;
                        devInfo.serverDevice = true;

                        // Update device info in global state.
                        GlobalState.upsertItem(devInfo);
                    }
                }
            }
        };

        account.statusCode = HttpClient.request(url, reqParams, null, parser);
        boolean success = account.statusCode < 400;
        account.success = success && account.resultCode == 0;
        return success;
    }

    /**
     * Loads the base event definitions into result.data as a new list of AlertInfo. data is
     * replaced only when result_list is present; otherwise it keeps whatever it held.
     */
    public static boolean getBaseEvent(final CloudConnectInfo account, final HttpClient.HttpResult result)
    {
        String url = ServerConfig.apiBaseUrl + "GetBaseEvent";
        if (AppConfig.debug) Log.i("3R_WebApi", url.substring(ServerConfig.apiBaseUrl.length()));

        HttpClient.JsonParams reqParams = new HttpClient.JsonParams();
        reqParams.put("connect_token", account.connectToken);

        JsonParser parser = new JsonParser(result)
        {
            @Override
            public void parseJson(Object json) throws JSONException
            {
                JsonWrapper params = new JsonWrapper((JSONObject) json);
                if (AppConfig.debug) Log.v("3R_WebApi", json.toString());

                ((HttpClient.HttpResult)item).resultCode = params.getInt("result");
                ((HttpClient.HttpResult)item).message = params.getString("result_message");

                JSONArray alerts = params.getJSONArray("result_list");
                if (alerts != null) {
                    ArrayList<AlertInfo> alertItems = new ArrayList<>();
                    for (int i = 0; i < alerts.length(); i++) {
                        JsonWrapper alertParams = new JsonWrapper(alerts.getJSONObject(i));
                        AlertInfo alert = new AlertInfo();
                        String filterCode = alertParams.getString("event_filter_code");
                        // A non-null event_filter_code supplies both the code and, from
                        // event_filter_name, the parameter. Otherwise event_view_name becomes the
                        // code and the parameter keeps its default value.
                        if (filterCode != null)
                        {
                            alert.alertCode = filterCode;
                            alert.alertParam = alertParams.getString("event_filter_name");
                        }
                        else
                        {
                            alert.alertCode = alertParams.getString("event_view_name");
                        }
                        alertItems.add(alert);
                    }
                    ((HttpClient.HttpResult)item).data = alertItems;
                }
            }
        };

        result.statusCode = HttpClient.request(url, reqParams, null, parser);
        boolean success = result.statusCode < 400;
        result.success = success && result.resultCode == 0;
        return success;
    }

    /**
     * Searches one page of the event log for the given devices and event codes. A matching page is
     * stored in result.data as a list of AlertInfo. pageNo and pageCnt are sent unchanged, so
     * their numbering is up to the caller and the server.
     */
    public static boolean searchEventLog(final CloudConnectInfo account,
            String devices, String eventCodes, long startDate, long endDate,
            int pageNo, int pageCnt, final HttpClient.HttpResult result)
    {
        String url = ServerConfig.apiBaseUrl + "SearchEventLog";
        if (AppConfig.debug) Log.i("3R_WebApi", url.substring(ServerConfig.apiBaseUrl.length()));

        HttpClient.JsonParams reqParams = new HttpClient.JsonParams();
        reqParams.put("connect_token", account.connectToken);
        String dateStr = "";
        // A start or end of 0 means no bound and is sent as an empty string. Any other millisecond
        // value is formatted with the pattern "yyyyMMddhhmmss" via DataConverter.
        if (startDate != 0) {
            dateStr = DataConverter.formatWithPattern(startDate, "yyyyMMddhhmmss");
        }
        reqParams.put("str_time", dateStr);
        dateStr = "";
        if (endDate != 0) {
            dateStr = DataConverter.formatWithPattern(endDate, "yyyyMMddhhmmss");
        }
        reqParams.put("end_time", dateStr);
        reqParams.putInt("page_no", pageNo);
        reqParams.putInt("page_cnt", pageCnt);
        reqParams.put("device_ix_list", devices);
        reqParams.put("event_code_list", eventCodes);

        JsonParser parser = new JsonParser(result)
        {
            @Override
            public void parseJson(Object json) throws JSONException
            {
                JsonWrapper params = new JsonWrapper((JSONObject) json);
                if (AppConfig.debug) Log.v("3R_WebApi", json.toString());

                ((HttpClient.HttpResult)item).resultCode = params.getInt("result");
                ((HttpClient.HttpResult) item).message = params.getString("result_message");

                JSONArray alerts = params.getJSONArray("result_list");
                // data is replaced only when the reply has result_list. Each alert records its
                // code, parameter, title, message, time string and device index.
                if (alerts != null) {
                    ArrayList<AlertInfo> alertItems = new ArrayList<>();
                    for (int i = 0; i < alerts.length(); i++) {
                        JsonWrapper alertParams = new JsonWrapper(alerts.getJSONObject(i));
                        AlertInfo alert = new AlertInfo();
                        alert.alertCode = alertParams.getString("event_code");
                        alert.alertParam = alertParams.getString("event_param");
                        alert.alertTitle = alertParams.getString("event_title");
                        alert.alertMessage = alertParams.getString("event_message");
                        alert.alertTime = alertParams.getString("event_time");
                        alert.deviceIndex = alertParams.getString("device_ix");
                        alertItems.add(alert);
                    }
                    ((HttpClient.HttpResult)item).data = alertItems;
                }
            }
        };

        result.statusCode = HttpClient.request(url, reqParams, null, parser);
        boolean success = result.statusCode < 400;
        result.success = success && result.resultCode == 0;
        return success;
    }

    /**
     * Sets info.modified to true when any permission_code equals "401" and stops at the first
     * match. A null list or one without "401" leaves modified as parseAccountInfo set it, because
     * this method never sets it to false.
     */
    private static void parsePermissionList(JSONArray permissionList, CloudConnectInfo info)
            throws JSONException
    {
        if (permissionList == null) {
            return;
        }
        for (int i = 0; i < permissionList.length(); i++) {
            JsonWrapper permission = new JsonWrapper(permissionList.getJSONObject(i));
            String code = permission.getString("permission_code");
            if (code != null && code.equals("401")) {
                info.modified = true;
                return;
            }
        }
    }
}
