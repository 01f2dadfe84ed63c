/*
 * Base for the monitors: it keeps the target apps and a listener list per app. start and stop call
 * the subclass's onStart and onStop only when the running flag really changes, so repeated starts
 * or stops do nothing.
 */
package com.cmcm.multiaccount.monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/** Watches something for a set of target apps and calls the listeners registered per app. */
public abstract class Monitor {

    /**
     * Concurrent collections let subclasses iterate targets and listeners from callbacks while
     * other threads add or remove them.
     */
    private final Set<String> targets = new CopyOnWriteArraySet<>();
    private final Map<String, List<MonitorListener>> listeners = new ConcurrentHashMap<>();
    private boolean running;

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void start() {
        if (!running) {
            running = true;
            onStart();
        }
    }

    public synchronized void stop() {
        if (running) {
            running = false;
            onStop();
        }
    }

    public void addTarget(String app) {
        targets.add(app);
    }

    public void removeTarget(String app) {
        targets.remove(app);
    }

    public Set<String> getTargets() {
        return targets;
    }

    public synchronized void addListener(String app, MonitorListener listener) {
        List<MonitorListener> list = listeners.get(app);
        if (list == null) {
            // A copy-on-write list lets a dispatch loop run over a snapshot even if a listener
            // removes itself mid-call.
            list = new CopyOnWriteArrayList<>();
            listeners.put(app, list);
        }
        list.add(listener);
    }

    public synchronized void removeListener(String app, MonitorListener listener) {
        List<MonitorListener> list = listeners.get(app);
        if (list != null) {
            list.remove(listener);
        }
    }

    protected void clearListeners() {
        listeners.clear();
    }

    protected List<MonitorListener> getListeners(String app) {
        // A null app, or one with no listeners, yields a fresh empty list, so dispatch loops need
        // no null check.
        List<MonitorListener> list = app == null ? null : listeners.get(app);
        return list == null ? new ArrayList<MonitorListener>() : list;
    }

    protected List<MonitorListener> getAllListeners() {
        // Flattens every app's listeners into a new list; a listener added under two apps appears
        // twice.
        List<MonitorListener> all = new ArrayList<>();
        for (List<MonitorListener> list : listeners.values()) {
            all.addAll(list);
        }
        return all;
    }

    protected abstract void onStart();

    protected abstract void onStop();
}
