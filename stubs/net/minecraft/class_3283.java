// Stand-in for Minecraft's ResourcePackManager: keeps the names of the enabled packs.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class class_3283 {
    private List<String> enabled = new ArrayList<>();

    public synchronized Collection<String> method_29210() {
        return new ArrayList<>(enabled);
    }

    public synchronized void method_14447(Collection<String> names) {
        enabled = new ArrayList<>(names);
    }
}
