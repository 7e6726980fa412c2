// Stand-in for Minecraft's TextFieldWidget: takes the focus when clicked, then typed text and
// erasing; each change of its text goes to its changed listener.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private Consumer<String> changedListener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (changedListener != null) {
            changedListener.accept(this.text);
        }
    }

    public String method_1882() {
        return text;
    }

    public void method_1863(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    public void method_1862(boolean visible) {
        field_22764 = visible;
    }

    void type(String typed) {
        method_1852(text + typed);
    }

    void erase(int count) {
        method_1852(text.substring(0, Math.max(0, text.length() - count)));
    }

    @Override
    String kind() {
        return "textfield";
    }

    @Override
    void onClick(double mouseX) {
    }

    @Override
    String state() {
        return text;
    }
}
