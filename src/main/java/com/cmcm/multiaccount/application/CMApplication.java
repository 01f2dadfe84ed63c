package com.cmcm.multiaccount.application;

import android.app.Application;

import com.cmcm.multiaccount.service.BootstrapService;

public class CMApplication extends Application {

    private static CMApplication instance;

    public static CMApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // the sandbox holds the clones the screens list, whether or not its service runs yet
        BootstrapService.initialize(this);
        AppConfig.getInstance();
    }
}
