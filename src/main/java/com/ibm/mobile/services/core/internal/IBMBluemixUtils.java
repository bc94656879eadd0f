/*
 * Reads an InputStream as UTF-8 text and parses it into a JSONObject, and closes resources while
 * swallowing their failures. parseJsonStream chains readStream, a verbose log of the raw text and
 * parseJson, and none of these close the stream.
 */
package com.ibm.mobile.services.core.internal;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Utility functionality for bluemix
 */
public class IBMBluemixUtils {

    private static final String TAG = IBMBluemixUtils.class.getName();

    private IBMBluemixUtils() {

    }

    /**
     * Parse JSON from an InputStream
     */
    public static JSONObject parseJsonStream(InputStream is) throws JSONException, IOException {
        String jsonString = readStream(is);
        // The raw text is logged only once VERBOSE has been added as an IBMLogger category,
        // because VERBOSE is not a required level.
        IBMLogger.v(TAG, jsonString);
        return parseJson(jsonString);
    }

    private static JSONObject parseJson(final String jsonText) throws JSONException {
        JSONTokener jt = new JSONTokener(jsonText);
        return new JSONObject(jt);
    }

    private static String readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        // readLine strips line endings, so each line gets one newline back: CRLF becomes LF, and
        // the last line also ends in a newline. Empty input yields an empty string, which
        // JSONObject rejects with a JSONException.
        for (String line; (line = reader.readLine()) != null;) {
            sb.append(line).append("\n");
        }
        return sb.toString();
    }
    
    public static void closeQuietly(final Closeable... closeables) {
        // Nulls are skipped. Each close catches any Throwable on its own, so one failure still
        // lets the later closeables close.
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Throwable t) {
                    IBMLogger.v(TAG, "Unable to close stream", t);
                }
            }
        }
    }
}
