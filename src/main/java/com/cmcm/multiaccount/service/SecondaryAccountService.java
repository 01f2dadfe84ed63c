/*
 * Runs in the background, watches which apps come to the foreground, and shows an account
 * selection overlay when a monitored clone app is opened from the launcher. It also dismisses that
 * overlay when recents are shown, the screen turns off or the home key is pressed. onCreate builds
 * a handler that shows the overlay on message 1 and dismisses it on message 2, the shared
 * monitorList and two broadcast receivers. The first onStartCommand starts the app, account and
 * screen monitors; each intent then adds or removes one target, reports a locale change, or starts
 * a rescan thread. App listeners are guarded by synchronizing on the service, and monitorList is a
 * synchronized list shared with that thread and the callbacks.
 */
package com.cmcm.multiaccount.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.cmcm.multiaccount.application.AppConfig;
import com.cmcm.multiaccount.AppHandlerHolder;
import com.cmcm.multiaccount.monitor.AppSwitchListener;
import com.cmcm.multiaccount.monitor.Monitor;
import com.cmcm.multiaccount.monitor.MonitorListener;
import com.cmcm.multiaccount.monitor.MonitorManager;
import com.cmcm.multiaccount.monitor.ScreenListener;
import com.cmcm.multiaccount.notification.NotificationBadgeManager;
import com.cmcm.multiaccount.ui.dialog.AccountSelectionManager;
import com.cmcm.multiaccount.ui.dialog.AccountSelectionUi;
import com.cmcm.multiaccount.ui.activity.LanguageActivity;
import com.cmcm.multiaccount.upgrade.cloud.ScheduleTask;
import com.cmcm.multiaccount.upgrade.download.UpgradeService;
import com.cmcm.multiaccount.utils.AccountInfoUtils;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.FeatureCheckUtils;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.multiaccount.utils.PrefUtils;
import com.cmcm.sandbox.pm.PluginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SecondaryAccountService extends Service {
    /**
     * Copied from LogUtils once; every Log.d call in the class is gated on it.
     */
    private static final boolean debug = LogUtils.DEBUG;
    
    /**
     * Holds one app switch listener per package name, so a package is never given a second
     * listener; every read and write happens under synchronized(this).
     */
    private HashMap<String, MonitorListener> appMonitorListeners;
    /**
     * Holds one screen listener per package, keyed like appMonitorListeners, so startScreenWatch
     * registers at most one per package.
     */
    private HashMap<String, MonitorListener> screenMonitorListeners;

    private List<String> monitorList;
    
    /**
     * Set on the first onStartCommand, so the three monitors are started once per service
     * instance, whatever the first intent carries.
     */
    private boolean started;

    /**
     * Holds the package passed as fromApp to the latest onForegroundChanged callback.
     */
    private String currentApp;

    private Handler handler;

    /**
     * Holds the overlay most recently shown by message 1; the screen-off listener and the home key
     * receiver dismiss it.
     */
    private AccountSelectionUi currentSelectionUi;

    private AccountSelectionManager selectionManager;

    /**
     * Written by the rescan thread started in onStartCommand.
     */
    private List<PackageInfo> installedPackages;
    
    private NotificationBadgeManager notificationManager = null;

    private AppHandlerHolder sessionManager = null;

    private BroadcastReceiver homeKeyReceiver;
    private BroadcastReceiver notificationReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is driven only through
        // startService intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The language is applied before any overlay is built, so overlays created later use the
        // selected language.
        LanguageActivity.applyLanguage(this, false);

        selectionManager = AccountSelectionManager.getInstance();

        appMonitorListeners = new HashMap<String, MonitorListener>();
        screenMonitorListeners = new HashMap<String, MonitorListener>();

        // A Handler built with no looper uses the looper of the thread running onCreate, so
        // overlay show and dismiss work runs there even when a monitor callback sends the message.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1: // show mask layer
                    String targetApp = (String)msg.obj;
                    if (debug) Log.d("SecondaryAccountService", "showing account selection UI for " + targetApp + "...");
                    // Overlays are cached per package in the selection manager: one is created on
                    // first show and reused afterwards, with prepare called before every show.
                    AccountSelectionUi ui = selectionManager.getSelectionUi(targetApp);
                    if (ui == null) {
                        ui = new AccountSelectionUi(targetApp, handler);
                        selectionManager.putSelectionUi(targetApp, ui);
                    }
                    ui.prepare();
                    ui.show();
                    currentSelectionUi = ui;
                    break;
                case 2: // dismiss mask layer
                    if (debug) Log.d("SecondaryAccountService", "dismissing account selection UI...");
                    // Walks the installed apps in the order PrefUtils returns them and dismisses
                    // the first overlay that is showing, also clearing the jump flag.
                    List<String> installed = PrefUtils.getInstalledApps();
                    for (String app : installed) {
                        AccountSelectionUi selectionUi = selectionManager.getSelectionUi(app);
                        if (selectionUi != null && selectionUi.isShowing()) {
                            selectionUi.dismiss();
                            PrefUtils.putBoolean("key_jump_from_cmx", false);
                            // only the first visible UI is dismissed
                            break;
                        }
                    }
                    break;
                }
            }
        };

        notificationManager = new NotificationBadgeManager(handler);
        sessionManager = new AppHandlerHolder(handler);

        // A copy, so the adds and removes in onStartCommand never change the list PrefUtils
        // returned. The rescan thread and the monitor's callbacks use it too.
        monitorList = Collections.synchronizedList(new ArrayList<String>(PrefUtils.getInstalledApps()));
        // The receiver is kept in homeKeyReceiver, because onDestroy must pass that same instance
        // to unregisterReceiver.
        registerHomeKeyReceiver();

        AppUtils.initialize();

        registerNotificationReceiver();
        
        // The upgrade service is started only when AppUtils reports the main app.
        if (AppUtils.isMainApp()) {
        	// start upgrade service
        	Intent service = new Intent(this, UpgradeService.class);
        	startService(service);
        }
     
        // In every other case stopForeground(true) removes any foreground notification this
        // service may hold.
        if (AppUtils.isMainApp() || FeatureCheckUtils.shouldStartBootstrap()) {
        	BootstrapService.initialize(this);
        	Intent service = new Intent(this, BootstrapService.class);
        	startService(service);
        } else {
        	stopForeground(true);
        }

        // schedule task
        ScheduleTask.getInstance().start();
    }

    /**
     * start monitored apps
     * listen to new app
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!started) {
            startMonitors();
            started = true;
        }

        // A sticky restart delivers a null intent, so after a restart only the monitors are
        // started and no rescan runs.
        if (intent != null) {
            // start new app or monitor
            String newMonitorApp = intent.getStringExtra("add_app_monitor_target");
            // Add is tested first. If the add extra names a package already in monitorList,
            // control falls through to the other checks. For example, an intent carrying only the
            // add extra for a listed package reaches the shortcut test with a null value and
            // starts a rescan.
            if (newMonitorApp != null && !monitorList.contains(newMonitorApp)) {
                monitorList.add(newMonitorApp);
                monitorApp(newMonitorApp);
            } else {
                String removeMonitorApp = intent.getStringExtra("remove_app_monitor_target");
                if (removeMonitorApp != null) {
                    // Removal from the list happens before the monitor is touched, so callbacks
                    // stop treating the package as monitored as early as possible.
                    monitorList.remove(removeMonitorApp);
                    unmonitorApp(removeMonitorApp);
                } else {
                    boolean localeChanged = intent.getBooleanExtra("locale_changed", false);
                    if (localeChanged) {
                        selectionManager.onLocaleChanged();
                    } else {
                    	String shortcutAdded = intent.getStringExtra("shortcut_added");
                    	if (shortcutAdded == null) {
                    		// The rescan runs off the main thread because it may sleep while
                    		// waiting for PluginManager.
                    		new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // Waits at most 3 × 300 ms = 900 ms for PluginManager to
                                        // connect, then queries it whether or not it connected.
                                        int trial = 3;
                                        while (!PluginManager.getInstance().isConnected() && trial > 0) {
                                        	if (debug) Log.d("SecondaryAccountService", "PluginManagerService not connected, wait for a while...");
                                            Thread.sleep(300);
                                            trial--;
                                        }
                                       
                                        // Every package for which PrefUtils.shouldMonitor is true
                                        // joins monitorList if absent, and monitorApp is called
                                        // for it; a package that already has a listener only gets
                                        // its target added again.
                                        installedPackages = PluginManager.getInstance().getInstalledPackages(0);
                                        if (installedPackages != null) {
                                            for (PackageInfo pkg : installedPackages) {
                                                if (PrefUtils.shouldMonitor(pkg.packageName)) {
                                                    if (!monitorList.contains(pkg.packageName)) monitorList.add(pkg.packageName);
                                                    monitorApp(pkg.packageName);
                                                    if (debug) Log.d("SecondaryAccountService", "added " + pkg.packageName + " into monitor list");
                                                }
                                            }
                                        }
                                    } catch (RemoteException e) {
                                        // A remote failure ends the thread, so packages after the
                                        // one that failed are not added on this pass.
                                        e.printStackTrace();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                    	}		
                    }
                }
            }
        }

        // START_STICKY lets the system recreate the service after it is killed, which is why
        // onStartCommand handles a null intent.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The badge manager and session holder are released before the monitors stop.
        notificationManager.destroy();
        sessionManager.release();

        stopMonitors();
        stopForeground(true);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; both receivers were registered in onCreate.
        unregisterReceiver(homeKeyReceiver);
        unregisterReceiver(notificationReceiver);
    }

    private void startMonitors() {
        // Each start method returns without changes when its monitor is already running.
        startAppMonitor();
        startAccountMonitor();
        startScreenMonitor();
    }

    private void stopMonitors() {
        stopAppMonitor();
        stopAccountMonitor();
        stopScreenMonitor();
    }

    private void startAppMonitor() {
        if (debug) Log.d("SecondaryAccountService", "starting app monitor...");

        // Targets and listeners are rebuilt from PrefUtils.getInstalledApps, not from monitorList,
        // so packages added only by intents or the rescan get no listener here.
        Monitor appMonitor = MonitorManager.getMonitor(MonitorManager.APP_MONITOR);
        if (!appMonitor.isRunning()) {
            
            // monitorApp may itself start the app monitor once the first target is added, before
            // sessionManager is told.
            List<String> installed = PrefUtils.getInstalledApps();
            for (String app : installed) {
                monitorApp(app);
            }
            
            sessionManager.onAppMonitorStarted();

            appMonitor.start();
        }
    }

    private void startAccountMonitor() {
        if (debug) Log.d("SecondaryAccountService", "starting account monitor...");

        Monitor accountMonitor = MonitorManager.getMonitor(MonitorManager.ACCOUNT_MONITOR);
        if (!accountMonitor.isRunning()) {

            List<String> installed = PrefUtils.getInstalledApps();
            for (String app : installed) {
                // The account monitor gets targets only; no listener is attached in this class.
                startAccountWatch(app);
            }
            accountMonitor.start();
        }
    }

    private void startScreenMonitor() {
        if (debug) Log.d("SecondaryAccountService", "starting screen monitor...");

        Monitor screenMonitor = MonitorManager.getMonitor(MonitorManager.SCREEN_MONITOR);
        if (!screenMonitor.isRunning()) {
            List<String> installed = PrefUtils.getInstalledApps();
            for (String app : installed) {
                startScreenWatch(app);
            }
            screenMonitor.start();
        }
    }

    private void stopAppMonitor() {
        Monitor appMonitor = MonitorManager.getMonitor(MonitorManager.APP_MONITOR);
        if (appMonitor.isRunning()) {
            appMonitor.stop();
            if (debug) Log.d("SecondaryAccountService", "app monitor stopped");
            // Clearing the listeners under the same lock as monitorApp means the next start
            // creates and registers fresh listeners instead of finding stale entries.
            synchronized (this) {
                appMonitorListeners.clear();
            }
        }
    }

    private void stopAccountMonitor() {
        Monitor accountMonitor = MonitorManager.getMonitor(MonitorManager.ACCOUNT_MONITOR);
        if (accountMonitor.isRunning()) {
            accountMonitor.stop();
            if (debug) Log.d("SecondaryAccountService", "account monitor stopped");
        }
    }

    private void stopScreenMonitor() {
        Monitor screenMonitor = MonitorManager.getMonitor(MonitorManager.SCREEN_MONITOR);
        if (screenMonitor.isRunning()) {
            screenMonitor.stop();
            if (debug) Log.d("SecondaryAccountService", "screen monitor stopped");
        }
    }

    private void monitorApp(String app) {
        // Locking the service makes the map check and put in startMonitoringApp atomic between the
        // main thread and the rescan thread.
        synchronized (this) {
            startMonitoringApp(app);
        }
    }

    private void startMonitoringApp(String app) {
        Monitor appMonitor = MonitorManager.getMonitor(MonitorManager.APP_MONITOR);
        // The target is added on every call, even when a listener already exists for the package.
        appMonitor.addTarget(app);
        if (appMonitorListeners.get(app) == null) {
            AppSwitchListener appSwitchListener = new AppSwitchListener() {
                @Override
                public void onAppSwitch(final String toApp, String fromApp) {
                	// An overlay needs quick switch enabled globally and for toApp, toApp in
                	// monitorList, fromApp different from toApp, the jump flag unset, a launcher
                	// as fromApp and the account test below.
                	if (PrefUtils.isWinEnabled() && PrefUtils.isWinEnabledFor(toApp)) {
        				if (!monitorList.contains(toApp)) {
                    		if (debug) Log.d("SecondaryAccountService", "toApp " + toApp + " not in monitor list, not show mask layer");
                    	} else {
        	            	// Per the log message, equal names mean a switch between an app and
        	            	// its clone, which clears the jump flag without showing anything.
        	            	if (fromApp.equals(toApp)) {
                                PrefUtils.putBoolean("key_jump_from_cmx", false);
                                if (debug) Log.d("SecondaryAccountService", "switch between original app and clone app, clear KEY_JUMP_FROM_CMX");
                            } else if (PrefUtils.getBoolean("key_jump_from_cmx", false)) {
                                PrefUtils.putBoolean("key_jump_from_cmx", false);
                                if (debug) Log.d("SecondaryAccountService", "jump from cmx, not show mask layer");
                            } else if (!AppUtils.isLauncher(fromApp)) {
                                // entered clone app not from launcher
                                if (debug) Log.d("SecondaryAccountService", "entered from " + fromApp + " instead of launcher, not show mask layer");
                            } else if (PrefUtils.needsAccountCheck(toApp) && AccountInfoUtils.getAccountCount(toApp) > 0 || !PrefUtils.needsAccountCheck(toApp) || 
        	                		AppConfig.getInstance().getForceShowApps().contains(toApp)) {
                            	// Because && binds tighter than ||, the test above passes unless
                            	// the app needs an account check, has 0 accounts and is not in the
                            	// force-show list. An app needing a check with 2 accounts shows
                            	// the overlay, and one with 0 shows it only if forced.
                            	Message msg = handler.obtainMessage(1);
                                msg.obj = toApp;
                                handler.sendMessage(msg);
                            }
                        }
            		} else {
            			if (debug) Log.d("SecondaryAccountService", "quick switch is disabled, not show mask layer");
            		}
                }

                @Override
                public void onForegroundChanged(String app, String fromApp) {
                    // Either of these packages as fromApp is taken as the recent task list
                    // opening, so message 2 dismisses any showing overlay.
                    if (fromApp.equals("com.android.systemui") || fromApp.equals("com.google.android.gms.persistent")) { // show the recent task list
                    	if (debug) Log.d("SecondaryAccountService", "show recent tasks, dismiss mask layer");
                        Message msg = handler.obtainMessage(2);
                        handler.sendMessage(msg);
                    }
                    // currentApp is updated on every callback, whether or not a dismissal was
                    // sent.
                    currentApp = fromApp;
                }

                @Override
                public void onAppStopped(String app) {
                
                }
            };
            appMonitorListeners.put(app, appSwitchListener);
            appMonitor.addListener(app, appSwitchListener);
        }

        // This restarts the app monitor when a target is added while it is stopped, for example by
        // an intent after a screen-off.
        if (!appMonitor.isRunning()) {
            appMonitor.start();
        }
    }

    private void unmonitorApp(String app) {
        synchronized (this) {
            stopMonitoringApp(app);
        }
    }

    private void stopMonitoringApp(String app) {
        Monitor appMonitor = MonitorManager.getMonitor(MonitorManager.APP_MONITOR);
        // The listener is removed before the target, and a package with no listener still has its
        // target removed.
        MonitorListener ml = appMonitorListeners.get(app);
        if (ml != null) {
            appMonitor.removeListener(app, ml);
            appMonitorListeners.remove(app);
        }
        appMonitor.removeTarget(app);
        // The monitor stops once its last target is gone; a later monitorApp call restarts it.
        if (appMonitor.isRunning() && appMonitor.getTargets().size() == 0) {
            appMonitor.stop();
        }
    }

    private void startAccountWatch(String app) {
        Monitor accountMonitor = MonitorManager.getMonitor(MonitorManager.ACCOUNT_MONITOR);
        accountMonitor.addTarget(app);
    }

    private void startScreenWatch(String app) {
        Monitor screenMonitor = MonitorManager.getMonitor(MonitorManager.SCREEN_MONITOR);
        screenMonitor.addTarget(app);
        // One screen listener is registered per installed app, and each one starts or stops the
        // same app monitor.
        if (screenMonitorListeners.get(app) == null) {
            ScreenListener screenListener = new ScreenListener() {
                @Override
                public void onScreenOn() {
                    // startAppMonitor rebuilds the listeners that stopAppMonitor cleared; if the
                    // monitor is already running it does nothing.
                    startAppMonitor();
                }

                @Override
                public void onScreenOff() {
                    // The showing state is checked here, but the dismissal is posted to the
                    // handler so it runs on the handler's thread.
                    if (currentSelectionUi != null && currentSelectionUi.isShowing()) {
                    	handler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                if (debug) Log.d("SecondaryAccountService", "screen off, dismissing account selection UI...");
                                currentSelectionUi.dismiss();
                                
                            }
                        });
                        
                    }
                    // With several screen listeners, the first to run stops the monitor; any later
                    // one finds it not running and returns.
                    stopAppMonitor();
                }

                @Override
                public void onScreenUnlocked() {

                }
            };
            screenMonitorListeners.put(app, screenListener);
            screenMonitor.addListener(app, screenListener);
        }
    }

    private void registerHomeKeyReceiver() {
        // ACTION_CLOSE_SYSTEM_DIALOGS is sent for several reasons; only the extra reason "homekey"
        // is acted on.
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver = new BroadcastReceiver() {
			@Override
            public void onReceive(Context context, Intent intent) {
				String reason = intent.getStringExtra("reason");
				if (reason != null && reason.equals("homekey")) {
					if (debug) Log.d("SecondaryAccountService", "HOME key pressed");
					AppHandlerHolder.onHomeKeyPressed();
					
					if (currentSelectionUi != null && currentSelectionUi.isShowing()) {
						// The overlay is dismissed 500 ms after the home key press rather than at
						// once.
						handler.postDelayed(new Runnable() {
                            
                            @Override
                            public void run() {
                            	currentSelectionUi.dismiss();
                            }
                        }, 500); 
	                }
				} 
            }
        }, filter);
    }
    
    private void registerNotificationReceiver() {
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("com.cmcm.sandbox.ACTION_NOTIFICATION_ADDED");
    	filter.addAction("com.cmcm.sandbox.ACTION_NOTIFICATION_CANCELED");
    	filter.addAction("action_launching_plugin_app");
    	// Because of the data scheme, only intents with a package URI match. The package is read
    	// from the URI host, so an opaque package:name URI yields null and is ignored by the
    	// checks below.
    	filter.addDataScheme("package");
    	registerReceiver(notificationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The filter matched one of its three actions, so the action is not null here.
				if (action.equals("com.cmcm.sandbox.ACTION_NOTIFICATION_ADDED")) {
					Uri data = intent.getData();
					String pkg = data.getHost();
					if (pkg != null) {
						if (debug) Log.d("SecondaryAccountService", "received notification from " + pkg);
						PrefUtils.setNotificationBadge(pkg, true);
						Intent si = new Intent("action_show_notification_badge");
						si.putExtra("extra_package_name", pkg);
						sendBroadcast(si);
					}
					
				} else if (action.equals("action_launching_plugin_app") || action.equals("com.cmcm.sandbox.ACTION_NOTIFICATION_CANCELED")) {
						// Both a launch and a cancelled notification clear the stored badge and
						// broadcast a dismissal for that package.
						Uri data = intent.getData();
						String pkg = data.getHost();
						if (pkg != null) {
							if (debug) Log.d("SecondaryAccountService", "launching " + pkg + ", should dismiss notification badge");
							PrefUtils.setNotificationBadge(pkg, false);
							Intent si = new Intent("action_dismiss_notification_badge");
							si.putExtra("extra_package_name", pkg);
							sendBroadcast(si);
						}
				}
			}
    	}, filter);
    }
}
