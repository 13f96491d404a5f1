/*
 * Base class for parsers. It reads a whole reply stream as text, turns it into one JSON value with
 * org.json, and passes that value to parseJson, which subclasses override to fill item or items. A
 * parser built without an item or a list refuses to read.
 */
package com.lanvolio.unixbased.net;

import android.util.Log;

import com.lanvolio.unixbased.common.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONTokener;

public abstract class JsonParser<ITEM>
{
    /**
     * The output targets a subclass fills; at least one must be non-null for readJson to run.
     */
    public ITEM item = null;
    public ArrayList<ITEM> items = null;
    private boolean stopped = false;

    public JsonParser()
    {
    }

    public void parseJson(Object jsonValue) throws JSONException
    {
        throw new JSONException("Not implemented function for parse JSON");
    }

    public boolean parse(InputStream inputStream, String charsetName)
    {
        return readJson(inputStream, charsetName);
    }

    /**
     * Closing the stream is left to the caller. Returns true only when the text parsed and
     * parseJson completed without throwing.
     */
    public boolean readJson(InputStream inputStream, String charsetName)
    {
        // Check input params
        if (inputStream == null)
        {
            new Exception("Unable to parse JSON. No input stream.").printStackTrace();
            return false;
        }
        if (item == null && items == null)
        {
            new Exception("Unable to parse JSON. No output data.").printStackTrace();
            return false;
        }

        stopped = false;
        try
        {
            StringBuilder stringBuilder = new StringBuilder();
            // Lines are joined without separators. This is harmless for JSON, where line breaks
            // can only be whitespace between tokens.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, charsetName));
            String inputString;
            while ((inputString = bufferedReader.readLine()) != null)
            {
                if (stopped)
                {
                    break;
                }
                stringBuilder.append(inputString);
            }
            // nextValue yields a JSONObject, JSONArray, String, Number, Boolean or
            // JSONObject.NULL. Empty text throws JSONException, so an empty reply returns false.
            Object jsonValue = new JSONTokener(stringBuilder.toString()).nextValue();
            // The base parseJson always throws, so a subclass that does not override it always
            // gets false.
            parseJson(jsonValue);
            return true;
        }
        catch (JSONException | IOException | ClassCastException e)
        {
            Log.e("DS_NetProcess", "Failed to parsing JSON");
            if (AppConfig.debugMode)
            {
                e.printStackTrace();
            }
        }
        // Read and parse failures, and a reply of another JSON type than the parser casts to, are
        // logged and reported only as false.
        return false;
    }

    public JsonParser(ITEM item)
    {
        this.item = item;
    }

    public JsonParser(ArrayList<ITEM> items)
    {
        this.items = items;
    }
}
