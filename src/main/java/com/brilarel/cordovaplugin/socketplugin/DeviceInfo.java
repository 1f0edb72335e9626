/*
 * Holds the ScanAPI device name that commands to a scanner are addressed by.
 */
package com.brilarel.cordovaplugin.socketplugin;

/**
 * A connected scanner, known by its name.
 */
public class DeviceInfo {
    private final String name;

    public DeviceInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
