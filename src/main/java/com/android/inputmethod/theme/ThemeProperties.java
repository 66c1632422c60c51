/*
 * A static boolean lookup over a Gson JsonObject that falls back to a default.
 */
package com.android.inputmethod.theme;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads the free-form params of an effect config.
 */
public class ThemeProperties {

    /**
     * Returns def when params is null or holds no value under name.
     */
    public static boolean getBoolean(JsonObject params, String name, boolean def) {
        if (params == null) {
            return def;
        }
        JsonElement value = params.get(name);
        // A JSON null counts as missing: with {"loop": null}, reading "loop" returns def, and with
        // {"loop": true} it returns true.
        return value == null || value.isJsonNull() ? def : value.getAsBoolean();
    }
}
