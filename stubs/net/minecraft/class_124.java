// Stand-in for Minecraft's Formatting: the text styles the mod asks for.
package net.minecraft;

public enum class_124 {
    field_1067
}
