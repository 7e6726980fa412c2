// Stand-in for Minecraft's MatrixStack: passed along to drawing calls, holds nothing here.
package net.minecraft;

public class class_4587 {
}
