/*
 * Turns a parsed JSON reply and its numeric code into a non-null result.
 */
package fr.talrira.core.json.requests;

import fr.talrira.core.NotNull;

import org.json.JSONObject;

public interface JSONParser<T> {
    @NotNull
    T parse(@NotNull JSONObject json, int code);
}
