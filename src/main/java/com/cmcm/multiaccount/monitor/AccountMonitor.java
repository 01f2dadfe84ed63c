/*
 * Refreshes the stored account info of every target app whenever the system reports an account
 * change, and drops that info when stopped.
 */
package com.cmcm.multiaccount.monitor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.os.Handler;
import android.os.Looper;

import com.cmcm.multiaccount.utils.AccountInfoUtils;
import com.cmcm.multiaccount.utils.AppUtils;

/** Keeps its targets' accounts current in AccountInfoUtils while the device's accounts change. */
class AccountMonitor extends Monitor {

    private final OnAccountsUpdateListener listener = new OnAccountsUpdateListener() {
        @Override
        public void onAccountsUpdated(Account[] accounts) {
            for (String app : getTargets()) {
                AccountInfoUtils.refresh(app);
            }
        }
    };

    @Override
    protected void onStart() {
        // Passing true asks AccountManager to call the listener once right away with the current
        // accounts, so targets are refreshed as soon as monitoring starts. Callbacks arrive on the
        // main thread.
        AccountManager.get(AppUtils.getContext())
                .addOnAccountsUpdatedListener(listener, new Handler(Looper.getMainLooper()), true);
    }

    @Override
    protected void onStop() {
        AccountManager.get(AppUtils.getContext()).removeOnAccountsUpdatedListener(listener);
        for (String app : getTargets()) {
            AccountInfoUtils.forget(app);
        }
    }
}
