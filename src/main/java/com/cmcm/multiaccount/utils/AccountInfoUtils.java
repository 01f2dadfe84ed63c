/*
 * Lists an app's account names from two sources, the Android AccountManager and the sandbox's
 * PluginManager, tagging them 1 and 2. A concurrent map caches the original side per package.
 * refresh() and forget() manage that map, and getAccountInfos() falls back to a live read for a
 * package that is not cached.
 */
package com.cmcm.multiaccount.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;

import com.cmcm.multiaccount.monitor.AccountInfo;
import com.cmcm.sandbox.pm.PluginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The accounts of an app: the original's from AccountManager (accounts whose authenticator the
 * package holds), the clone's from the sandbox. While the account monitor runs it keeps its
 * targets' original accounts current through refresh; other packages are read when asked.
 */
public class AccountInfoUtils {

    private static final Map<String, List<String>> originalAccounts = new ConcurrentHashMap<>();

    public static void refresh(String packageName) {
        // Replaces any cached list for the package with a fresh read.
        originalAccounts.put(packageName, readOriginalAccounts(packageName));
    }

    public static void forget(String packageName) {
        originalAccounts.remove(packageName);
    }

    public static List<AccountInfo> getAccountInfos(String packageName) {
        List<String> originals = originalAccounts.get(packageName);
        if (originals == null) {
            // A live read is not stored in the cache, so an uncached package is read again on
            // every call.
            originals = readOriginalAccounts(packageName);
        }
        List<AccountInfo> infos = new ArrayList<>();
        for (String name : originals) {
            infos.add(new AccountInfo(name, 1));
        }
        for (String name : PluginManager.getInstance().getAccounts(packageName)) {
            infos.add(new AccountInfo(name, 2));
        }
        return infos;
    }

    public static List<String> getAccountNames(String packageName) {
        List<String> names = new ArrayList<>();
        for (AccountInfo info : getAccountInfos(packageName)) {
            // Removes duplicates across both sides: originals [a] and clone accounts [a, b] give
            // [a, b].
            if (!names.contains(info.getName())) {
                names.add(info.getName());
            }
        }
        return names;
    }

    public static int getAccountCount(String packageName) {
        // Counts duplicates, unlike getAccountNames(): the same example gives 3.
        return getAccountInfos(packageName).size();
    }

    private static List<String> readOriginalAccounts(String packageName) {
        AccountManager am = AccountManager.get(AppUtils.getContext());
        List<String> names = new ArrayList<>();
        for (AuthenticatorDescription description : am.getAuthenticatorTypes()) {
            // Every authenticator type owned by the package adds its accounts, in AccountManager's
            // order.
            if (packageName.equals(description.packageName)) {
                for (Account account : am.getAccountsByType(description.type)) {
                    names.add(account.name);
                }
            }
        }
        return names;
    }
}
