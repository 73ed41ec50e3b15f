/*
 * Reads an XML resource listing security programs and returns those that apply to this device.
 * loadPrograms walks the document, requires the root tag SecurityPrograms, and hands each
 * SecurityProgram tag's attributes to parseSecurityProgram. That method checks brand and
 * manufacturer against Build, looks up the named package among installed packages and builds an
 * MTCamera.SecurityProgram with an intent to open it. Entries that do not match the device, or
 * that name a package which is not installed, are dropped.
 */
package com.renvozo.library.camera.security;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.XmlRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.ResourceIds;
import com.renvozo.library.camera.util.CameraLog;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 疑似安全软件的查找工具。
 */
public class SecurityProgramsFinder {
    private Context context;

    public SecurityProgramsFinder(Context context) {
        // Keeping the application context means the finder holds no reference to an activity.
        this.context = context.getApplicationContext();
    }

    @Nullable
    private MTCamera.SecurityProgram parseSecurityProgram(@NonNull AttributeSet attributeSet) {
        // Reads six string attributes from the parser's current tag; a missing attribute comes
        // back null.
        TypedArray types = context.obtainStyledAttributes(attributeSet,
                ResourceIds.StyleableIds.MTCameraSecurityProgram);
        String name = types.getString(ResourceIds.StyleableIds.MTCameraSecurityProgram_name);
        String packv = types.getString(ResourceIds.StyleableIds.MTCameraSecurityProgram_packageName);
        String brand = types.getString(ResourceIds.StyleableIds.MTCameraSecurityProgram_brand);
        String manufacturer = types.getString(ResourceIds.StyleableIds.MTCameraSecurityProgram_manufacturer);
        String type = types.getString(ResourceIds.StyleableIds.MTCameraSecurityProgram_type);
        String value = types.getString(ResourceIds.StyleableIds.MTCameraSecurityProgram_value);

        // 未指定的品牌或厂商视为匹配
        boolean match = true;
        if (!TextUtils.isEmpty(brand)) {
            match = Build.BRAND.equalsIgnoreCase(brand);
        }
        // When both are given both must match; a matching brand with a different manufacturer
        // gives no match.
        if (!TextUtils.isEmpty(manufacturer)) {
            match = match && Build.MANUFACTURER.equalsIgnoreCase(manufacturer);
        }

        MTCamera.SecurityProgram securityProgram = null;
        if (!TextUtils.isEmpty(packv)) {
            PackageManager packageManager = context.getPackageManager();
            // Every installed package is scanned for an exact, case-sensitive match on the package
            // name.
            List<PackageInfo> packages = packageManager.getInstalledPackages(0);
            for (PackageInfo packageInfo : packages) {
                if (packv.equals(packageInfo.packageName)) {
                    // A package found on a non-matching device still ends the search, and the
                    // result stays null.
                    if (match) {
                        // An empty name falls back to the installed app's label.
                        String realName = TextUtils.isEmpty(name) ? packageInfo.applicationInfo.loadLabel(
                                packageManager).toString() : name;
                        int versionCode = packageInfo.versionCode;
                        String versionName = packageInfo.versionName;
                        Intent intent = packageManager.getLaunchIntentForPackage(packageInfo.packageName);
                        // Without a launch intent the entry opens the app details settings screen
                        // for this app's own package, not the found one.
                        if (intent == null) {
                            intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                        }
                        securityProgram = new MTCamera.SecurityProgram(realName,
                                intent, versionCode, versionName, packv, brand, manufacturer, type, value);
                    }
                    break;
                }
            }
        } else if (match) {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            securityProgram = new MTCamera.SecurityProgram(name, intent, 0, null, packv, brand, manufacturer, type,
                    value);
        }
        types.recycle();
        return securityProgram;
    }

    /**
     * 根据指定的配置资源 id 获取可疑安全软件列表。
     *
     * @return 根标签不是 SecurityPrograms 或解析出错时返回 null，否则返回列表（可能为空）。
     */
    @Nullable
    public List<MTCamera.SecurityProgram> loadPrograms(@XmlRes int xmlConfig) {
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getXml(xmlConfig);
            AttributeSet set = Xml.asAttributeSet(parser);
            int t;
            // 跳到第一个起始标签
            while ((t = parser.next()) != XmlPullParser.START_TAG && t != XmlPullParser.END_DOCUMENT) {
            }
            // The body runs once and each path returns.
            do {
                if (!"SecurityPrograms".equals(parser.getName())) {
                    return null;
                }
                List<MTCamera.SecurityProgram> securityPrograms = new ArrayList<>();
                // Collects every SecurityProgram start tag in the rest of the document at any
                // depth; the shared AttributeSet reads whichever tag the parser is on, so each
                // program is parsed before next is called again.
                while ((t = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    if (t == XmlPullParser.START_TAG && parser.getName().equals("SecurityProgram")) {
                        MTCamera.SecurityProgram program = parseSecurityProgram(set);
                        if (program != null) {
                            securityPrograms.add(program);
                        }
                    }
                }
                return securityPrograms;
            } while (false);
        } catch (Exception e) {
            e.printStackTrace();
            CameraLog.error("SecurityProgramsFinder", "Failed to find doubtful security guards: " + e.getMessage());
        } finally {
            if (parser != null) {
                // Runs on every path, including the early returns inside the try.
                parser.close();
            }
        }
        return null;
    }
}
