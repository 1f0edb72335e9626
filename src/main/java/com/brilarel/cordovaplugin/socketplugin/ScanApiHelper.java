/*
 * Owns one ScanAPI session. open starts ScanAPIInitialization, and its callback runs the event
 * loop if the session opened and close was not called in the meantime. Each turn of the loop sends
 * at most one queued property command synchronously, and otherwise waits up to 50 ms for a scanner
 * event. So commands posted from any thread are sent one at a time, in order, by the loop. close
 * clears the flags and the queue and closes ScanAPI, and the loop ends when it next checks
 * running.
 */
package com.brilarel.cordovaplugin.socketplugin;

import com.socketmobile.scanapi.ISktScanApi;
import com.socketmobile.scanapi.ISktScanMsg;
import com.socketmobile.scanapi.ISktScanObject;
import com.socketmobile.scanapi.ISktScanProperty;
import com.socketmobile.scanapi.ISktScanSymbology;
import com.socketmobile.scanapi.SktScanErrors;
import com.socketmobile.scanapi.SktScanProperty;
import com.socketmobile.scanapi.SktScanSymbology;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Opens ScanAPI and runs its thread: it waits for scanner events and hands them to the listener,
 * and between them sends the queued property commands in order, running each callback with its
 * result.
 */
public class ScanApiHelper {
    /**
     * Kept short so that queued commands are picked up within about 50 ms even when no scanner
     * event arrives.
     */
    private static final long WAIT_TIMEOUT_MS = 50;

    public interface Listener {
        void onScanApiOpened(long result);

        void onDeviceArrival(DeviceInfo device);

        void onDeviceRemoval(DeviceInfo device);

        void onDecodedData(DeviceInfo device, char[] data);
    }

    private static class Command {
        final DeviceInfo device;
        final ISktScanProperty property;
        final boolean set;
        final ICommandContextCallback callback;

        Command(DeviceInfo device, ISktScanProperty property, boolean set, ICommandContextCallback callback) {
            this.device = device;
            this.property = property;
            this.set = set;
            this.callback = callback;
        }
    }

    private final ISktScanApi scanApi;
    private final Listener listener;
    private final ConcurrentLinkedQueue<Command> commands = new ConcurrentLinkedQueue<>();
    /**
     * volatile because close sets it from another thread while the loop reads it every turn.
     */
    private volatile boolean running;
    /**
     * Guarded by this object's lock, since open, opened and close are synchronized; it tells a
     * late open result that close has already run.
     */
    private boolean closed;

    public ScanApiHelper(ISktScanApi scanApi, Listener listener) {
        this.scanApi = scanApi;
        this.listener = listener;
    }

    public synchronized void open() {
        // Reset so that an open after a close is not taken as cancelled.
        closed = false;
        new ScanAPIInitialization(scanApi, result -> {
            if (opened(result)) {
                runEventLoop();
            }
        }).start();
    }

    /** Whether to run the event loop; ScanAPI opened after close() is closed again. */
    private synchronized boolean opened(long result) {
        if (closed) {
            // Only a successful open has a session to close; the listener is not told of either
            // outcome.
            if (SktScanErrors.SKTSUCCESS(result)) {
                scanApi.Close();
            }
            return false;
        }
        listener.onScanApiOpened(result);
        // The loop runs only after a successful open; a failure still reaches the listener first.
        running = SktScanErrors.SKTSUCCESS(result);
        return running;
    }

    public synchronized void close() {
        closed = true;
        running = false;
        commands.clear();
        // Commands queued but not yet sent are dropped, and their callbacks never run.
        scanApi.Close();
    }

    public void postGetSymbologyInfo(DeviceInfo device, int symbologyId, ICommandContextCallback callback) {
        post(device, new SktScanProperty(ISktScanProperty.kSktScanPropIdSymbologyDevice,
                new SktScanSymbology(symbologyId, null, ISktScanSymbology.kSktScanSymbologyStatusDisable)), false, callback);
    }

    public void postSetSymbologyInfo(DeviceInfo device, int symbologyId, boolean enable, ICommandContextCallback callback) {
        int status = enable ? ISktScanSymbology.kSktScanSymbologyStatusEnable : ISktScanSymbology.kSktScanSymbologyStatusDisable;
        post(device, new SktScanProperty(ISktScanProperty.kSktScanPropIdSymbologyDevice,
                new SktScanSymbology(symbologyId, null, status)), true, callback);
    }

    public void postSetDeviceSpecificI2Of5Lengths(DeviceInfo device, byte length1, byte length2, ICommandContextCallback callback) {
        postSetProperty(device, ISktScanProperty.kSktScanPropIdI2of5LengthsDevice, callback, length1, length2);
    }

    public void postSetStartupRole(DeviceInfo device, int role, ICommandContextCallback callback) {
        postSetProperty(device, ISktScanProperty.kSktScanPropIdStartupRoleDevice, callback, role);
    }

    public void postSetProperty(DeviceInfo device, int propertyId, ICommandContextCallback callback, int... values) {
        post(device, new SktScanProperty(propertyId, null, values), true, callback);
    }

    private void post(DeviceInfo device, ISktScanProperty property, boolean set, ICommandContextCallback callback) {
        // Only queues the command; it is sent later by the event loop, and never if the loop is
        // not running.
        commands.add(new Command(device, property, set, callback));
    }

    private void runEventLoop() {
        ISktScanObject[] scanObject = new ISktScanObject[1];
        while (running) {
            Command command = commands.poll();
            // Commands come first: each turn sends one and loops back without waiting, so n queued
            // commands are all sent before the next wait.
            if (command != null) {
                String name = command.device.getName();
                // The callback runs on the loop's thread with the object ScanAPI returns; the
                // command's flag chooses set or get.
                command.callback.run(command.set
                        ? scanApi.SetProperty(name, command.property)
                        : scanApi.GetProperty(name, command.property));
                continue;
            }
            long result = scanApi.WaitForScanObject(scanObject, WAIT_TIMEOUT_MS);
            if (!SktScanErrors.SKTSUCCESS(result)) {
                // A failed wait after close is not logged, but any failure ends the loop.
                if (running) {
                    Debug.MSG(Debug.kLevelError, "ScanAPI wait failed: " + result);
                }
                running = false;
            } else if (result == SktScanErrors.ESKT_NOERROR) {
                dispatch(scanObject[0].getMessage());
            }
        }
    }

    private void dispatch(ISktScanMsg message) {
        // A new DeviceInfo is made for each message, so listeners must match scanners by name, not
        // by identity.
        DeviceInfo device = new DeviceInfo(message.getDeviceName());
        switch (message.getID()) {
            case ISktScanMsg.kSktScanMsgIdDeviceArrival:
                listener.onDeviceArrival(device);
                break;
            case ISktScanMsg.kSktScanMsgIdDeviceRemoval:
                listener.onDeviceRemoval(device);
                break;
            case ISktScanMsg.kSktScanMsgIdDecodedData:
                listener.onDecodedData(device, message.getDecodedData());
                break;
            default:
                Debug.MSG(Debug.kLevelWarning, "unexpected ScanAPI message " + message.getID());
        }
    }
}
