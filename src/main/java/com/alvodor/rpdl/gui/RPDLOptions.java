/*
 * Presents an in-game settings screen for the JSON configuration at config/rpdl/pack.json, with
 * its widgets grouped into three categories that a single button cycles through. Every read and
 * write goes straight to that file: each helper re-reads and reparses the whole JSON, changes one
 * or more keys and writes it back, so the helpers share no in-memory copy. Initialisation builds
 * all widgets, switches on only those of the current category, fills the text fields from the
 * file, and only then attaches listeners that rewrite the file on each edit. The two redownload
 * toggles also compare RPDL hashes to decide whether to call RPDLNMixin.changedConfig, using the
 * static flags optionsChanged and wasShown.
 */
package com.alvodor.rpdl.gui;

import com.alvodor.rpdl.RPDL;
import com.alvodor.rpdl.RPDLNMixin;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;
import net.minecraft.class_4587;

public class RPDLOptions extends class_437 {
    /**
     * Evaluated once, when the class is first initialised: true if the hash from
     * RPDL.calculatePackJsonHash differs from RPDL.previousHash at that moment, and never
     * recomputed afterwards.
     */
    public static boolean configModified = !RPDL.previousHash.equals(RPDL.calculatePackJsonHash());
    private class_342 rpdlField;
    /**
     * The path is relative, so it resolves against the process working directory; it is set once
     * in the constructor and used by every config helper.
     */
    private final String jsonFilePath;
    public static boolean optionsChanged = false;
    private class_4286 showNotificationsCheckbox;
    private class_4185 backButton;
    private class_4185 categoryButton;
    private class_4185 redownloadModsButton;
    private class_4185 redownloadRPButton;
    private class_342 urlPathsTextField;
    private class_342 modURLsTextField;
    private class_342 remoteConfigTextField;
    private class_2561 remoteConfigVersionText;
    /**
     * Stays null until the first frame drawn in REMOTE_INFO, because drawSlider builds it lazily;
     * method_25426 resets it so a new one is built at the current screen size.
     */
    private class_357 intervalSlider;

    private Category currentCategory = Category.REDOWNLOAD_SETTINGS;

    /**
     * The declaration order matters: cycleCategory steps through the values by ordinal and wraps
     * to the first.
     */
    private enum Category {
        REDOWNLOAD_SETTINGS("Redownload Settings"),
        URLS("URLs"),
        REMOTE_INFO("Remote Info");

        private final String label;

