/*
 * Shows a screen that takes its title from the given RPDLMixin and has one 200-by-20 button.
 * Pressing the button passes a new class_442 to method_1507 of class_310.method_1551().
 */
package com.alvodor.rpdl.screen;

import com.alvodor.rpdl.mixin.RPDLMixin;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_4587;

public class ResourceDownloaderScreen extends class_437 {
    public ResourceDownloaderScreen(RPDLMixin rpdlMixin) {
        super(rpdlMixin.method_25440());
    }

    protected void method_25426() {
        // With a height of 480, buttonY is 240 + 50 = 290. The x of width/2 - 100 centres the
        // 200-pixel-wide button.
        int buttonY = this.field_22790 / 2 + 50; // Adjust the vertical position

        // Add a button below the centre of the screen
        this.method_37063(new class_4185(this.field_22789 / 2 - 100, buttonY, 200, 20,
                class_2561.method_30163("Resource Downloader"),
                button -> {
                    // Return to the title screen
                    class_310.method_1551().method_1507(new class_442());
                }));
    }

    @Override
    public void method_25394(class_4587 matrices, int mouseX, int mouseY, float delta) {
        // This call must come before super.method_25394, so the button is drawn on top of whatever
        // it draws.
        this.method_25420(matrices);
        super.method_25394(matrices, mouseX, mouseY, delta);
    }
}
