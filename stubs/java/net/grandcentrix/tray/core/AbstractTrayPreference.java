package net.grandcentrix.tray.core;

/** Stand-in for Tray's preference, which no registry here serves: reads and writes its storage. */
public abstract class AbstractTrayPreference<T extends TrayStorage> {

    private final T storage;

    public AbstractTrayPreference(T storage, int version) {
        this.storage = storage;
    }

    public String getString(String key, String defaultValue) {
        String value = storage.get(key);
        return value == null ? defaultValue : value;
    }

    public void put(String key, String value) {
        storage.put(key, value);
    }
}
