// Stand-in for Minecraft's SliderWidget: a click sets its value from the pointer's position
// across it, then updates its message and applies the value.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    @Override
    String kind() {
        return "slider";
    }

    @Override
    void onClick(double mouseX) {
        field_22753 = Math.min(1, Math.max(0, (mouseX - x) / width));
        method_25346();
        method_25344();
    }
}
