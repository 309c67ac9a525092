/*
 * Parses JSON into the given class with Gson, and returns null instead of throwing when parsing
 * fails.
 */
package it.ixnenex.cloudmanagercore.util;

import com.google.gson.Gson;

public class JsonUtils {
    public static <T> T fromJson2(Class<T> klass, String jsonString) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(jsonString, klass);

        } catch (Exception e) {
            return null;
        }
    }
}
