// Stand-in for Fabric Loader's global property service: the Mixin library's shared properties.
package net.fabricmc.loader;

import java.util.HashMap;
import java.util.Map;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

public class GlobalProperties implements IGlobalPropertyService {
    private final Map<String, IPropertyKey> keys = new HashMap<>();
    private final Map<IPropertyKey, Object> properties = new HashMap<>();

    @Override
    public synchronized IPropertyKey resolveKey(String name) {
        return keys.computeIfAbsent(name, key -> new IPropertyKey() { });
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T getProperty(IPropertyKey key) {
        return (T) properties.get(key);
    }

    @Override
    public synchronized void setProperty(IPropertyKey key, Object value) {
        properties.put(key, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T getProperty(IPropertyKey key, T defaultValue) {
        return (T) properties.getOrDefault(key, defaultValue);
    }

    @Override
    public synchronized String getPropertyString(IPropertyKey key, String defaultValue) {
        Object value = properties.get(key);
        return value == null ? defaultValue : value.toString();
    }
}