        Category(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * The passed client and size are stored directly into the inherited fields, so widget
     * positions computed in method_25426 use these values.
     */
    public RPDLOptions(class_310 client, int width, int height) {
        super(new class_2588("rpdl.options.title"));
        this.field_22787 = client;
        this.field_22789 = width;
        this.field_22790 = height;
        this.jsonFilePath = "config/rpdl/pack.json";
    }

    /**
     * Builds widgets before calling updateCategory and the update helpers, since both dereference
     * the buttons and fields without null checks.
     */
    @Override
    protected void method_25426() {
        this.intervalSlider = null;
        this.rpdlField = new class_342(this.field_22787.field_1772, this.field_22789 / 2 - 100, this.field_22790 / 6 + 150, 200, 20, class_2561.method_30163(""));
        this.method_25429(this.rpdlField);

        this.backButton = new class_4185(this.field_22789 / 2 - 100, this.field_22790 / 6 + 168, 200, 20,
                new class_2588("rpdl.options.back"), button -> field_22787.method_1507(null));

        this.categoryButton = new class_4185(this.field_22789 / 2 - 100, this.field_22790 / 6, 200, 20,
                class_2561.method_30163(""), button -> cycleCategory());

        this.redownloadModsButton = new class_4185(this.field_22789 / 2 - 155, this.field_22790 / 6 + 30, 150, 20, new class_2588(""), button -> toggleRedownloadMods());
        this.redownloadRPButton = new class_4185(this.field_22789 / 2 + 5, this.field_22790 / 6 + 30, 150, 20, new class_2588(""), button -> toggleRedownloadRP());

        // Missing key or unreadable file gives true, so notifications start checked by default.
        boolean showNotifications = getConfigBoolean("show_notifs", true);
        this.showNotificationsCheckbox = new class_4286(this.field_22789 / 2 - 50, this.field_22790 / 6 + 40, 200, 20, class_2561.method_30163("Show Notifications"), showNotifications) {
            @Override
            public void method_25306() {
                // The inherited handler runs first, so method_20372 already reports the new state
                // when it is written to show_notifs.
                super.method_25306();
                boolean isChecked = this.method_20372();
                setConfigBoolean("show_notifs", isChecked);
            }
        };

        this.urlPathsTextField = new class_342(this.field_22787.field_1772, this.field_22789 / 2 - 100, this.field_22790 / 6 + 105, 200, 20, class_2561.method_30163(""));
        this.method_25429(this.urlPathsTextField);
        // Integer.MAX_VALUE is passed so long comma-separated URL lists fit in the field.
        this.urlPathsTextField.method_1880(Integer.MAX_VALUE);

        this.modURLsTextField = new class_342(this.field_22787.field_1772, this.field_22789 / 2 - 100, this.field_22790 / 6 + 55, 200, 20, class_2561.method_30163(""));
        this.method_25429(this.modURLsTextField);
        this.modURLsTextField.method_1880(Integer.MAX_VALUE);

        this.remoteConfigTextField = new class_342(this.field_22787.field_1772, this.field_22789 / 2 - 100, this.field_22790 / 6 + 90, 200, 20, class_2561.method_30163(""));

        this.remoteConfigTextField.method_1880(Integer.MAX_VALUE);
        this.method_25429(remoteConfigTextField);

        this.remoteConfigVersionText = class_2561.method_30163("Remote config version:");
        updateCategoryButton();
        updateRedownloadModsButtonText(redownloadModsButton, "redownloadmods");
        updateRedownloadRPButtonText(redownloadRPButton, "redownloadrp");
        this.method_37063(backButton);
        this.method_37063(categoryButton);
        this.method_37063(redownloadModsButton);
        this.method_37063(redownloadRPButton);
        this.method_37063(showNotificationsCheckbox);
        this.method_25429(remoteConfigTextField);
        // Switches on only the current category's widgets; intervalSlider is null here and is
        // skipped.
        updateCategory(currentCategory);
        loadConfig();
        urlPathsTextField.method_1852(getArrayAsString(loadConfigArray("urlPaths")));
        modURLsTextField.method_1852(getArrayAsString(loadConfigArray("modURLs")));
        remoteConfigTextField.method_1852(getArrayAsString(loadConfigArray("remoteconf")));
        // Writes the freshly loaded values back so the file's keys match the field contents before
        // any edit.
        updateConfig();

        // Listeners are attached only after the initial text is set, so the loading above runs
        // before any listener exists; afterwards every keystroke rewrites the whole file.
        urlPathsTextField.method_1863(text -> updateConfig());
        modURLsTextField.method_1863(text -> updateConfig());
        remoteConfigTextField.method_1863(text -> updateConfig());
    }

    /**
     * Returns the array under key from a fresh parse of the file, or a new empty array when the
     * key is absent or reading fails with an IOException.
     */
    private JsonArray loadConfigArray(String key) {
        try {
            JsonObject jsonConfig = JsonParser.parseString(Files.readString(Path.of(jsonFilePath))).getAsJsonObject();
            if (jsonConfig.has(key)) {
                return jsonConfig.getAsJsonArray(key);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new JsonArray();
    }

    /**
     * Joins the elements with commas and no spaces, e.g. ["a", "b"] becomes "a,b"; an empty array
     * gives "". This is the inverse of parseStringToJsonArray.
     */
    private String getArrayAsString(JsonArray array) {
        StringBuilder result = new StringBuilder();
        if (!array.isJsonNull() && array.size() > 0) {
            for (int i = 0; i < array.size(); i++) {
                result.append(array.get(i).getAsString());
                if (i < array.size() - 1) {
                    result.append(",");
                }
            }
        }
        return result.toString();
    }

    /**
     * Each field is refreshed only if it already exists and the key is present, so missing keys
     * leave the current text untouched.
     */
    private void loadConfig() {
        try {
            JsonObject jsonConfig = JsonParser.parseString(Files.readString(Path.of(jsonFilePath))).getAsJsonObject();
            if (urlPathsTextField != null && jsonConfig.has("urlPaths")) {
                urlPathsTextField.method_1852(getArrayAsString(jsonConfig.getAsJsonArray("urlPaths")));
            }

            if (modURLsTextField != null && jsonConfig.has("modURLs")) {
                modURLsTextField.method_1852(getArrayAsString(jsonConfig.getAsJsonArray("modURLs")));
            }

            if (remoteConfigTextField != null && jsonConfig.has("remoteconf")) {
                remoteConfigTextField.method_1852(getArrayAsString(jsonConfig.getAsJsonArray("remoteconf")));
                updateConfig();
            }

            if (remoteConfigVersionText != null && jsonConfig.has("version")) {
                // Adds the "Remote config version: " prefix with its trailing space; updateConfig
                // strips exactly this prefix when writing it back.
                remoteConfigVersionText = class_2561.method_30163("Remote config version: " + jsonConfig.get("version").getAsString());
                updateConfig();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the file, replaces urlPaths, modURLs and remoteconf with the current field contents,
     * and writes the whole object back; keys it does not touch are kept.
     */
    private void updateConfig() {
        try {
            JsonObject jsonConfig = JsonParser.parseString(Files.readString(Path.of(jsonFilePath))).getAsJsonObject();

            if (urlPathsTextField != null) {
                jsonConfig.add("urlPaths", parseStringToJsonArray(urlPathsTextField.method_1882()));
            }

            if (modURLsTextField != null) {
                jsonConfig.add("modURLs", parseStringToJsonArray(modURLsTextField.method_1882()));
            }

            if (remoteConfigTextField != null) {
                jsonConfig.add("remoteconf", parseStringToJsonArray(remoteConfigTextField.method_1882()));
            }

            if (remoteConfigVersionText != null) {
                String version = remoteConfigVersionText.getString().replace("Remote config version: ", "");
                jsonConfig.addProperty("version", version);
            }

            Files.writeString(Path.of(jsonFilePath), jsonConfig.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits on commas and trims each part, e.g. "a, b ,c" becomes ["a","b","c"]; an empty input
     * yields an array holding one empty string.
     */
    private JsonArray parseStringToJsonArray(String input) {
        JsonArray jsonArray = new JsonArray();
        String[] values = input.split(",");
        for (String value : values) {
            jsonArray.add(value.trim());
        }
        return jsonArray;
    }

    private void updateCategoryButton() {
        categoryButton.method_25355(new class_2588(currentCategory.getLabel()));
    }

    private void cycleCategory() {
        // Wraps around: from REMOTE_INFO (ordinal 2), (2 + 1) % 3 = 0 gives REDOWNLOAD_SETTINGS.
        int nextOrdinal = (currentCategory.ordinal() + 1) % Category.values().length;
        currentCategory = Category.values()[nextOrdinal];
        updateCategory(currentCategory);
        updateCategoryButton();
        // Reloads field text and the version label from the file each time the category changes.
        loadConfig();
    }

    /**
     * Each widget is switched on only for its own category: both URL fields for URLS, the remote
     * config field, checkbox and slider for REMOTE_INFO, and the two redownload buttons for
     * REDOWNLOAD_SETTINGS.
     */
    private void updateCategory(Category category) {
        urlPathsTextField.method_1862(category == Category.URLS);
        modURLsTextField.method_1862(category == Category.URLS);

        remoteConfigTextField.method_1862(category == Category.REMOTE_INFO);

        redownloadModsButton.field_22764 = category == Category.REDOWNLOAD_SETTINGS;
        redownloadRPButton.field_22764 = category == Category.REDOWNLOAD_SETTINGS;

        showNotificationsCheckbox.field_22764 = category == Category.REMOTE_INFO;
        // The slider is created on its first REMOTE_INFO frame, so it may still be null here.
        if (intervalSlider != null) {
            intervalSlider.field_22764 = category == Category.REMOTE_INFO;
        }
    }

    private void updateRedownloadModsButtonText(class_4185 button, String key) {
        boolean value = getConfigBoolean(key, false);
        button.method_25355(new class_2588(value ? "rpdl.options.rmtrue" : "rpdl.options.rmfalse"));
    }

    private void updateRedownloadRPButtonText(class_4185 button, String key) {
        boolean value = getConfigBoolean(key, false);
        button.method_25355(new class_2588(value ? "rpdl.options.rrtrue" : "rpdl.options.rrfalse"));
    }

    @Override
    public void method_25433(class_4587 matrices, int vOffset) {
        super.method_25433(matrices, vOffset);
    }

    /**
     * Returns defaultValue when the key is absent or the file cannot be read.
     */
    private boolean getConfigBoolean(String key, boolean defaultValue) {
        try {
            JsonObject jsonConfig = JsonParser.parseString(Files.readString(Path.of(jsonFilePath))).getAsJsonObject();
            return jsonConfig.has(key) ? jsonConfig.get(key).getAsBoolean() : defaultValue;
        } catch (IOException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Replaces only this key and rewrites the whole file; the other keys survive because the full
     * object is written back.
     */
    private void setConfigBoolean(String key, boolean value) {
        try {
            JsonObject jsonConfig = JsonParser.parseString(Files.readString(Path.of(jsonFilePath))).getAsJsonObject();
            jsonConfig.addProperty(key, value);
            Files.writeString(Path.of(jsonFilePath), jsonConfig.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips redownloadmods in the file and relabels its button, then updates the shared notice
     * flags.
     */
    private void toggleRedownloadMods() {
        boolean newValue = !getConfigBoolean("redownloadmods", false);
        setConfigBoolean("redownloadmods", newValue);
        updateRedownloadModsButtonText(redownloadModsButton, "redownloadmods");
        // These branches can clear wasShown, which lets the recomputation below call changedConfig
        // again.
        if(configModified) {
            optionsChanged = true;
        } else if(!configModified && optionsChanged && wasShown) {
            optionsChanged = false;
            wasShown = false;
        } else if(configModified && !optionsChanged && wasShown) {
            wasShown = false;
        }
        // Notify about the changed config only if the notice has not been shown yet
        optionsChanged = !wasShown && !RPDL.initialJsonHashString.equals(RPDL.calculatePackJsonHash());
        if(optionsChanged) {
            RPDLNMixin.changedConfig();
            wasShown = true;
        }
    }

    /**
     * Same flow as toggleRedownloadMods, applied to the redownloadrp key and its button.
     */
    private void toggleRedownloadRP() {
        boolean newValue = !getConfigBoolean("redownloadrp", false);
        setConfigBoolean("redownloadrp", newValue);
        updateRedownloadRPButtonText(redownloadRPButton, "redownloadrp");
        if(configModified) {
            optionsChanged = true;
        } else if(!configModified && optionsChanged && wasShown) {
            optionsChanged = false;
            wasShown = false;
        } else if(configModified && !optionsChanged && wasShown) {
            wasShown = false;
        }
        // As in toggleRedownloadMods, this overwrites whatever the branches above set.
        optionsChanged = !wasShown && !RPDL.initialJsonHashString.equals(RPDL.calculatePackJsonHash());
        if(optionsChanged) {
            RPDLNMixin.changedConfig();
            wasShown = true;
        }
    }

    /**
     * Shared across all instances of this screen, together with optionsChanged, so the notice
     * state survives reopening the screen.
     */
    public static Boolean wasShown = false;

    @Override
    public void method_25394(class_4587 matrices, int mouseX, int mouseY, float delta) {
        this.method_25434(0);

        // Category labels and fields are drawn before the inherited render call.
        renderCategoryWidgets(matrices, mouseX, mouseY, delta);

        super.method_25394(matrices, mouseX, mouseY, delta);
        method_27534(matrices, this.field_22793,
                new class_2588("Resource Downloader Settings").method_27692(class_124.field_1067),
                this.field_22789 / 2, this.field_22790 / 6 - 30, 0xFFFFFF);
        method_27534(matrices, this.field_22793, class_2561.method_30163("Category"), this.field_22789 / 2, this.field_22790 / 6 - 15, 0xFFFFFF);
    }

    private void renderCategoryWidgets(class_4587 matrices, int mouseX, int mouseY, float delta) {
        if(currentCategory == Category.REMOTE_INFO) {
            method_27534(matrices, this.field_22793, class_2561.method_30163("Check Config Interval:"), this.field_22789 / 2, this.field_22790 / 6 + 95, 0xFFFFFF);

            int sliderWidth = 200;
            int sliderHeight = 20;
            int sliderX = this.field_22789 / 2 - sliderWidth / 2;
            int sliderY = this.field_22790 / 6 + 140;
            int defaultValue = 30;

            // The file is read on every frame while REMOTE_INFO is shown; 30 is used when the key
            // is absent or unreadable.
            int currentInterval = getConfigInteger("checkconfiginterval", defaultValue);

            // The range 0 to 3600000 is in milliseconds, one hour at most.
            drawSlider(matrices, mouseX, mouseY, delta, sliderX, sliderY, sliderWidth, sliderHeight, currentInterval, 0, 3600000, "checkconfiginterval");
            method_27534(matrices, this.field_22793, remoteConfigVersionText, this.field_22789 / 2, this.field_22790 / 6 + 120, 0xFFFFFF);
            method_27534(matrices, this.field_22793, class_2561.method_30163("Remote Config URL:"), this.field_22789 / 2, this.field_22790 / 6 + 75, 0xFFFFFF);
            remoteConfigTextField.method_25394(matrices, mouseX, mouseY, delta);
        } if(currentCategory == Category.URLS) {
            method_27534(matrices, this.field_22793, class_2561.method_30163("Mod URLs:"), this.field_22789 / 2, this.field_22790 / 6 + 40, 0xFFFFFF);
            method_27534(matrices, this.field_22793, class_2561.method_30163("Resource Pack URLs:"), this.field_22789 / 2, this.field_22790 / 6 + 90, 0xFFFFFF);
            modURLsTextField.method_25394(matrices, mouseX, mouseY, delta);
            urlPathsTextField.method_25394(matrices, mouseX, mouseY, delta);
        }
    }

    private void drawSlider(class_4587 matrices, int mouseX, int mouseY, float delta, int x, int y, int width, int height, int value, int minValue, int maxValue, String configKey) {
        // Maps value into 0..1; with the default 30 it is 30 / 3600000, about 0.0000083.
        float percentage = (float) (value - minValue) / (maxValue - minValue);
        // The slider is made and added at its first frame after init; later frames only draw it.
        if (intervalSlider != null) {
            intervalSlider.method_25394(matrices, mouseX, mouseY, delta);
            return;
        }
        intervalSlider = new class_357(x, y, width, height, class_2561.method_30163("Check Config Interval: " + formatInterval(value)), percentage) {
            @Override
            protected void method_25346() {
                // Converts the slider position back to milliseconds, e.g. 0.5 gives (int)(0.5 *
                // 3600000) + 0 = 1800000, shown as "30 minutes".
                this.method_25355(class_2561.method_30163("Check Config Interval: " + formatInterval((int)(this.field_22753 * (maxValue - minValue)) + minValue)));
            }

            @Override
            protected void method_25344() {
                // Persists the interval through setConfigInteger, which also resets the hash
                // baseline the toggles compare against.
                setConfigInteger(configKey, (int)(this.field_22753 * (maxValue - minValue)) + minValue);
            }
        };
        // Registering the slider as a child happens only here, once per init, since later frames
        // return early above.
        this.method_25429(intervalSlider);
        intervalSlider.method_25394(matrices, mouseX, mouseY, delta);
    }

    /**
     * Uses integer division, so values are truncated: 45000 gives "45 seconds", 90000 gives "1
     * minutes", 3600000 gives "1 hour", and the default 30 gives "0 seconds".
     */
    private String formatInterval(int milliseconds) {
        if (milliseconds == 0) {
            return "OFF";
        } else if (milliseconds < 60000) {
            return (milliseconds / 1000) + " seconds";
        } else if (milliseconds < 3600000) {
            return (milliseconds / 60000) + " minutes";
        } else {
            return (milliseconds / 3600000) + " hour";
        }
    }

    /**
     * Returns defaultValue when the key is absent or the file cannot be read.
     */
    private int getConfigInteger(String key, int defaultValue) {
        try {
            JsonObject jsonConfig = JsonParser.parseString(Files.readString(Path.of(jsonFilePath))).getAsJsonObject();
            return jsonConfig.has(key) ? jsonConfig.get(key).getAsInt() : defaultValue;
        } catch (IOException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    private void setConfigInteger(String key, int value) {
        try {
            JsonObject jsonConfig = JsonParser.parseString(Files.readString(Path.of(jsonFilePath))).getAsJsonObject();
            jsonConfig.addProperty(key, value);
            Files.writeString(Path.of(jsonFilePath), jsonConfig.toString());
            // After the write, RPDL.initialJsonHashString is refreshed from RPDL.initialJsonHash,
            // so the interval change becomes part of the baseline the toggle methods compare
            // against.
            RPDL.initialJsonHashString = RPDL.initialJsonHash();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
