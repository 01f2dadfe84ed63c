/*
 * Stand-in for the maker's app-cloning sandbox (com.cmcm.sandbox), a host that is not rebuilt here.
 * It keeps the sandbox's state for real: the packages installed into it (a list in the app's files
 * folder, kept across restarts) and a data folder per clone, which also holds the accounts that
 * the clone signed into (one name a line in "accounts"). Clones run nowhere: their PackageInfo is
 * the device's. It connects when the app's BootstrapService starts it.
 */
package com.cmcm.sandbox.pm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginManager {

    private static final String TAG = "PluginManager";
    private static final PluginManager INSTANCE = new PluginManager();

    private final List<ServiceConnection> connections = new CopyOnWriteArrayList<>();
    private final Set<String> packages = new LinkedHashSet<>();
    private Context context;
    private volatile boolean connected;

    public static PluginManager getInstance() {
        return INSTANCE;
    }

    /** Binds the sandbox to the app's context and reads the installed clones; not yet connected. */
    public synchronized void init(Context context) {
        if (this.context == context.getApplicationContext()) {
            return;
        }
        this.context = context.getApplicationContext();
        connected = false;
        packages.clear();
        File list = packageList();
        if (list.exists()) {
            try {
                for (String line : Files.readAllLines(list.toPath())) {
                    if (!line.isEmpty()) {
                        packages.add(line);
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "cannot read " + list, e);
            }
        }
    }

    /** The sandbox service is up: every connection added so far hears of it on the main thread. */
    public void connect() {
        connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ServiceConnection connection : connections) {
                    connection.onServiceConnected(new ComponentName(context, PluginManager.class), null);
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public void addServiceConnection(ServiceConnection connection) {
        connections.add(connection);
    }

    public void removeServiceConnection(ServiceConnection connection) {
        connections.remove(connection);
    }

    public synchronized List<PackageInfo> getInstalledPackages(int flags) throws RemoteException {
        List<PackageInfo> result = new ArrayList<>();
        if (context == null) {
            return result;
        }
        PackageManager pm = context.getPackageManager();
        for (String pkg : packages) {
            try {
                result.add(pm.getPackageInfo(pkg, flags));
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, pkg + " is no longer on the device");
            }
        }
        return result;
    }

    /** Clones an installed app into the sandbox and announces it with a package: URI. */
    public synchronized void installPackage(String packageName) {
        packages.add(packageName);
        save();
        dataDir(packageName).mkdirs();
        announce("com.cmcm.doirplugin.PACKAGE_ADDED", packageName);
        announce("action_plugin_installed", packageName);
    }

    public synchronized void deletePackage(String packageName) throws RemoteException {
        if (packages.remove(packageName)) {
            save();
            announce("com.cmcm.doirplugin.PACKAGE_REMOVED", packageName);
        }
    }

    public void clearPackageData(String packageName, int flags) throws RemoteException {
        clearAppData(packageName);
    }

    public void clearAppData(String packageName) throws RemoteException {
        if (context != null) {
            delete(dataDir(packageName));
        }
    }

    /** The accounts that the clone of this package signed into. */
    public List<String> getAccounts(String packageName) {
        List<String> accounts = new ArrayList<>();
        if (context == null) {
            return accounts;
        }
        File file = new File(dataDir(packageName), "accounts");
        if (file.exists()) {
            try {
                for (String line : Files.readAllLines(file.toPath())) {
                    if (!line.trim().isEmpty()) {
                        accounts.add(line.trim());
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "cannot read " + file, e);
            }
        }
        return accounts;
    }

    private File packageList() {
        return new File(context.getFilesDir(), "sandbox/packages");
    }

    private File dataDir(String packageName) {
        return new File(context.getFilesDir(), "sandbox/data/" + packageName);
    }

    private void save() {
        File list = packageList();
        list.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(list)) {
            for (String pkg : packages) {
                writer.write(pkg + "\n");
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + list, e);
        }
    }

    private void announce(String action, String packageName) {
        Intent intent = new Intent(action, Uri.parse("package://" + packageName));
        context.sendBroadcast(intent);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
