package com.alvodor.rpdl.mixin;

import com.alvodor.rpdl.RPDL;
import com.alvodor.rpdl.RPDLNMixin;
import com.alvodor.rpdl.gui.RPDLOptions;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_442.class)
public class RPDLMixin extends class_437 {

    class_2561 notificationText = class_2561.method_30163(""); // Initialize with an empty string
    int textColor = 0xFFFFFF;
    private String previousHash;
    /**
     * Makes sure initchangedConfig runs at most once per instance of this screen.
     */
    private Boolean shownever = false;

    public RPDLMixin(class_2561 title) {
        super(title);
        this.previousHash = RPDL.getLocalHash();
    }

    /**
     * Returns null if the file is missing, unreadable or holds no JSON object, or if the reader
     * reports nothing ready to read.
     */
    private JsonObject readJsonConfigFromFile(File file) {
        try (FileReader fileReader = new FileReader(file)) {
            if (fileReader.ready()) {
                return JsonParser.parseReader(fileReader).getAsJsonObject();
            }
        } catch (IOException | JsonParseException | IllegalStateException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * No config file means show the notice; a file without show_notice means hide it.
     */
    public boolean isShowNotice(JsonObject jsonObject) {
        if (jsonObject != null) {
            return jsonObject.has("show_notice") && jsonObject.get("show_notice").getAsBoolean();
        }
        return true;
    }

    private static final File NOTICE_FILE = new File("config/rpdl/notice.json");
    /**
     * The file is read once, when the screen is built, so later edits are not seen by this
     * instance.
     */
    JsonObject jsonConfig = readJsonConfigFromFile(NOTICE_FILE);

    @Inject(at = @At("RETURN"), method = "render")
    private void renderCustomText(class_4587 matrices, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        String currentHash = RPDL.calculatePackJsonHash();
        // This compares against the static hash in RPDL, not this instance's previousHash.
        boolean configModified = !RPDL.previousHash.equals(RPDL.calculatePackJsonHash());
        boolean remoteConfigChecked = RPDL.isRemoteConfigChecked();
        boolean updateAvailable = RPDL.isUpdateAvailable();
        boolean stillInit = RPDL.stillInit();

        isShowNotice(jsonConfig);

        // Determine colors and text
        if (configModified && !RPDLOptions.optionsChanged) {
            // Red text: Config has been modified in the config folder.
            notificationText = new class_2588("config.update.notification.red");
            // The branches are tried in order, so a modified config with unchanged options shows
            // red even when the remote or init states also hold.
            textColor = 0xFF0000;
        } else if (remoteConfigChecked && !updateAvailable && !RPDLOptions.optionsChanged&& !configModified) {
            // Green text: Remote config is checked, no update is available, and no changes in options and the config.
            notificationText = new class_2588("config.update.notification.green");
            textColor = 0x00FF00;
        } else if (remoteConfigChecked && updateAvailable && !RPDLOptions.optionsChanged) {
            // Yellow text: Remote config is checked, an update is available, and no changes in options.
            notificationText = new class_2588("config.update.notification.upa");
            textColor = 0xFFFF00;
        } else if (stillInit) {
            //Orange TEXT waiting for init
            notificationText = new class_2588("config.update.notification.init");
            textColor = 0xFFA500;
        }
        else if (RPDLOptions.optionsChanged && !updateAvailable && configModified && !Objects.equals(RPDL.initialJsonHashString, RPDL.calculatePackJsonHash())) {
            // Orange text: Options have been changed, no update is available, and config has been modified
            notificationText = new class_2588("config.update.notification.red");
            textColor = 0xFF7F50;
        } else {
            // Default text and color if none of the above conditions are met.
            notificationText = new class_2588("config.update.notification.errorup");
            textColor = 0xFF0000;
        }

        // Clears the options flag once the pack hash matches again.
        if (RPDLOptions.optionsChanged && !configModified) {
            RPDLOptions.optionsChanged = false;
        }

        // Place the text near the bottom of the screen and render it
        int textVerticalPosition = (int) (this.field_22790 * 0.9);
        // The text is centred at half the width, at 90% of the height; for example, a height of
        // 240 gives y=216.
        method_27534(matrices, this.field_22793, notificationText, this.field_22789 / 2, textVerticalPosition, textColor);

        // previousHash still holds the hash of the last frame, so the check is true when the hash
        // changed since then; it is stored after the check.
        if (previousHash != null && !previousHash.equals(RPDL.calculatePackJsonHash()) && RPDLOptions.configModified && !shownever) {
            RPDLNMixin.initchangedConfig();
            shownever = true;
        }

        previousHash = currentHash;

        if (configModified && RPDLOptions.optionsChanged) {
            RPDLOptions.wasShown = true;
        }

    }


}
