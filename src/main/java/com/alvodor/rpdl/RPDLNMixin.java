/*
 * Reads a JSON config and, when its show_notifs flag allows, shows a two-line message for each
 * download or config event. Each public event method first calls shouldShowNotifications, which
 * calls loadConfig to reread config/rpdl/pack.json from disk every time, so an edit to the flag
 * takes effect at the next event. The title and description strings are each wrapped with
 * class_2561.method_30163 and passed as a new class_370 to method_1999 on the object reached
 * through class_310.method_1551().method_1566(). ResourcePackDownloader calls onRPComplete once
 * for each pack it stores.
 */
package com.alvodor.rpdl;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;

public class RPDLNMixin {

    /**
     * Returns true only when the file parses to a JSON object whose show_notifs reads as true; a
     * missing file or key gives false, because loadConfig returns null or has() fails. The catch
     * returns true when reading the value throws, for example when show_notifs holds a JSON object
     * or null.
     */
    private static boolean shouldShowNotifications() {
        try {
            JsonObject jsonConfig = loadConfig("config/rpdl/pack.json");
            return jsonConfig != null && jsonConfig.has("show_notifs") && jsonConfig.get("show_notifs").getAsBoolean();
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * The path is relative to the process working directory; a missing file, malformed JSON or a
     * top-level value that is not an object prints the trace and yields null.
     */
    private static JsonObject loadConfig(String filePath) {
        try {
            return JsonParser.parseString(Files.readString(Path.of(filePath))).getAsJsonObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void onRPComplete() {

        if (shouldShowNotifications()) {
            class_2561 toastText = class_2561.method_30163("Resource packs have been successfully downloaded");
            class_2561 toastTextDesc = class_2561.method_30163("Please apply them from the Resource Packs menu");
            class_310.method_1551().method_1566().method_1999(new class_370(class_370.class_371.field_36445, toastText, toastTextDesc));
        }
    }

    public static void onModDownloadComplete() {

        if (shouldShowNotifications()) {
            class_2561 toastText = class_2561.method_30163("Finished downloading the mods");
            class_2561 toastTextDesc = class_2561.method_30163("Please restart your game for them to load");
            class_310.method_1551().method_1566().method_1999(new class_370(class_370.class_371.field_36445, toastText, toastTextDesc));
        }
    }

    public static void onRemoteConfigCheckComplete() {

        if (shouldShowNotifications()) {
            // Unlike the other event methods, this one also skips the message while
            // class_310.method_1551().field_1772 is null.
            if (class_310.method_1551().field_1772 != null) {
                class_2561 toastText = class_2561.method_30163("No new updates");
                class_2561 toastTextDesc = class_2561.method_30163("The config is up-to-date");
                class_310.method_1551().method_1566().method_1999(new class_370(class_370.class_371.field_36445, toastText, toastTextDesc));
            }
        }
    }

    public static void onConfigUpdate() {

        if (shouldShowNotifications()) {
            class_2561 toastText = class_2561.method_30163("A configuration update is available");
            class_2561 toastTextDesc = class_2561.method_30163("Please restart your game to update the config");
            class_310.method_1551().method_1566().method_1999(new class_370(class_370.class_371.field_36445, toastText, toastTextDesc));
        }
    }

    public static void onRemoteConfigError() {

        if (shouldShowNotifications()) {
            class_2561 toastText = class_2561.method_30163("Error checking remote config");
            class_2561 toastTextDesc = class_2561.method_30163("There was an error checking for updates.");
            class_310.method_1551().method_1566().method_1999(new class_370(class_370.class_371.field_36445, toastText, toastTextDesc));
        }
    }

    public static void changedConfig() {

        if (shouldShowNotifications()) {
            class_2561 toastText = class_2561.method_30163("The config has been modified");
            class_2561 toastTextDesc = class_2561.method_30163("A restart may be required to apply the new settings");
            class_310.method_1551().method_1566().method_1999(new class_370(class_370.class_371.field_36445, toastText, toastTextDesc));
        }
    }

    /**
     * Shows the same title as changedConfig and differs only in the description text.
     */
    public static void initchangedConfig() {

        if (shouldShowNotifications()) {
            class_2561 toastText = class_2561.method_30163("The config has been modified");
            class_2561 toastTextDesc = class_2561.method_30163("A restart may be required to apply the downloaded content");
            class_310.method_1551().method_1566().method_1999(new class_370(class_370.class_371.field_36445, toastText, toastTextDesc));
        }
    }

}
