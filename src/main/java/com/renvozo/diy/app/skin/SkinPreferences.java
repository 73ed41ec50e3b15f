package com.renvozo.diy.app.skin;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.util.CollectionUtils;
import com.renvozo.meiyin.util.Debug;
import com.renvozo.meiyin.util.TraceLog;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Singleton that keeps the current skin's image URLs and tab text colors in the
 * "table_skin_preferences" preferences file. It also mirrors the previously loaded set in memory
 * so a new skin config can reuse or discard the image files already on disk.
 */
public final class SkinPreferences {
    private static final boolean DEBUG = Debug.DEG;
    private static final String TAG = "SkinPreferences";
    /**
     * These ten image keys drive every readiness check, restore, download and clear. The two text
     * color keys are not in this list, so colors never make a skin "not ready" and are never
     * removed by clearPreferences.
     */
    private static final List<String> SKIN_KEYS = Arrays.asList("key_main_top", "key_main_tab_background", "key_main_tab_home_selected", "key_main_tab_home_unselected", "key_main_tab_find_selected", "key_main_tab_find_unselected", "key_main_tab_effect_selected", "key_main_tab_effect_unselected", "key_main_tab_mine_selected", "key_main_tab_mine_unselected");
    /**
     * URLs of the skin last read by loadCache, keyed by preference key and including the two text
     * color keys. Apply steps compare against this map, not against the preferences, so it still
     * holds the old skin after clearPreferences runs.
     */
    private Map<String, String> localUrls = new HashMap<>();
    private SharedPreferences sharedPreferences;

    /**
     * Needs MeiYin's application to exist before the first getInstance call.
     */
    private SkinPreferences() {
        sharedPreferences = MeiYin.getApplication().getSharedPreferences("table_skin_preferences", Context.MODE_PRIVATE);
    }

