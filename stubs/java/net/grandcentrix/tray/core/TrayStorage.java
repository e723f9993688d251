package net.grandcentrix.tray.core;

/** Stand-in for Tray's storage, which no registry here serves: where preferences live. */
public abstract class TrayStorage {

    public enum Type {
        UNDEFINED, USER, DEVICE
    }

    public abstract String get(String key);

    public abstract void put(String key, String value);
}
