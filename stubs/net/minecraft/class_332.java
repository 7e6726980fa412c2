// Stand-in for Minecraft's DrawableHelper: the drawing helpers that screens inherit.
package net.minecraft;

public abstract class class_332 {
    public static void method_27534(class_4587 matrices, class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        String string = text.getString();
        textRenderer.method_1729(matrices, string, centerX - textRenderer.getWidth(string) / 2, y, color);
    }
}
