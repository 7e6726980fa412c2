/*
 * Hooks the render method of class_437 on the Fabric client so that, once each render call
 * finishes, a fixed warning line is drawn at position (5, 5).
 */
package com.alvodor.rpdl.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_437.class)
@Environment(EnvType.CLIENT)
public abstract class WarningMixin extends class_332 {
    /**
     * RETURN runs this hook at the end of render, so the warning is drawn after everything render
     * drew.
     */
    @Inject(method = "render", at = @At("RETURN"))
    private void renderWarning(class_4587 matrices, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        class_327 textRenderer = client.field_1772;

        if (client != null) {
            // 0xFF0000 sets only the red channel, giving red text.
            renderText(matrices, textRenderer, "Resource Downloader is running in an unsafe mode", 5, 5, 0xFF0000);
        }
    }

    private void renderText(class_4587 matrices, class_327 textRenderer, String text, int x, int y, int color) {
        // The matrices from render are passed through unchanged to method_1729.
        textRenderer.method_1729(matrices, text, x, y, color);
    }
}
