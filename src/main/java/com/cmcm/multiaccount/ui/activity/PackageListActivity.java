/*
 * Lists the apps whose package names arrive as an ArrayList<String> extra, keeping only those the
 * PackageManager still resolves. Labels without Chinese characters come first, and Chinese labels
 * are ordered by pinyin. A header shows the count, and tapping a row opens PluginInstallActivity
 * for that package, clears its new flag and closes this screen. A broadcast receiver registered in
 * onCreate and unregistered in onDestroy removes an app from the list and the count when a
 * matching install broadcast names it.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.billowyapps.multiaccount.R;
import com.cmcm.multiaccount.model.PackageItem;
import com.cmcm.multiaccount.ui.ViewFinder;
import com.cmcm.multiaccount.utils.AccountSwitcher;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.multiaccount.utils.PrefUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

@SuppressWarnings("unchecked")
public class PackageListActivity extends Activity {

    public static final String TAG = LogUtils.getTag(PackageListActivity.class);

    private ListView listView;
    private TextView countText;
    private ArrayList<PackageItem> packageItems;
    private PackageListAdapter adapter;
    private RelativeLayout headerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_package_list);

        // A missing extra leaves an empty list, so only the header with a count of 0 appears.
        // Names that no longer resolve are logged and skipped.
        Serializable list = getIntent().getSerializableExtra("key_more_app_list");
        packageItems = new ArrayList<>();
        if (list != null) {
            PackageManager manager = getPackageManager();
            for (String pkg : (ArrayList<String>) list) {
                try {
                    PackageInfo packageInfo = manager.getPackageInfo(pkg, 0);
                    if (packageInfo != null) {
                        packageItems.add(new PackageItem(this, packageInfo));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        // Sorted once here. Later removals only delete items, so the order is kept.
        Collections.sort(packageItems, pinyinComparator);

        listView = (ListView) findViewById(R.id.text2);
        // Inflated with the ListView as parent but not attached, so it gets the list's layout
        // params; addHeaderView then places it above the rows.
        headerView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.notification_template_part_chronometer, listView, false);
        countText = (TextView) headerView.findViewById(R.id.txt_more_apps);
        countText.setText(String.format(getString(R.string.more_apps_count), packageItems.size()));
        listView.addHeaderView(headerView);

        adapter = new PackageListAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The click position counts the header row, so it is shifted by the header count
                // before indexing. With one header, position 1 is packageItems index 0, and a tap
                // on the header does nothing.
                if (position >= listView.getHeaderViewsCount()) {
                    position -= listView.getHeaderViewsCount();
                    PackageItem item = packageItems.get(position);
                    Intent data = new Intent(PackageListActivity.this, PluginInstallActivity.class);
                    data.putExtra("key_appclone_package_name", item.mPkgName);
                    startActivity(data);

                    if (PrefUtils.isAppNew(item.mPkgName)) {
                        PrefUtils.setAppNew(item.mPkgName, false);
                    }

                    finish();
                }
            }
        });

        // This view only closes the screen.
        findViewById(R.id.action_bar_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);

        filter.addAction("com.cmcm.doirplugin.PACKAGE_ADDED");
        filter.addAction("com.cmcm.doirplugin.PACKAGE_REMOVED");

        filter.addAction("plugin_installed without_cancel");

        // With a data scheme set, only intents whose data uses the package scheme match, so
        // intent.getData() is non-null in onReceive.
        filter.addDataScheme("package");
        registerReceiver(packageReceiver, filter);
    }

    public class PackageListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Positions here are the list's own, without the header. ListView wraps this adapter
            // to account for the header row.
            return packageItems == null ? 0 : packageItems.size();
        }

        @Override
        public Object getItem(int position) {
            return packageItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PackageItem item = packageItems.get(position);

            // Rows are recycled. A new layout is inflated only when there is no view to reuse, and
            // the label and icon are overwritten on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(PackageListActivity.this).inflate(R.layout.select_dialog_singlechoice_material, parent, false);
            }

            ImageView icon = (ImageView) ViewFinder.findView(convertView, R.id.img_app_icon);
            TextView label = (TextView) ViewFinder.findView(convertView, R.id.action_mode_bar_stub);
            label.setText(item.mLabel);

            icon.setBackground(AccountSwitcher.getAppIcon(item.mPkgName));

            return convertView;
        }
    }

    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.d(TAG, "package action = " + action);

            Uri uri = intent.getData();
            String pkgName = uri.getHost();
            LogUtils.d(TAG, "package name = " + pkgName);

            // Only this action changes the list; the system and plugin add and remove actions are
            // received but only logged. The loop keeps the last matching item, and that one item
            // is removed before the adapter and the count are refreshed.
            if (action.equals("plugin_installed without_cancel")) {
                PackageItem removedItem = null;
                for (PackageItem item : packageItems) {
                    if (item.mPkgName.equals(pkgName)) {
                        removedItem = item;
                    }
                }

                if (removedItem != null) {
                    packageItems.remove(removedItem);
                    adapter.notifyDataSetChanged();
                    countText.setText(String.format(getString(R.string.more_apps_count), packageItems.size()));
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
        }

        super.onDestroy();
    }

    //排序
    private Comparator<PackageItem> pinyinComparator = new Comparator<PackageItem>() {
        @Override
        public int compare(PackageItem item1, PackageItem item2) {
            return compareLabels(item1, item2);
        }

        // Splits three ways by containsChinese. A label with any character in that range sorts
        // after one with none. Two labels without such characters compare case-insensitively, and
        // two with them compare by their pinyin forms. Example: "Maps" sorts before "天气", and "天气"
        // against "天空" compares "tianqi" with "tiankong".
        public int compareLabels(PackageItem item1, PackageItem item2) {
            String label1 = item1.mLabel.toString();
            String label2 = item2.mLabel.toString();

            if (containsChinese(label1) && !containsChinese(label2)) {       // non-Chinese labels sort before Chinese ones
                return 1;
            } else if (!containsChinese(label1) && containsChinese(label2)) {
                return -1;
            } else if (!containsChinese(label1) && !containsChinese(label2)) {
                return label1.compareToIgnoreCase(label2);
            } else {                            // both are chinese, compare by pinyin
                String s1 = toPinyin(label1);
                String s2 = toPinyin(label2);
                return s1.compareToIgnoreCase(s2);
            }
        }
    };

    //转换中文成为拼音
    public static String toPinyin(final String name) {
        // Replaces each character from U+4E00 to U+9FA5 with its first pinyin reading from
        // pinyin4j, in lowercase, without tone marks and with ü written as v; every other
        // character is copied unchanged. For example, "天气2" becomes "tianqi2". If the format is
        // rejected, the text built before the exception is returned.
        final char[] nameChar = name.toCharArray();
        final HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();

        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_V);

        String pinyin = "";
        try {

            for (int i = 0; i < nameChar.length; i++) {
                //转换汉字成为拼音
                if (Character.toString(nameChar[i]).matches("[\\u4E00-\\u9FA5]+")) {
                    pinyin += PinyinHelper.toHanyuPinyinStringArray(nameChar[i], defaultFormat)[0];
                } else {
                    pinyin += Character.toString(nameChar[i]);
                }
            }
        } catch (final BadHanyuPinyinOutputFormatCombination e) {

            e.printStackTrace();
        }
        return pinyin;
    }

    // 所有的中文汉字的unicode在\u4e00,\u9fa5之间，判断当前字符是否在其之间即可。
    public static boolean containsChinese(String str) {
        // Returns true at the first character in the range; an empty string gives false.
        char[] chars = str.toCharArray();
        boolean hasChinese = false;
        for (int i = 0; i < chars.length; i++) {
            if (Character.toString(chars[i]).matches("[\\u4E00-\\u9FA5]+")) {
                hasChinese = true;
                break;
            }
        }
        return hasChinese;
    }
}
