// Stand-in for Minecraft's TitleScreen: its title and an Options button.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_30163("Minecraft"));
    }

    @Override
    protected void method_25426() {
        method_37063(new class_4185(field_22789 / 2 - 100, field_22790 / 4 + 72, 200, 20, class_2561.method_30163("Options..."),
                button -> field_22787.method_1507(new class_429(this))));
    }

    @Override
    public void method_25394(class_4587 matrices, int mouseX, int mouseY, float delta) {
        // Centered title text here; Minecraft's title screen draws a logo image.
        method_27534(matrices, field_22793, title, field_22789 / 2, 30, 0xFFFFFF);
        super.method_25394(matrices, mouseX, mouseY, delta);
    }
}
