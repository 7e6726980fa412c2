// Stand-in for Minecraft's WarningScreen: a header, a message, a checkbox with the check message,
// and the buttons that the subclass adds in initButtons.
package net.minecraft;

public abstract class class_7065 extends class_437 {
    private final class_2561 message;
    private final class_2561 checkMessage;
    protected class_4286 field_37217;

    protected class_7065(class_2561 header, class_2561 message, class_2561 checkMessage, class_2561 narratedText, class_437 parent) {
        super(header);
        this.message = message;
        this.checkMessage = checkMessage;
    }

    protected abstract void method_41160(int yOffset);

    @Override
    protected void method_25426() {
        int yOffset = 70;
        field_37217 = method_37063(new class_4286(field_22789 / 2 - 100, yOffset + 90, 200, 20, checkMessage, false));
        method_41160(yOffset);
    }

    @Override
    public void method_25394(class_4587 matrices, int mouseX, int mouseY, float delta) {
        method_27534(matrices, field_22793, title, field_22789 / 2, 30, 0xFFFFFF);
        method_27534(matrices, field_22793, message, field_22789 / 2, 50, 0xFFFFFF);
        super.method_25394(matrices, mouseX, mouseY, delta);
    }
}
