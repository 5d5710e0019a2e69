/*
 * Stand-in for the Tray library's ItemNotFoundException (net.grandcentrix.tray is not served by the
 * registries here): thrown when a key was never written.
 */
package net.grandcentrix.tray.core;

public class ItemNotFoundException extends Exception {

    public ItemNotFoundException(String key) {
        super("key not found: " + key);
    }
}
