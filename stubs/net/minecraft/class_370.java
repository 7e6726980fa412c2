// Stand-in for Minecraft's SystemToast: a notification with a title and a description.
package net.minecraft;

public class class_370 {
    final class_2561 title;
    final class_2561 description;

    public class_370(class_371 type, class_2561 title, class_2561 description) {
        this.title = title;
        this.description = description;
    }

    public enum class_371 {
        field_36445
    }
}
