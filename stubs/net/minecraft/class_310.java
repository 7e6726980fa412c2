// Stand-in for Minecraft's MinecraftClient: runs queued tasks on its own thread, shows one screen
// at a time, and reads the player's mouse and keyboard as commands from standard input.
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    private static class_310 instance;
    public final class_327 field_1772 = new class_327();
    private final class_374 toastManager = new class_374();
    private final class_3283 resourcePackManager = new class_3283();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_437 screen;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void method_1507(class_437 screen) {
        this.screen = screen == null ? new class_442() : screen;
        this.screen.method_25423(this, WIDTH, HEIGHT);
    }

    public class_374 method_1566() {
        return toastManager;
    }

    public class_3283 method_1520() {
        return resourcePackManager;
    }

    public void method_1521() {
        System.out.println("reload resources: " + resourcePackManager.method_29210());
    }

    /**
     * Commands: click X Y, type TEXT, erase N, wait SECONDS, quit. The end of input quits too.
     */
    public void run() throws IOException, InterruptedException {
        method_1507(null);
        frame();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null && !line.trim().equals("quit"); line = input.readLine()) {
            String[] words = line.trim().split(" ", 2);
            String argument = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "click" -> screen.click(Double.parseDouble(argument.split(" ")[0]), Double.parseDouble(argument.split(" ")[1]));
                case "type" -> screen.type(argument);
                case "erase" -> screen.erase(Integer.parseInt(argument));
                case "wait" -> {
                    long end = System.currentTimeMillis() + (long) (Double.parseDouble(argument) * 1000);
                    while (System.currentTimeMillis() < end) {
                        runTasks();
                        Thread.sleep(50);
                    }
                }
                default -> System.out.println("unknown command: " + line);
            }
            frame();
        }
        System.exit(0);
    }

    private void runTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }

    private void frame() {
        runTasks();
        screen.method_25393();
        screen.method_25394(new class_4587(), 0, 0, 0);
        StringBuilder frame = new StringBuilder("screen: " + screen.title.getString() + "\n");
        for (String drawn : field_1772.takeDrawn()) {
            frame.append("  ").append(drawn).append("\n");
        }
        System.out.println(frame);
    }
}
