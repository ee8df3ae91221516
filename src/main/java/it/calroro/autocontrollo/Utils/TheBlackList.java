package it.calroro.autocontrollo.Utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Task-killer and battery-saver apps that stop the app in the background, so that push
 * notifications no longer arrive.
 */
public class TheBlackList {

    private static final Map<String, String> APP_KILLERS = new LinkedHashMap<>();

    static {
        APP_KILLERS.put("com.rechild.advancedtaskkiller", "Advanced Task Killer");
        APP_KILLERS.put("com.cleanmaster.mguard", "Clean Master");
        APP_KILLERS.put("com.qihoo.security", "360 Security");
        APP_KILLERS.put("com.estrongs.android.taskmanager", "ES Task Manager");
        APP_KILLERS.put("com.gau.go.launcherex.gowidget.gopowermaster", "GO Battery Saver");
        APP_KILLERS.put("com.huawei.systemmanager", "Huawei Phone Manager");
        APP_KILLERS.put("com.miui.securitycenter", "MIUI Security");
        APP_KILLERS.put("com.ijinshan.kbatterydoctor_en", "Battery Doctor");
    }

    /**
     * The listed packages that are installed on the device, in list order.
     */
    public static List<String> FindAppKiller(Context context) {
        List<String> installed = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : APP_KILLERS.keySet()) {
            try {
                packageManager.getPackageInfo(packageName, 0);
                installed.add(packageName);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return installed;
    }

    /**
     * The readable name of a listed package, or the package name itself for any other.
     */
    public static String getAppKillerName(String packageName) {
        String name = APP_KILLERS.get(packageName);
        return name != null ? name : packageName;
    }
}
