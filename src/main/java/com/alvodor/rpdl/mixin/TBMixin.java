/*
 * Adds one extra button to the class_429 screen once its init has run. Pressing the button builds
 * an RPDLOptions screen from the current client, width and height, runs its method_25423 with
 * those same values, and then hands it to the client's method_1507.
 */
package com.alvodor.rpdl.mixin;

import com.alvodor.rpdl.gui.RPDLOptions;

import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_4185;
import net.minecraft.class_429;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_429.class)
public abstract class TBMixin extends class_437 {

    protected TBMixin(class_2561 title) {
        super(title);
    }

    @Inject(at = @At("TAIL"), method = "init")
    private void addButton(CallbackInfo ci) {
        // The button is 150 by 20 and sits to the left of centre. Its y is height/6 + 138, so a
        // height of 480 gives 80 + 144 - 6 = 218.
        class_4185 newButton = new class_4185(this.field_22789 / 2 - 155, this.field_22790 / 6 + 144 - 6, 150, 20, new class_2588("options.rpdlopt"), button -> {
            RPDLOptions rpdlOptions = new RPDLOptions(this.field_22787, this.field_22789, this.field_22790);
            rpdlOptions.method_25423(this.field_22787, this.field_22789, this.field_22790);
            this.field_22787.method_1507(rpdlOptions);
        });
        this.method_37063(newButton);
    }
}
