package com.cmcm.multiaccount.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.cmcm.sandbox.pm.PluginManager;

/** Starts the sandbox: initialize gives it the app's context, and the running service connects it. */
public class BootstrapService extends Service {

    public static void initialize(Context context) {
        PluginManager.getInstance().init(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PluginManager.getInstance().connect();
        return START_STICKY;
    }
}
