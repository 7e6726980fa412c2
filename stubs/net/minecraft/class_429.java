// Stand-in for Minecraft's OptionsScreen: a Done button back to the screen it was opened from.
package net.minecraft;

public class class_429 extends class_437 {
    private final class_437 parent;

    public class_429(class_437 parent) {
        super(class_2561.method_30163("Options"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        method_37063(new class_4185(field_22789 / 2 - 100, field_22790 / 6 + 168, 200, 20, class_2561.method_30163("Done"),
                button -> field_22787.method_1507(parent)));
    }
}
