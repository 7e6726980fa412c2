// Stand-in for Minecraft's Screen: keeps its title, client, size, text renderer and children; draws its
// drawable children and hands a click to the child under the pointer, typing to the focused one.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 extends class_332 {
    final class_2561 title;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final List<class_339> children = new ArrayList<>();
    private final List<class_339> drawables = new ArrayList<>();
    private class_339 focused;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    public class_2561 method_25440() {
        return title;
    }

    public void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22789 = width;
        field_22790 = height;
        field_22793 = client.field_1772;
        children.clear();
        drawables.clear();
        focused = null;
        method_25426();
    }

    protected void method_25426() {
    }

    public void method_25394(class_4587 matrices, int mouseX, int mouseY, float delta) {
        for (class_339 drawable : new ArrayList<>(drawables)) {
            drawable.method_25394(matrices, mouseX, mouseY, delta);
        }
    }

    public void method_25393() {
    }

    /**
     * Draws nothing in this stub, unlike Minecraft, which darkens the screen with a gradient
     * inside a world and draws a background texture otherwise.
     */
    public void method_25420(class_4587 matrices) {
    }

    /**
     * Empty here; Minecraft draws the same background, offset vertically.
     */
    public void method_25433(class_4587 matrices, int vOffset) {
    }

    /**
     * Empty here; Minecraft tiles the background texture.
     */
    public void method_25434(int vOffset) {
    }

    protected <T extends class_339> T method_37063(T drawable) {
        drawables.add(drawable);
        return method_25429(drawable);
    }

    protected <T extends class_339> T method_25429(T child) {
        children.add(child);
        return child;
    }

    void click(double mouseX, double mouseY) {
        for (class_339 child : new ArrayList<>(children)) {
            if (child.click(mouseX, mouseY)) {
                focused = child;
                return;
            }
        }
    }

    void type(String text) {
        if (focused instanceof class_342) {
            ((class_342) focused).type(text);
        }
    }

    void erase(int count) {
        if (focused instanceof class_342) {
            ((class_342) focused).erase(count);
        }
    }
}
