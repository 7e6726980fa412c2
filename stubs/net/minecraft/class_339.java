// Stand-in for Minecraft's ClickableWidget: a widget with bounds and a message, drawn by
// recording what it shows and clicked where the pointer is; an invisible one is neither.
package net.minecraft;

public abstract class class_339 {
    final int x;
    final int y;
    final int width;
    final int height;
    private class_2561 message;
    public boolean field_22764 = true;

    class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public void method_25394(class_4587 matrices, int mouseX, int mouseY, float delta) {
        if (field_22764) {
            class_310.method_1551().field_1772.record(String.format("%s %d,%d %dx%d %s", kind(), x, y, width, height, state()));
        }
    }

    boolean click(double mouseX, double mouseY) {
        if (!field_22764 || mouseX < x || mouseY < y || mouseX >= x + width || mouseY >= y + height) {
            return false;
        }
        onClick(mouseX);
        return true;
    }

    abstract String kind();

    abstract void onClick(double mouseX);

    String state() {
        return message.getString();
    }
}
