// Stand-in for the vendor sensor framework (com.samsung.android.hardware.sensormanager), which no registry serves.
package com.samsung.android.hardware.sensormanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The system service "sem_sensor". Listeners register per sensor type; {@link #deliver} hands an
 * event to every listener registered for the event's type, as the sensor hub would.
 */
public class SemSensorManager {
    private static SemSensorManager sInstance;

    private final Map<Integer, List<SemSensorListener>> mListeners = new HashMap<>();

    /**
     * @return the shared manager, the one the host registers as the "sem_sensor" service
     */
    public static synchronized SemSensorManager getInstance() {
        if (sInstance == null) {
            sInstance = new SemSensorManager();
        }
        return sInstance;
    }

    /**
     * @return 0 on success, -1 for a null listener
     */
    public synchronized int registerListener(SemSensorListener listener, int type, SemSensorAttribute attribute) {
        if (listener == null) {
            return -1;
        }
        List<SemSensorListener> listeners = mListeners.get(type);
        if (listeners == null) {
            listeners = new ArrayList<>();
            mListeners.put(type, listeners);
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        return 0;
    }

    public synchronized void unregisterListener(SemSensorListener listener, int type) {
        List<SemSensorListener> listeners = mListeners.get(type);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Hands the event to the listeners registered for its type, on the calling thread.
     *
     * @return the number of listeners that received it
     */
    public int deliver(SemSensorEvent event) {
        List<SemSensorListener> listeners;
        synchronized (this) {
            List<SemSensorListener> registered = mListeners.get(event.getType());
            listeners = registered == null ? new ArrayList<SemSensorListener>() : new ArrayList<>(registered);
        }
        for (SemSensorListener listener : listeners) {
            listener.onEventChanged(event);
        }
        return listeners.size();
    }
}
