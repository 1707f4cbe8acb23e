/*
 * The JSON file is parsed once, on the first lookup, and the sections object is kept in a static
 * field. Each getter fetches one section by id and reads one field from it, falling back to null
 * or false.
 */
package com.obvizo.v2.data;

import com.obvizo.trainmyhorse.R;
import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's section settings, read from gbsettings.sections in res/raw/settings.json.
 */
public class Settings {
    private static JSONObject sSections;

    /**
     * Synchronized so that concurrent first calls parse the file only once. A null id still loads
     * the file first and then returns null. A file without gbsettings.sections also raises a
     * JSONException and fails the same way.
     */
    private static synchronized JSONObject getSection(String sectionId) {
        if (sSections == null) {
            InputStream in = GBApplication.getAppContext().getResources().openRawResource(R.raw.settings);
            try (Scanner scanner = new Scanner(in, "UTF-8")) {
                // The "\\A" delimiter makes next() return the whole stream as one token.
                sSections = new JSONObject(scanner.useDelimiter("\\A").next())
                        .getJSONObject("gbsettings").getJSONObject("sections");
            } catch (JSONException e) {
                throw new IllegalStateException("res/raw/settings.json is not valid", e);
            }
        }
        return sectionId == null ? null : sSections.optJSONObject(sectionId);
    }

    /**
     * The section's type, or null when there is no such section.
     */
    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        JSONObject section = getSection(sectionId);
        // A section whose type is missing (optString gives "") or names no ModuleType makes
        // valueOf throw IllegalArgumentException.
        return section == null ? null : SettingsConstants.ModuleType.valueOf(section.optString("type"));
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        JSONObject section = getSection(sectionId);
        // optBoolean gives false when the field is absent.
        return section != null && section.optBoolean("disableNotificationPlayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("liveNoBufferWhenStopped");
    }
}
