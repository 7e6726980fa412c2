// Stand-in for Minecraft's CheckboxWidget: toggles when clicked.
package net.minecraft;

public class class_4286 extends class_339 {
    private boolean checked;

    public class_4286(int x, int y, int width, int height, class_2561 message, boolean checked) {
        super(x, y, width, height, message);
        this.checked = checked;
    }

    public void method_25306() {
        checked = !checked;
    }

    public boolean method_20372() {
        return checked;
    }

    @Override
    String kind() {
        return "checkbox";
    }

    @Override
    void onClick(double mouseX) {
        method_25306();
    }

    @Override
    String state() {
        return (checked ? "[x] " : "[ ] ") + super.state();
    }
}
