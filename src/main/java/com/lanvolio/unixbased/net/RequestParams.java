/*
 * A string-to-string map of request parameters. Subclasses decide how writeTo turns it into a
 * request body, and toString gives the key=value form used for logging and for form bodies.
 */
package com.lanvolio.unixbased.net;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;

public abstract class RequestParams extends HashMap<String, String>
{
    /**
     * Stores the value as its decimal text, so putInt("n", 7) stores "7".
     */
    public void putInt(String key, int value)
    {
        put(key, String.valueOf(value));
    }

    protected abstract void writeTo(OutputStream output, Charset charset) throws IOException;

    @Override
    public String toString()
    {
        // Order follows HashMap iteration, and null values become empty, as in a=1&b=.
        StringBuilder result = new StringBuilder();
        for (String key : keySet())
        {
            String value = get(key);
            if (result.length() > 0)
            {
                result.append("&");
            }
            result.append(key);
            result.append("=");
            result.append((value == null) ? "" : value);
        }
        return result.toString();
    }
}