    public static SkinPreferences getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Every apply step for an image follows one pattern. If the new URL equals the old local one
     * and the whole old skin decodes, the local bitmap is moved into the memory cache. Otherwise
     * the old file is deleted. The new URL is saved either way, even when it is empty.
     */
    private void applyHomeSelected(JSONObject json, boolean shouldUseCache) {
        String homeSelected = json.optString("tab_home_ic_selected");
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] parseJson(): homeSelected = " + homeSelected);
        }
        String localHomeSelected = localUrls.get("key_main_tab_home_selected");
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] initHomeSelect(): localHomeSelected = " + localHomeSelected);
        }
        // TextUtils.equals is null-safe. If loadCache never stored this key the local value is
        // null, which never equals the "" that optString returns for an empty field.
        if (TextUtils.equals(homeSelected, localHomeSelected) && shouldUseCache) {
            if (DEBUG) {
                TraceLog.d(TAG, "[SkinPreferences] parseJson(): tab_home_ic_selected use local cache");
            }
            SkinManager.getInstance().putCacheBitmap(homeSelected, SkinManager.getInstance().getLocalBitmap(homeSelected));
        } else {
            if (DEBUG) {
                TraceLog.d(TAG, "[SkinPreferences] initHomeSelect(): delete localHomeSelected");
            }
            // This also runs when the URLs match but some other skin image failed to decode. The
            // file is then deleted and fetched again through collectMissingUrls.
            deleteLocalFile(localHomeSelected);
        }
        saveString("key_main_tab_home_selected", homeSelected);
    }

    /**
     * If any one of the twelve fields is absent, the payload is treated as carrying no new skin
     * and the stored skin is kept. A field that is present but empty does not count as missing
     * here.
     */
    private boolean hasMissingKeys(JSONObject content) {
        return !content.has("tab_text_color") ||
                !content.has("tab_text_color_selected") ||
                !content.has("tab_home_ic_selected") ||
                !content.has("tab_home_ic") ||
                !content.has("tab_discover_ic_selected") ||
                !content.has("tab_discover_ic") ||
                !content.has("tab_effect_ic_selected") ||
                !content.has("tab_effect_ic") ||
                !content.has("tab_me_ic_selected") ||
                !content.has("tab_me_ic") ||
                !content.has("tab_bar_bg") ||
                !content.has("top_bar_bg");
    }

    private void applyHomeUnselected(JSONObject json, boolean shouldUseCache) {
        String homeUnSelected = json.optString("tab_home_ic");
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] parseJson(): homeUnSelected = " + homeUnSelected);
        }
        String localHomeUnSelected = localUrls.get("key_main_tab_home_unselected");
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] initHomeUnSelect(): localHomeUnSelected = " + localHomeUnSelected);
        }
        if (TextUtils.equals(homeUnSelected, localHomeUnSelected) && shouldUseCache) {
            if (DEBUG) {
                TraceLog.d(TAG, "[SkinPreferences] parseJson(): tab_home_ic use local cache");
            }
            SkinManager.getInstance().putCacheBitmap(homeUnSelected, SkinManager.getInstance().getLocalBitmap(homeUnSelected));
        } else {
            if (DEBUG) {
                TraceLog.d(TAG, "[SkinPreferences] initHomeUnSelect(): delete localHomeUnSelected");
            }
            deleteLocalFile(localHomeUnSelected);
        }
        saveString("key_main_tab_home_unselected", homeUnSelected);
    }

    /**
     * True only when all twelve fields are empty strings. That means the server sent the full
     * structure with nothing in it, which parseJson treats as "no skin".
     */
    private boolean allTabFieldsEmpty(JSONObject content) {
        String textColor = content.optString("tab_text_color");
        String selectedTextColor = content.optString("tab_text_color_selected");
        String selectedTab = content.optString("tab_home_ic_selected");
        String unSelectedTab = content.optString("tab_home_ic");
        String selectedFind = content.optString("tab_discover_ic_selected");
        String unSelectedFind = content.optString("tab_discover_ic");
        String selectedEffect = content.optString("tab_effect_ic_selected");
        String unSelectedEffect = content.optString("tab_effect_ic");
        String selectedMine = content.optString("tab_me_ic_selected");
        String unSelectedMine = content.optString("tab_me_ic");
        String tabBackground = content.optString("tab_bar_bg");
        String topImageUrl = content.optString("top_bar_bg");
        return TextUtils.isEmpty(textColor) && TextUtils.isEmpty(selectedTextColor) && TextUtils.isEmpty(selectedTab) && TextUtils.isEmpty(unSelectedTab) && TextUtils.isEmpty(selectedFind) && TextUtils.isEmpty(unSelectedFind) && TextUtils.isEmpty(selectedEffect) && TextUtils.isEmpty(unSelectedEffect) && TextUtils.isEmpty(selectedMine) && TextUtils.isEmpty(unSelectedMine) && TextUtils.isEmpty(tabBackground) && TextUtils.isEmpty(topImageUrl);
    }

    /**
     * Colors are stored as given, with no parsing. An absent value is saved as "".
     */
    private void applyTextColors(JSONObject content) {
        String textColor = content.optString("tab_text_color");
        saveString("key_main_tab_text_color", textColor);
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] parseJson(): textColor = " + textColor);
        }
        String selectedTextColor = content.optString("tab_text_color_selected");
        saveString("key_main_tab_selected_text_color", selectedTextColor);
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] parseJson(): selectedTextColor = " + selectedTextColor);
        }
    }

    private void applyFindSelected(JSONObject json, boolean shouldUseCache) {
        String findSelected = json.optString("tab_discover_ic_selected");
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] parseJson(): findSelected = " + findSelected);
        }
        String localFindSelected = localUrls.get("key_main_tab_find_selected");
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] initFindSelect(): localFindSelected = " + localFindSelected);
        }
        if (TextUtils.equals(findSelected, localFindSelected) && shouldUseCache) {
            if (DEBUG) {
                TraceLog.d(TAG, "[SkinPreferences] parseJson(): tab_discover_ic_selected use local cache");
            }
            SkinManager.getInstance().putCacheBitmap(findSelected, SkinManager.getInstance().getLocalBitmap(findSelected));
        } else {
            if (DEBUG) {
                TraceLog.d(TAG, "[SkinPreferences] initShopSelect(): delete localFindSelected");
            }
            deleteLocalFile(localFindSelected);
        }
        saveString("key_main_tab_find_selected", findSelected);
    }

    private void applyFindUnselected(JSONObject json, boolean shouldUseCache) {
        String findUnSelected = json.optString("tab_discover_ic");
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] parseJson(): findUnselected = " + findUnSelected);
        }
        String localFindUnSelected = localUrls.get("key_main_tab_find_unselected");
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] initShopUnSelect(): localFindUnSelected  = " + localFindUnSelected);
        }
        if (TextUtils.equals(findUnSelected, localFindUnSelected) && shouldUseCache) {
            if (DEBUG) {
                TraceLog.d(TAG, "[SkinPreferences] parseJson(): tab_discover_ic use local cache");
            }
            SkinManager.getInstance().putCacheBitmap(findUnSelected, SkinManager.getInstance().getLocalBitmap(findUnSelected));
        } else {
            if (DEBUG) {
                TraceLog.d(TAG, "[SkinPreferences] initFindUnSelect(): delete localFindUnSelected");
            }
            deleteLocalFile(localFindUnSelected);
        }
        saveString("key_main_tab_find_unselected", findUnSelected);
    }

    /**
     * A null or empty URL means no file was recorded for that slot. The result of File.delete is
     * ignored, and exceptions are printed instead of propagating.
     */
    private void deleteLocalFile(String url) {
        if (TextUtils.isEmpty(url))
            return;
        try {
            String filePath = SkinDownloader.getInstance().getLocalPath(url);
            File file = new File(filePath);
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyEffectSelected(JSONObject json, boolean shouldUseCache) {
        String effectSelected = json.optString("tab_effect_ic_selected");
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] parseJson(): effectSelect = " + effectSelected);
        }
        String localEffectSelected = localUrls.get("key_main_tab_effect_selected");
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] initShopSelect(): localEffectSelected = " + localEffectSelected);
        }
        if (TextUtils.equals(effectSelected, localEffectSelected) && shouldUseCache) {
            if (DEBUG) {
                TraceLog.d(TAG, "[SkinPreferences] parseJson(): tab_effect_ic_selected use local cache");
            }
            SkinManager.getInstance().putCacheBitmap(effectSelected, SkinManager.getInstance().getLocalBitmap(effectSelected));
        } else {
            if (DEBUG) {
                TraceLog.d(TAG, "[SkinPreferences] initShopSelect(): delete localEffectSelected");
            }
            deleteLocalFile(localEffectSelected);
        }
        saveString("key_main_tab_effect_selected", effectSelected);
    }

    /**
     * Puts back into the memory cache every old image that still decodes from disk. Slots with an
     * empty URL or an undecodable file are skipped.
     */
    private void restoreBitmapCache() {
        for (String key : SKIN_KEYS) {
            String skinUrl = localUrls.get(key);
            // Can be called with a null URL, because the emptiness check below comes after the
            // lookup.
            Bitmap bitmap = SkinManager.getInstance().getLocalBitmap(skinUrl);
            if (!TextUtils.isEmpty(skinUrl) &&
                    bitmap != null) {
                SkinManager.getInstance().putCacheBitmap(skinUrl, bitmap);
            }
        }
    }

    private void applyEffectUnselected(JSONObject json, boolean shouldUseCache) {
        String effectUnSelected = json.optString("tab_effect_ic");
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] parseJson(): effectUnselect = " + effectUnSelected);
        }
        String localEffectUnSelected = localUrls.get("key_main_tab_effect_unselected");
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] initShopUnSelect(): localEffectUnSelected  = " + localEffectUnSelected);
        }
        if (TextUtils.equals(effectUnSelected, localEffectUnSelected) && shouldUseCache) {
            if (DEBUG) {
                TraceLog.d(TAG, "[SkinPreferences] parseJson(): tab_effect_ic use local cache");
            }
            SkinManager.getInstance().putCacheBitmap(effectUnSelected, SkinManager.getInstance().getLocalBitmap(effectUnSelected));
        } else {
            if (DEBUG) {
                TraceLog.d(TAG, "[SkinPreferences] initShopUnSelect(): delete localEffectUnSelected");
            }
            deleteLocalFile(localEffectUnSelected);
        }
        saveString("key_main_tab_effect_unselected", effectUnSelected);
    }

    /**
     * Empty URLs count as not cached, so an unset slot always shows up as missing.
     */
    private boolean hasCachedBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return SkinManager.getInstance().getCacheBitmap(url) != null;
    }

    /**
     * Removes only the ten image keys. The text colors are overwritten by applyTextColors instead.
     */
    private void clearPreferences() {
        for (String key : SKIN_KEYS) {
            removePreference(key);
        }
    }

    private void applyMineSelected(JSONObject json, boolean shouldUseCache) {
        String mineSelected = json.optString("tab_me_ic_selected");
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] parseJson(): mineSelected = " + mineSelected);
        }
        String localMineSelected = localUrls.get("key_main_tab_mine_selected");
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] initMineSelect(): localMineSelected = " + localMineSelected);
        }
        if (TextUtils.equals(localMineSelected, mineSelected) && shouldUseCache) {
            if (DEBUG) {
                TraceLog.d(TAG, "[SkinPreferences] parseJson(): tab_me_ic_selected use local cache");
            }
            SkinManager.getInstance().putCacheBitmap(mineSelected, SkinManager.getInstance().getLocalBitmap(mineSelected));
        } else {
            if (DEBUG) {
                TraceLog.d(TAG, "[SkinPreferences] initMineSelect(): delete localMineSelected");
            }
            deleteLocalFile(localMineSelected);
        }
        saveString("key_main_tab_mine_selected", mineSelected);
    }

    private void applyMineUnselected(JSONObject json, boolean shouldUseCache) {
        String mineUnSelected = json.optString("tab_me_ic");
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] parseJson(): mineUnselected = " + mineUnSelected);
        }
        String localMineUnSelected = localUrls.get("key_main_tab_mine_unselected");
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] initMineUnSelect(): localMineUnSelected = " + localMineUnSelected);
        }
        if (TextUtils.equals(localMineUnSelected, mineUnSelected) && shouldUseCache) {
            if (DEBUG) {
                TraceLog.d(TAG, "[SkinPreferences] parseJson(): tab_me_ic use local cache");
            }
            SkinManager.getInstance().putCacheBitmap(mineUnSelected, SkinManager.getInstance().getLocalBitmap(mineUnSelected));
        } else {
            if (DEBUG) {
                TraceLog.d(TAG, "[SkinPreferences] initMineUnSelect(): delete localMineUnSelected");
            }
            deleteLocalFile(localMineUnSelected);
        }
        saveString("key_main_tab_mine_unselected", mineUnSelected);
    }

    private void applyTabBackground(JSONObject json, boolean shouldUseCache) {
        String tabBackground = json.optString("tab_bar_bg");
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] parseJson(): tabBackground = " + tabBackground);
        }
        String localTabBg = localUrls.get("key_main_tab_background");
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] parseJson(): localTabBg = " + localTabBg);
        }
        if (TextUtils.equals(tabBackground, localTabBg) && shouldUseCache) {
            if (DEBUG) {
                TraceLog.d(TAG, "[SkinPreferences] parseJson(): tab_bar_bg use local cache");
            }
            SkinManager.getInstance().putCacheBitmap(tabBackground, SkinManager.getInstance().getLocalBitmap(tabBackground));
        } else {
            if (DEBUG) {
                TraceLog.d(TAG, "[SkinPreferences] initTabBackground(): delete localTabBg");
            }
            deleteLocalFile(localTabBg);
        }
        saveString("key_main_tab_background", tabBackground);
    }

    private void applyTopImage(JSONObject json, boolean shouldUseCache) {
        String topImageUrl = json.optString("top_bar_bg");
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] parseJson(): topImageUrl = " + topImageUrl);
        }
        String localImageUrl = localUrls.get("key_main_top");
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] parseJson(): localImageUrl = " + localImageUrl);
        }
        if (TextUtils.equals(localImageUrl, topImageUrl) && shouldUseCache) {
            if (DEBUG) {
                TraceLog.d(TAG, "[SkinPreferences] parseJson(): top_bar_bg use local cache");
            }
            SkinManager.getInstance().putCacheBitmap(topImageUrl, SkinManager.getInstance().getLocalBitmap(topImageUrl));
        } else {
            if (DEBUG) {
                TraceLog.d(TAG, "[SkinPreferences] initTopImage(): delete localImageUrl");
            }
            deleteLocalFile(localImageUrl);
        }
        saveString("key_main_top", topImageUrl);
    }

    /**
     * Applies a skin config response. Without usable content it falls back to the stored skin.
     * Otherwise it replaces the stored URLs slot by slot and then either clears the skin or
     * downloads what is not cached.
     */
    public void parseJson(String json) {
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] parseJson(): json = " + json);
        }
        try {
            // Malformed JSON throws here, before anything is cleared or saved. The catch at the
            // bottom swallows it.
            JSONObject jsonObject = new JSONObject(json);
            JSONObject data = jsonObject.optJSONObject("data");
            JSONObject content = data == null ? null : data.optJSONObject("content");
            if (content == null || hasMissingKeys(content)) {
                if (DEBUG) {
                    TraceLog.d(TAG, "[SkinPreferences] parseJson(): content is null");
                }
                // Bitmaps are restored only when all ten old images decode, so the readiness check
                // below sees either the full old skin or none of it.
                if (isLocalSkinReady()) {
                    restoreBitmapCache();
                }
                //整体皮肤资源可用时通知显示，否则下载缺失的资源
                if (getInstance().isSkinReady()) {
                    if (DEBUG) {
                        TraceLog.d(TAG, "[SkinPreferences] parseJson(): skin is ready");
                    }
                    EventBus.getDefault().post(new SkinReadyEvent());
                } else {
                    // Keys whose stored URL has no cached bitmap, including slots whose URL is "".
                    Map<String, String> downloadResource = getInstance().collectMissingUrls();
                    if (DEBUG) {
                        TraceLog.d(TAG, "[SkinPreferences] parseJson(): download " + downloadResource);
                    }
                    SkinDownloader.getInstance().download(downloadResource);
                }
                return;
            }

            // drop the stored skin urls before saving the new ones
            clearPreferences();

            // Taken once from the in-memory map before any apply step. Because it is
            // all-or-nothing, either every matching URL reuses its file or none does.
            boolean shouldUseCache = isLocalSkinReady();

            // These must run after clearPreferences. Each one saves its new value, and clearing
            // afterwards would wipe them.
            applyTopImage(content, shouldUseCache);
            applyTabBackground(content, shouldUseCache);
            applyHomeSelected(content, shouldUseCache);
            applyHomeUnselected(content, shouldUseCache);
            applyFindSelected(content, shouldUseCache);
            applyFindUnselected(content, shouldUseCache);
            applyEffectSelected(content, shouldUseCache);
            applyEffectUnselected(content, shouldUseCache);
            applyMineSelected(content, shouldUseCache);
            applyMineUnselected(content, shouldUseCache);
            applyTextColors(content);

            // Checked after saving, so an all-empty payload still leaves every key stored as "".
            boolean allEmpty = allTabFieldsEmpty(content);

            if (allEmpty) {
                //没有加载到皮肤的时候
                if (DEBUG) {
                    TraceLog.d(TAG, "[SkinPreferences] parseJson(): skin data all null");
                }
                //清空皮肤
                localUrls.clear();
                SkinManager.getInstance().clearLocal();
                // The in-memory URLs and SkinManager's local data are dropped before the
                // placeholder event, so listeners no longer see the old skin.
                EventBus.getDefault().post(new SkinPlaceholder());
            } else {
                // For example, if nine of the ten saved URLs already have a cached bitmap, this
                // map holds the one remaining key and its URL.
                Map<String, String> downloadResources = getInstance().collectMissingUrls();
                SkinDownloader.getInstance().download(downloadResources);
                if (DEBUG) {
                    TraceLog.d(TAG, "[SkinPreferences] parseJson(): downloadResource = " + downloadResources);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * apply() writes to disk asynchronously. The in-memory value is visible to getPreferenceValue
     * immediately, which isSkinReady and collectMissingUrls rely on.
     */
    public void saveString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * Fills localUrls from preferences and decodes each stored image from its local path into out,
     * keyed by URL. Image slots with an empty URL are left out of both maps.
     */
    public void loadCache(Map<String, Bitmap> out) {
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] loadCache(): Start");
        }
        SkinPreferences prefs = SkinPreferences.getInstance();

        //顶部背景
        String prefTopImageUrl = prefs.getPreferenceValue("key_main_top");
        if (!TextUtils.isEmpty(prefTopImageUrl)) {
            localUrls.put("key_main_top", prefTopImageUrl);
            String localPath = SkinDownloader.getInstance().getLocalPath(prefTopImageUrl);
            // decodeFile returns null when the file is absent or undecodable, so out can hold null
            // values.
            out.put(prefTopImageUrl, BitmapFactory.decodeFile(localPath));
        }

        //tab背景
        String prefTabBg = prefs.getPreferenceValue("key_main_tab_background");
        if (!TextUtils.isEmpty(prefTabBg)) {
            localUrls.put("key_main_tab_background", prefTabBg);
            String localPath = SkinDownloader.getInstance().getLocalPath(prefTabBg);
            out.put(prefTabBg, BitmapFactory.decodeFile(localPath));
        }

        //首页Tab（选中）
        String homeSelected = prefs.getPreferenceValue("key_main_tab_home_selected");
        if (!TextUtils.isEmpty(homeSelected)) {
            localUrls.put("key_main_tab_home_selected", homeSelected);
            String localPath = SkinDownloader.getInstance().getLocalPath(homeSelected);
            out.put(homeSelected, BitmapFactory.decodeFile(localPath));
        }

        //首页Tab（未选）
        String homeUnSelected = prefs.getPreferenceValue("key_main_tab_home_unselected");
        if (!TextUtils.isEmpty(homeUnSelected)) {
            localUrls.put("key_main_tab_home_unselected", homeUnSelected);
            String localPath = SkinDownloader.getInstance().getLocalPath(homeUnSelected);
            out.put(homeUnSelected, BitmapFactory.decodeFile(localPath));
        }

        //发现Tab（选中）
        String findSelected = prefs.getPreferenceValue("key_main_tab_find_selected");
        if (!TextUtils.isEmpty(findSelected)) {
            localUrls.put("key_main_tab_find_selected", findSelected);
            String localPath = SkinDownloader.getInstance().getLocalPath(findSelected);
            out.put(findSelected, BitmapFactory.decodeFile(localPath));
        }

        //发现Tab（未选）
        String findUnSelected = prefs.getPreferenceValue("key_main_tab_find_unselected");
        if (!TextUtils.isEmpty(findUnSelected)) {
            localUrls.put("key_main_tab_find_unselected", findUnSelected);
            String localPath = SkinDownloader.getInstance().getLocalPath(findUnSelected);
            out.put(findUnSelected, BitmapFactory.decodeFile(localPath));
        }

        //效果Tab（选中）
        String effectSelected = prefs.getPreferenceValue("key_main_tab_effect_selected");
        if (!TextUtils.isEmpty(effectSelected)) {
            localUrls.put("key_main_tab_effect_selected", effectSelected);
            String localPath = SkinDownloader.getInstance().getLocalPath(effectSelected);
            out.put(effectSelected, BitmapFactory.decodeFile(localPath));
        }

        //效果Tab（未选）
        String effectUnSelected = prefs.getPreferenceValue("key_main_tab_effect_unselected");
        if (!TextUtils.isEmpty(effectUnSelected)) {
            localUrls.put("key_main_tab_effect_unselected", effectUnSelected);
            String localPath = SkinDownloader.getInstance().getLocalPath(effectUnSelected);
            out.put(effectUnSelected, BitmapFactory.decodeFile(localPath));
        }

        //我的Tab（选中）
        String mineSelected = prefs.getPreferenceValue("key_main_tab_mine_selected");
        if (!TextUtils.isEmpty(mineSelected)) {
            localUrls.put("key_main_tab_mine_selected", mineSelected);
            String localPath = SkinDownloader.getInstance().getLocalPath(mineSelected);
            out.put(mineSelected, BitmapFactory.decodeFile(localPath));
        }

        //我的Tab（未选）
        String mineUnSelected = prefs.getPreferenceValue("key_main_tab_mine_unselected");
        if (!TextUtils.isEmpty(mineUnSelected)) {
            localUrls.put("key_main_tab_mine_unselected", mineUnSelected);
            String localPath = SkinDownloader.getInstance().getLocalPath(mineUnSelected);
            out.put(mineUnSelected, BitmapFactory.decodeFile(localPath));
        }

        // Both colors are always put into localUrls, even as "". After any call the map is
        // therefore non-empty, and isLocalSkinReady goes on to check each image key.
        String textColor = prefs.getPreferenceValue("key_main_tab_text_color");
        textColor = TextUtils.isEmpty(textColor) ? "" : textColor;
        localUrls.put("key_main_tab_text_color", textColor);
        String selectedTextColor = prefs.getPreferenceValue("key_main_tab_selected_text_color");
        selectedTextColor = TextUtils.isEmpty(selectedTextColor) ? "" : selectedTextColor;
        localUrls.put("key_main_tab_selected_text_color", selectedTextColor);

        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] loadCache(): mLocalUrls = " + localUrls);
        }
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] loadCache(): localCache = " + out);
        }
    }

    /**
     * Never null for a key that is unset; it returns "" instead.
     */
    public String getPreferenceValue(String key) {
        return sharedPreferences.getString(key, "");
    }

    /**
     * True only when all ten stored image URLs are non-empty and each has a bitmap in
     * SkinManager's memory cache.
     */
    public boolean isSkinReady() {
        for (String key : SKIN_KEYS) {
            String preValue = getPreferenceValue(key);
            if (!hasCachedBitmap(preValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a new map of preference key to URL for every image slot that has no cached bitmap.
     * The map is empty when isSkinReady would return true.
     */
    public Map<String, String> collectMissingUrls() {
        Map<String, String> downloadResource = new HashMap<>();

        for (String key : SKIN_KEYS) {
            String prefValue = getPreferenceValue(key);
            if (!hasCachedBitmap(prefValue)) {
                // The value may be "" when the slot has never been set.
                downloadResource.put(key, prefValue);
            }
        }

        return downloadResource;
    }

    public void removePreference(String key) {
        sharedPreferences.edit().remove(key).apply();
    }

    /**
     * The holder class defers building the instance until the first getInstance call, and class
     * initialization makes that single construction thread-safe.
     */
    private static class SingletonHolder {
        private static final SkinPreferences INSTANCE = new SkinPreferences();
    }

    /**
     * Returns null for keys that loadCache did not store and after clearLocal.
     */
    public String getLocalUrl(String key) {
        return localUrls.get(key);
    }

    /**
     * True only if localUrls is non-empty and all ten image keys have a non-empty URL whose local
     * bitmap SkinManager can provide. It fails on the first missing one.
     */
    public boolean isLocalSkinReady() {
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] isLocalSkinReady(): mLocalUrls = " + localUrls);
        }
        if (!CollectionUtils.isEmpty(localUrls)) {
            for (String key : SKIN_KEYS) {
                String url = localUrls.get(key);
                if (!TextUtils.isEmpty(url)) {
                    if (SkinManager.getInstance().getLocalBitmap(url) == null) {
                        if (DEBUG) {
                            TraceLog.d(TAG, "[SkinPreferences] isLocalSkinReady(): " + key + " -> " + url + " bitmap is null");
                        }
                        return false;
                    }
                } else {
                    if (DEBUG) {
                        TraceLog.d(TAG, "[SkinPreferences] isLocalSkinReady(): " + key + " url is null");
                    }
                    return false;
                }
            }
            if (DEBUG) {
                TraceLog.d(TAG, "[SkinPreferences] isLocalSkinReady(): true");
            }
            return true;
        }
        return false;
    }

    /**
     * Clears only the in-memory URLs. Preferences and files stay, and isLocalSkinReady returns
     * false until loadCache runs again.
     */
    public void clearLocal() {
        if (DEBUG) {
            TraceLog.d(TAG, "[SkinPreferences] clearLocal()");
        }
        localUrls.clear();
    }
}
