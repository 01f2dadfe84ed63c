/*
 * Acts as an invisible trampoline started from the notification bar: it reads which icon was
 * tapped, the app key and the account name from the intent, then switches the app to its main or
 * second account, or opens HomeActivity. Account switches also send message 2 to the handler from
 * AppHandlerHolder and record the chosen account as "last_account" in a preferences file named
 * after the app key. Each handled tap reports a notification-bar event with an action code and an
 * account state, and the activity then finishes. The whole path runs only when the intent, the
 * handler and the app key are all present.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.billowyapps.multiaccount.R;
import com.cmcm.common.statistics.StatisticsReporter;
import com.cmcm.multiaccount.AppHandlerHolder;
import com.cmcm.multiaccount.HomeActivity;
import com.cmcm.multiaccount.monitor.AccountInfo;
import com.cmcm.multiaccount.utils.AccountInfoUtils;
import com.cmcm.multiaccount.utils.AccountSwitcher;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.multiaccount.utils.PrefUtils;

import java.util.HashMap;
import java.util.List;

public class AccountSwitchActivity extends Activity {

    private static final String TAG = LogUtils.getTag(AccountSwitchActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_switch2);

        Intent intent = getIntent();
        final Handler handler = AppHandlerHolder.getHandler();

        if (intent != null && handler != null) {
            // Defaults to -2 when the extra is absent; that falls into the default case, so
            // nothing is switched and the report carries no "action" field.
            final int where = intent.getIntExtra("ClickAccountIcon", -2);

            final String key = intent.getStringExtra("app_name");
            final String accountName = intent.getStringExtra("account_name");

            // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade so the switched app is
            // visible.
            final Intent collapseIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

            LogUtils.d(TAG, "click notification bar: " + where + ", app: " + key);

            if (key != null) {
                // One preferences file per app key; MODE_MULTI_PROCESS makes the stored
                // "last_account" shared across the app's processes.
                SharedPreferences preferences = AppUtils.getContext().getSharedPreferences(key, Context.MODE_MULTI_PROCESS);

                HashMap<String, String> mapLoginPara = new HashMap<String, String>();
                mapLoginPara.put("login_app_type", key);
                mapLoginPara.put("login_switch_type", "2");

                HashMap<String, String> mapNotiPara = new HashMap<String, String>();
                mapNotiPara.put("app_name", key);

                // Obtained for every tap but only sent in the two account-switch cases.
                Message msg = handler.obtainMessage(2);

                switch (where) {
                    case 0:
                        sendBroadcast(collapseIntent);
                        PrefUtils.putBoolean("key_jump_from_cmx", true);
                        // false selects the main account here and true selects the second one in
                        // case 1.
                        AccountSwitcher.switchAccount(key, accountName, false, 3);

                        // switch to main account
                        handler.sendMessage(msg);

                        // The login-day event fires only on a real change of account: "minor" to
                        // "major" here. The "" default means the very first recorded switch is not
                        // reported.
                        String last = preferences.getString("last_account", "");
                        if (last.equals("minor")) {
                            StatisticsReporter.report("multiapplock_account_login_day", mapLoginPara);
                        }

                        // commit writes synchronously, so the value is stored before the activity
                        // finishes.
                        preferences.edit().putString("last_account", "major").commit();

                        mapNotiPara.put("action", "2");
                        break;

                    case 1:
                        sendBroadcast(collapseIntent);
                        PrefUtils.putBoolean("key_jump_from_cmx", true);
                        AccountSwitcher.switchAccount(key, accountName, true, 3);

                        // switch to second account
                        handler.sendMessage(msg);
                        String lastTime = preferences.getString("last_account", "");
                        // Mirror of case 0: reported only when the previous account was "major".
                        if (lastTime.equals("major")) {
                            StatisticsReporter.report("multiapplock_account_login_day", mapLoginPara);
                        }

                        preferences.edit().putString("last_account", "minor").commit();

                        mapNotiPara.put("action", "3");
                        break;

                    case -1:
                        sendBroadcast(collapseIntent);

                        Intent main = new Intent(AppUtils.getContext(), HomeActivity.class);
                        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        main.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(main);

                        mapNotiPara.put("action", "4");
                        break;

                    default:
                        break;
                }

                // State is 1 when both a main and a backup account exist, otherwise 2.
                mapNotiPara.put("show_state", "" + getAccountState(key));
                StatisticsReporter.report("multiapplock_notification_bar", mapNotiPara);

                finish();
            }
        }
    }

    /**
     * Scans the app's AccountInfo entries for state 1 (main) and state 2 (backup) and returns 1
     * only if both occur at least once. Example: states [2, 1] give 1; [1, 1] or an empty list
     * give 2.
     */
    private int getAccountState(String pkg) {
        int mainState = 0;
        int backupState = 0;

        List<AccountInfo> infos = AccountInfoUtils.getAccountInfos(pkg);
        for (AccountInfo info : infos) {
            if (info.getState() == 1) {
                mainState = 1;

            } else if (info.getState() == 2) {
                backupState = 2;

            }
        }

        if (mainState == 1 && backupState == 2) {
            return 1;
        } else {
            return 2;
        }
    }

}
