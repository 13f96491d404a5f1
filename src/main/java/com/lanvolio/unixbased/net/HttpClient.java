/*
 * Sends HTTP or HTTPS requests with form-encoded or JSON bodies, hands the reply stream to a
 * JsonParser, and returns the status code or a failure code. requestSafely picks doHttpsRequest or
 * doHttpRequest by URL prefix and turns the caught exceptions into 54798. Both request methods
 * check NetworkStateReceiver first, take the Content-Type from the RequestParams subclass, and
 * POST when params exist, otherwise GET. One static session cookie is shared by every call that
 * passes useCookies: it is saved from a reply's Set-Cookie header and sent on later requests.
 * upload sends a multipart body with one file part and reports only success or failure.
 */
package com.lanvolio.unixbased.net;

import android.content.Context;
import android.util.Log;

import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.FileUtils;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.Localization;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class HttpClient
{
    public static class HttpResult
    {
        public boolean success = false;
        /** The server's result code (its "result"); 0 is success. */
        public int resultCode = 0;
        /** The server's message (its "result_message"). */
        public String message = null;
        public Object data = null;
        /** The HTTP status of the last request, or 54798 (failed) / 54793 (offline). */
        public int statusCode = 0;

        /**
         * First makes sure the message is non-empty, for example "Unknown error: 12" for
         * resultCode 12 with no message. It then replaces the message with the translation of
         * "l10n_server_error_12", but only when Localization returns a non-empty text that differs
         * from the key. A result equal to the key is treated as no translation.
         */
        public void localizeMessage()
        {
            if (message == null || message.isEmpty())
            {
                message = "Unknown error: " + resultCode;
            }
            String stringKey = "l10n_server_error_" + resultCode;
            String localMessage = Localization.translate(stringKey);
            if (!localMessage.isEmpty() && !localMessage.equals(stringKey))
            {
                message = localMessage;
            }
        }
    }

    /**
     * The body is RequestParams.toString(), as in a=1&b=2. The stream is closed after writing, so
     * it can be written only once per connection.
     */
    public static class UrlEncodedParams extends RequestParams
    {
        @Override
        public void writeTo(OutputStream output, Charset charset) throws IOException
        {
            output.write(toString().getBytes(charset));
            output.flush();
            output.close();
        }
    }

    /**
     * Builds a flat JSON object by hand. Values starting with {, [ or " are inserted as raw JSON;
     * any other value, null included (as ""), is quoted. For example, id=7 and list=[1,2] give
     * {"id":"7","list":[1,2]}, so numbers put with putInt arrive as strings. Key order follows
     * HashMap iteration.
     */
    public static class JsonParams extends RequestParams
    {
        @Override
        public void writeTo(OutputStream output, Charset charset) throws IOException
        {
            StringBuilder resultString = new StringBuilder();
            resultString.append("{");
            for (String key : keySet())
            {
                String value = get(key);
                // The check is greater than 1 because the builder already holds the opening brace.
                if (resultString.length() > 1)
                {
                    resultString.append(",");
                }
                if (value == null || (!value.startsWith("{") && !value.startsWith("[") && !value.startsWith("\"")))
                {
                    // is string
                    resultString.append("\"").append(key).append("\":");
                    resultString.append(JSONObject.quote((value == null) ? "" : value));
                }
                else
                {
                    // already is JSON object
                    resultString.append("\"").append(key).append("\":");
                    resultString.append(value);
                }
            }
            resultString.append("}");

            if (AppConfig.debugMode)
            {
                Log.v("DS_NetConnect", resultString.toString());
            }
            output.write(resultString.toString().getBytes(charset));
            output.flush();
            output.close();
        }
    }

    /**
     * Only one cookie is kept, for every request that uses cookies; a newer Set-Cookie replaces
     * it.
     */
    private static HttpCookie sessionCookie = null;

    /**
     * Keeps only the first Set-Cookie header and the first cookie parsed from it. A reply without
     * Set-Cookie leaves the previous cookie in place.
     */
    private static void saveCookie(URLConnection connection)
    {
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        List<String> cookiesHeader = headerFields.get("Set-Cookie");
        if (cookiesHeader != null && !cookiesHeader.isEmpty())
        {
            List<HttpCookie> cookies = HttpCookie.parse(cookiesHeader.get(0));
            sessionCookie = cookies.get(0);
        }
        if (AppConfig.debugMode)
        {
            Log.v("DS_NetConnect", "Save cookie: " + (sessionCookie != null ? sessionCookie.getName() : "no cookie"));
        }

    }

    /**
     * Sets the Cookie request header from the saved cookie's string form, replacing any Cookie
     * header set earlier.
     */
    private static void attachCookie(URLConnection connection)
    {
        if (AppConfig.debugMode)
        {
            Log.v("DS_NetConnect", "Set cookie: " + (sessionCookie != null ? sessionCookie.getName() : "no cookie"));
        }
        if (sessionCookie != null)
        {
            connection.setRequestProperty("Cookie", sessionCookie.toString());
        }
    }


    /**
     * Returns 54793 without connecting when NetworkStateReceiver reports that code. Otherwise it
     * returns the HTTP status, or 54798 when a status below 400 comes with a reply the parser
     * rejects. Exceptions pass up to requestSafely. A true debugWrite skips the debug copy of the
     * reply.
     */
    private static int doHttpsRequest(String urlString, RequestParams aParams, String charsetName, JsonParser<?> jsonParser, boolean useCookies, boolean debugWrite)
            throws IOException, KeyManagementException, NoSuchAlgorithmException
    {
        if (NetworkStateReceiver.networkState == 54793)
        {
            Log.w("DS_NetConnect", "Network not available...");
            return 54793;
        }
        // A null charset name defaults to UTF-8. An unknown name makes Charset.forName throw an
        // unchecked exception, which is not among those requestSafely catches.
        Charset charset = Charset.forName((charsetName == null) ? StandardCharsets.UTF_8.displayName() : charsetName);

        if (AppConfig.debugMode)
        {
            if (aParams instanceof UrlEncodedParams)
            {
                Log.v("DS_NetConnect", urlString + "?" + aParams.toString());
            }
            else
            {
                Log.v("DS_NetConnect", urlString);
            }
        }

        // Create secure connection with custom SSL socket factory
        URL url = new URL(urlString);
        // The cast holds because requestSafely routes only URLs beginning with "https" here.
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // Connections use the socket factory from TlsSocketFactory instead of the platform
        // default.
        SSLSocketFactory socketFactory = TlsSocketFactory.getInstance();
        connection.setSSLSocketFactory(socketFactory);

        connection.setRequestProperty("Content-Type", (aParams instanceof UrlEncodedParams ? "application/x-www-form-urlencoded" : "application/json") + ";charset=" + charset.name());
        if (useCookies && sessionCookie != null)
        {
            attachCookie(connection);
        }
        // A connect or read that takes longer than 5 seconds throws SocketTimeoutException, which
        // requestSafely catches.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setDoInput(true);
        connection.setUseCaches(false);

        // The host check is left to the default verifier; the wrapper only logs verified hosts in
        // debug mode.
        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        connection.setHostnameVerifier(new HostnameVerifier()
        {
            public boolean verify(String hostname, SSLSession session)
            {
                boolean verified = defaultVerifier.verify(hostname, session);
                if (AppConfig.debugMode && verified)
                {
                    Log.v("DS_NetConnect", "Host name verified: " + hostname + " (" + session.toString() + ")");
                }
                return verified;
            }
        });

        // The method and setDoOutput must be set before getOutputStream, because opening the
        // stream connects and fixes them. The body is fully written before the status is read.
        if (aParams != null)
        {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            aParams.writeTo(connection.getOutputStream(), charset);
        }
        else
        {
            connection.setDoOutput(false);
            connection.setRequestMethod("GET");
        }

        // For statuses of 400 and above, the reply body is never read.
        int resultCode = connection.getResponseCode();

        if (resultCode < 400)
        {
            InputStream inputStream = connection.getInputStream();
            if (AppConfig.debugMode && !debugWrite && inputStream != null)
            {
                // store API log to files for debug
                Context debugContext = UiUtils.getAppContext();
                if (debugContext != null)
                {
                    File storageDir = debugContext.getExternalFilesDir("WebAPI");
                    if (storageDir != null && storageDir.exists())
                    {
                        String[] urlParts = urlString.split("/");
                        String filePath = storageDir.getAbsolutePath() + File.separator + urlParts[urlParts.length - 1] + ".txt";
                        FileUtils.writeStreamToFile(inputStream, filePath);
                        inputStream.close();
                        inputStream = null;
                        File newFile = new File(filePath);
                        if (newFile.exists())
                        {
                            inputStream = new FileInputStream(newFile);
                        }
                    }
                }
            }
            // A cookie is saved only from replies with a status below 400.
            if (useCookies)
            {
                saveCookie(connection);
            }
            // A parse failure returns 54798, the code of a failed request.
            if (jsonParser != null && !jsonParser.parse(inputStream, charset.name()))
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
                // A reply that can't be parsed, an empty one included, counts as a failed
                // request rather than as the status it came with.
                resultCode = 54798;
            }
            else
            {
                // This branch is also taken when jsonParser is null, and then the status is
                // returned without parsing.
                if (inputStream != null)
                {
                    inputStream.close();
                }
                connection.disconnect();
                return resultCode;
            }
        }
        // Reached for a status of 400 or more, or after a parse failure.
        connection.disconnect();
        return resultCode;
    }

    /**
     * The same as requestSafely, without sending or saving the session cookie.
     */
    public static int request(String urlString, RequestParams aParams, String charsetName, JsonParser<?> jsonParser)
    {
        return requestSafely(urlString, aParams, charsetName, jsonParser, false);
    }

    // Simple HTTP or HTTPS url request
    // useCookies - save key cookie in first http request and attach in next request
    public static int requestSafely(String urlString, RequestParams aParams, String charsetName, JsonParser<?> jsonParser, boolean useCookies)
    {
        // Starts at the failed code, so each exception caught below returns 54798.
        int resultCode = 54798;

        try
        {
            // Routing uses a case-sensitive prefix check; every other URL goes through
            // doHttpRequest.
            if (urlString.startsWith("https"))
            {
                resultCode = doHttpsRequest(urlString, aParams, charsetName, jsonParser, useCookies, false);
            }
            else
            {
                resultCode = doHttpRequest(urlString, aParams, charsetName, jsonParser, useCookies, false);
            }
            // The offline and failure codes are both above 400, so they also take the else branch
            // and are returned unchanged.
            if (resultCode < 400)
            {
                return resultCode;
            }
            else if (AppConfig.debugMode)
            {
                Log.w("DS_NetConnect", "HTTP response has error: " + resultCode + " (" + urlString + ")");
            }
        }
        catch (UnknownHostException e)
        {
            if (AppConfig.debugMode)
            {
                e.printStackTrace();
            }
            else
            {
                Log.w("DS_NetConnect", "UnknownHostException");
            }
        }
        catch (SocketTimeoutException e)
        {
            if (AppConfig.debugMode)
            {
                e.printStackTrace();
            }
            else
            {
                Log.w("DS_NetConnect", "SocketTimeoutException");
            }
        }
        catch (NoSuchAlgorithmException | KeyManagementException | IOException e)
        {
            if (AppConfig.debugMode)
            {
                e.printStackTrace();
            }
            else
            {
                Log.w("DS_NetConnect", "Network exception occur");
            }
        }
        return resultCode;
    }

    /**
     * Takes the same steps and returns the same codes as doHttpsRequest, without the custom socket
     * factory or the host check.
     */
    private static int doHttpRequest(String urlString, RequestParams aParams, String charsetName, JsonParser<?> jsonParser, boolean useCookies, boolean debugWrite) throws IOException
    {
        if (NetworkStateReceiver.networkState == 54793)
        {
            Log.w("DS_NetConnect", "Network not available...");
            return 54793;
        }
        Charset charset = Charset.forName((charsetName == null) ? StandardCharsets.UTF_8.displayName() : charsetName);

        if (AppConfig.debugMode)
        {
            if (aParams instanceof UrlEncodedParams)
            {
                Log.v("DS_NetConnect", urlString + "?" + aParams.toString());
            }
            else
            {
                Log.v("DS_NetConnect", urlString);
            }
        }

        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Content-Type", (aParams instanceof UrlEncodedParams ? "application/x-www-form-urlencoded" : "application/json") + ";charset=" + charset.name());
        if (useCookies && sessionCookie != null)
        {
            attachCookie(connection);
        }
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setDoInput(true);
        connection.setUseCaches(false);

        if (aParams != null)
        {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            aParams.writeTo(connection.getOutputStream(), charset);
        }
        else
        {
            connection.setDoOutput(false);
            connection.setRequestMethod("GET");
        }

        int resultCode = connection.getResponseCode();

        if (resultCode < 400)
        {
            InputStream inputStream = connection.getInputStream();
            if (AppConfig.debugMode && !debugWrite && inputStream != null)
            {
                // store API log to files for debug
                Context debugContext = UiUtils.getAppContext();
                if (debugContext != null)
                {
                    File storageDir = debugContext.getExternalFilesDir("WebAPI");
                    if (storageDir != null && storageDir.exists())
                    {
                        String[] urlParts = urlString.split("/");
                        String filePath = storageDir.getAbsolutePath() + File.separator + urlParts[urlParts.length - 1] + ".txt";
                        FileUtils.writeStreamToFile(inputStream, filePath);
                        inputStream.close();
                        inputStream = null;
                        File newFile = new File(filePath);
                        if (newFile.exists())
                        {
                            inputStream = new FileInputStream(newFile);
                        }
                    }
                }
            }
            if (useCookies)
            {
                saveCookie(connection);
            }
            if (jsonParser != null && !jsonParser.parse(inputStream, charset.name()))
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
                // A reply that can't be parsed, an empty one included, counts as a failed
                // request rather than as the status it came with.
                resultCode = 54798;
            }
            else
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
                connection.disconnect();
                return resultCode;
            }
        }
        connection.disconnect();
        return resultCode;
    }

    // HTTP upload file method
    public static boolean upload(String urlString, UrlEncodedParams aParams, String charsetName, String filePath, JsonParser<?> jsonParser, boolean useCookies)
    {
        // Returns true only when a reply stream was obtained and either no parser was given or the
        // parser accepted it. An error status makes getInputStream throw, which ends in false.
        if (charsetName == null)
        {
            charsetName = StandardCharsets.UTF_8.displayName();
        }
        Charset charset = Charset.forName(charsetName);

        if (AppConfig.debugMode)
        {
            if (aParams != null)
            {
                Log.v("DS_NetConnect", urlString + "?" + aParams.toString());
            }
            else
            {
                Log.v("DS_NetConnect", urlString);
            }
        }

        URL url;
        try
        {
            url = new URL(urlString);
            URLConnection connection = url.openConnection();

            // set HTTP data
            final String boundary = "MultipartBoundaries";
            // Each part opens with CRLF, --boundary and CRLF, and the body ends with --boundary--.
            // For a={1} and x.bin this gives the part for a, then the file part named x.bin with
            // an octet-stream type, then the file bytes.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (useCookies && sessionCookie != null)
            {
                attachCookie(connection);
            }
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);

            // writeBytes keeps only the low byte of each char, so the boundary lines must stay
            // ASCII. Header text containing names and values goes through getBytes(charset).
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

            // write POST data
            if (aParams != null)
            {
                for (String key : aParams.keySet())
                {
                    String partFormat = "Content-Disposition: form-data; name=\"%s\"\r\n\r\n%s";
                    // String.format writes a null value as the text "null".
                    String formItem = String.format(partFormat, key, aParams.get(key));
                    outputStream.writeBytes("\r\n--" + boundary + "\r\n");
                    outputStream.write(formItem.getBytes(charset));
                }
            }

            // The file goes in a part of its own, with an empty file name when there is no file.
            outputStream.writeBytes("\r\n--" + boundary + "\r\n");
            String fileName = (filePath == null) ? "" : new File(filePath).getName();
            outputStream.write(String.format("Content-Disposition: form-data; name=\"file\"; filename=\"%s\"\r\n", fileName).getBytes(charset));
            outputStream.writeBytes("Content-Type: application/octet-stream" + "\r\n\r\n");

            int totalSize = 0;
            if (filePath != null && !filePath.isEmpty())
            {
                // write binary file
                try (FileInputStream inputStream = new FileInputStream(filePath))
                {
                    // Reads in chunks of at most 524288 bytes, or fewer when available() reports
                    // less. For example, a 204800-byte file is read with a chunk size of 204800.
                    // If available() reports 0, bufferSize is 0, read returns 0 and no file bytes
                    // are sent.
                    int maxBufferSize = 1048576 / 2;
                    int available = inputStream.available();
                    int bufferSize = available < maxBufferSize ? available : maxBufferSize;
                    byte[] buffer = new byte[maxBufferSize];
                    int bytesRead = inputStream.read(buffer, 0, bufferSize);
                    // The loop ends when read returns -1 at end of file, or 0.
                    while (bytesRead > 0)
                    {
                        totalSize += bytesRead;
                        outputStream.write(buffer, 0, bytesRead);
                        bytesRead = inputStream.read(buffer, 0, bufferSize);
                    }
                }
            }

            // The closing delimiter must follow the last part. The flush sends the buffered bytes
            // before getInputStream reads the reply.
            outputStream.writeBytes("\r\n--" + boundary + "--\r\n");
            outputStream.flush();
            if (AppConfig.debugMode)
            {
                Log.v("DS_NetConnect", "Uploaded: " + totalSize + " bytes");
            }

            // The same debug copy as in the request methods, named after the last URL segment.
            InputStream inputStream = connection.getInputStream();
            if (AppConfig.debugMode && inputStream != null)
            {
                // store API log to files for debug
                Context debugContext = UiUtils.getAppContext();
                if (debugContext != null)
                {
                    File storageDir = debugContext.getExternalFilesDir("WebAPI");
                    if (storageDir != null && storageDir.exists())
                    {
                        String[] urlParts = urlString.split("/");
                        String debugFilePath = storageDir.getAbsolutePath() + File.separator + urlParts[urlParts.length - 1] + ".txt";
                        FileUtils.writeStreamToFile(inputStream, debugFilePath);
                        inputStream.close();
                        inputStream = null;
                        File newFile = new File(debugFilePath);
                        if (newFile.exists())
                        {
                            inputStream = new FileInputStream(newFile);
                        }
                    }
                }
            }
            // The parser receives the name after null has been replaced by UTF-8.
            if (jsonParser != null && !jsonParser.parse(inputStream, charsetName))
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
            }
            else
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
                return true;
            }
        }
        catch (NullPointerException | IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }

}
