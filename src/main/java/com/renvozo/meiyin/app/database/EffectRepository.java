/*
 * Keeps a record of downloaded stickers, templates and combinations. Each insert method parses the
 * item's JSON to pull out a name, a thumbnail path under the matching local folder and, for
 * combinations only, whether a photo is needed. It then stores that row together with the raw JSON
 * and the current time. Existence checks and the total count read the first column of a count
 * cursor from the DAO, and delete methods remove both the local folder named after each id and the
 * row. Query methods return the DAO's LiveData directly, choosing an all-items query when no ids
 * are given, and a single shared instance built from the application context wraps the DAO.
 */
package com.renvozo.meiyin.app.database;

import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.app.database.entity.CombinationDatabaseEntity;
import com.renvozo.meiyin.app.database.entity.MaterialEntity;
import com.renvozo.meiyin.app.database.entity.StickerDatabaseEntity;
import com.renvozo.meiyin.app.database.entity.TemplateDatabaseEntity;
import com.renvozo.meiyin.app.design.edit.model.StickerPageBean;
import com.renvozo.meiyin.bean.CombinationBean;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.StorageUtil;
import com.renvozo.meiyin.util.TraceLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EffectRepository {

    private final static String TAG = "EffectRepository";
    /**
     * Read once when the class loads; the verbose thumbnail logs in insertSticker depend on it.
     */
    private static final boolean DEBUG = MeiYin.isDebug();

    /**
     * volatile so that a thread passing the unlocked check in getInstance sees a fully built
     * instance.
     */
    private static volatile EffectRepository sInstance;

    private EffectDao mEffectDao;

    private EffectRepository(EffectDao effectDao) {
        mEffectDao = effectDao;
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each building one. The application
     * context is taken so the long-lived instance does not keep whatever context the caller
     * passed.
     */
    public static EffectRepository getInstance(final Context context) {
        if (sInstance == null) {
            synchronized (EffectRepository.class) {
                if (sInstance == null) {
                    EffectDao effectDao = EffectDownloadDatabase.getInstance(context.getApplicationContext())
                            .getEffectDao();
                    sInstance = new EffectRepository(effectDao);
                }
            }
        }
        return sInstance;
    }

    /**
     * 更新一个拼图到数据库
     */
    public void insertCombination(int combinationId, String item) {
        // These defaults are what gets stored if the JSON cannot be parsed; the raw item is saved
        // either way.
        String name = "";
        boolean needPhoto = false;
        String thumbnail = "";
        try {
            JSONObject jsonObject = new JSONObject(item);
            name = jsonObject.optString("name");
            // optString gives an empty string for a missing key, so with no thumbnail the path
            // ends at the separator. Example: id 12 with thumbnail "cover.png" gives the
            // combination folder + "12" + separator + "cover.png".
            thumbnail = StorageUtil.FILES_PATH_EFFECT_COMBINATION + combinationId + File.separator + jsonObject
                    .optString("thumbnail");
            // Only the first ratio entry decides: a non-empty "template" value there marks the
            // combination as needing a photo, while a missing or empty list leaves it false.
            JSONArray array = jsonObject.optJSONArray("ratio_list");
            if (array != null && array.length() > 0) {
                JSONObject subObject = array.optJSONObject(0);
                if (subObject != null) {
                    String templateId = subObject.optString("template");
                    needPhoto = !TextUtils.isEmpty(templateId);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            needPhoto = false;
        }

        // Thumbnail comes before name in this constructor, the reverse of the sticker and template
        // entities.
        CombinationDatabaseEntity entity = new CombinationDatabaseEntity(combinationId, thumbnail, name,
                System.currentTimeMillis(), item, needPhoto);
        mEffectDao.insertCombination(entity);
    }

    /**
     * 更新一个贴纸到数据库
     */
    public void insertSticker(int stickerId, String item) {
        String name = "";
        String thumbnail = "";
        try {
            JSONObject jsonObject = new JSONObject(item);
            name = jsonObject.optString("name");
            thumbnail = jsonObject.optString("thumbnail");
            // With no top-level thumbnail, the first child's thumbnail is used instead; if
            // child_list is missing or empty the thumbnail stays empty.
            if (TextUtils.isEmpty(thumbnail)) {
                JSONArray stickerListArray = jsonObject.optJSONArray("child_list");
                if (stickerListArray != null && stickerListArray.length() > 0) {
                    // getJSONObject throws if the first element is not an object; the catch then
                    // keeps the empty thumbnail and the name already read.
                    JSONObject firstSticker = stickerListArray.getJSONObject(0);
                    thumbnail = StorageUtil.FILES_PATH_EFFECT_STICKER + stickerId
                            + File.separator + firstSticker.optString("thumbnail");
                }
                if (DEBUG) {
                    TraceLog.v(TAG, "no sticker thumbnail");
                }
            } else {
                thumbnail = StorageUtil.FILES_PATH_EFFECT_STICKER
                        + stickerId + File.separator + thumbnail;
                if (DEBUG) {
                    TraceLog.v(TAG, "sticker thumbnail: " + thumbnail);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StickerDatabaseEntity entity = new
                StickerDatabaseEntity(stickerId, name, thumbnail, System.currentTimeMillis(), item);
        mEffectDao.insertSticker(entity);
    }

    /**
     * 更新一个模板到数据库
     */
    public void insertTemplate(int templateId, String item) {
        String name = "";
        String thumbnail = "";
        try {
            JSONObject jsonObject = new JSONObject(item);
            name = jsonObject.optString("name");
            thumbnail = StorageUtil.FILES_PATH_EFFECT_TEMPLATE + templateId + File.separator + jsonObject
                    .optString("thumbnail");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TemplateDatabaseEntity entity = new TemplateDatabaseEntity(templateId, name, thumbnail, System
                .currentTimeMillis(), item);
        mEffectDao.insertTemplate(entity);
    }

    /**
     * 根据元素id判断该元素是否存在
     *
     * @param combinationId id
     * @return 是否存在
     */
    public boolean isCombinationExist(int combinationId) {
        boolean isExist = false;
        // The first column of the cursor's first row holds the matching row count, and a cursor
        // with no row counts as absent. The cursor is closed before returning.
        Cursor cursor = mEffectDao.getCombinationCountCursorById(combinationId);
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            isExist = (count > 0);
        }
        cursor.close();
        return isExist;
    }


    /**
     * 根据元素id判断该元素是否存在
     *
     * @param stickerId id
     * @return 是否存在
     */
    public boolean isStickerExist(int stickerId) {
        boolean isExist = false;
        // Same count-cursor pattern as isCombinationExist, against the sticker count query.
        Cursor cursor = mEffectDao.getStickerCountCursorById(stickerId);
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            isExist = (count > 0);
        }
        cursor.close();
        return isExist;
    }

    /**
     * 根据元素id判断该元素是否存在
     *
     * @param templateId id
     * @return 是否存在
     */
    public boolean isTemplateExist(int templateId) {
        boolean isExist = false;
        // Same count-cursor pattern as isCombinationExist, against the template count query.
        Cursor cursor = mEffectDao.getTemplateCountCursorById(templateId);
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            isExist = (count > 0);
        }
        cursor.close();
        return isExist;
    }


    /**
     * 根据拼图id判断该元素是否需要添加图片
     *
     * @param combinationId id
     * @return 是否需要添加图片
     */
    public boolean isCombinationNeedPhoto(int combinationId) {
        // The flag comes back as an int; only 1 means true, so 0 or any other value gives false.
        int needPhoto = mEffectDao.getCombinationNeedPhoto(combinationId);
        return needPhoto == 1;
    }

    /**
     * 获取下载的贴纸、模板和拼图的总数
     *
     * @return 数量
     */
    public synchronized int getDownloadEffectCount() {
        int total = 0;
        int result = 0;
        // Each cursor is closed before the variable is reused for the next count, and a cursor
        // with no row adds nothing. Example: 3 stickers, 0 templates and 5 combinations give 8.
        Cursor cursor = mEffectDao.getStickerCountCursor();
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
            total += result;
        }
        cursor.close();

        cursor = mEffectDao.getTemplateCountCursor();
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
            total += result;
        }
        cursor.close();

        cursor = mEffectDao.getCombinationCountCursor();

        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
            total += result;
        }
        cursor.close();

        return total;
    }

    /**
     * 根据id从数据库和本地文件中删除拼图
     */
    public void deleteCombinations(Integer[] combinationIds) {
        // Each id becomes an entity carrying only its id, which is all the DAO delete receives.
        // The folder named after the id is deleted inside the loop, before the single DAO call
        // that follows it.
        List<CombinationDatabaseEntity> entityList = new ArrayList<>(combinationIds.length);
        for (int combinationId : combinationIds) {
            entityList.add(new CombinationDatabaseEntity(combinationId));
            SDCardUtil.deleteDir(new File(StorageUtil.FILES_PATH_EFFECT_COMBINATION + combinationId));
        }
        mEffectDao.deleteCombination(entityList);
    }

    /**
     * 根据id从数据库和本地文件中删除贴纸
     */
    public void deleteStickers(Integer[] stickerIds) {
        // A null array makes this a no-op.
        if (stickerIds == null) {
            return;
        }

        List<StickerDatabaseEntity> entityList = new ArrayList<>(stickerIds.length);
        for (int stickerId : stickerIds) {
            entityList.add(new StickerDatabaseEntity(stickerId));
            SDCardUtil.deleteDir(new File(StorageUtil.FILES_PATH_EFFECT_STICKER + stickerId));
        }
        mEffectDao.deleteSticker(entityList);
    }

    /**
     * 根据id从数据库和本地文件中删除模板
     */
    public void deleteTemplates(Integer[] templateIds) {
        List<TemplateDatabaseEntity> entityList = new ArrayList<>(templateIds.length);
        for (int templateId : templateIds) {
            entityList.add(new TemplateDatabaseEntity(templateId));
            SDCardUtil.deleteDir(new File(StorageUtil.FILES_PATH_EFFECT_TEMPLATE + templateId));
        }
        mEffectDao.deleteTemplate(entityList);
    }

    /**
     * 获取已下载的拼图ID列表
     *
     * @return 拼图ID列表
     */
    public LiveData<List<Integer>> getCombinationIds(int[] categoryIds) {
        // A null or empty array selects the all-items query; otherwise the DAO query is given
        // these ids. The other getters below follow the same rule.
        if (categoryIds == null || categoryIds.length == 0) {
            return mEffectDao.getCombinationIds();
        }
        return mEffectDao.getCombinationIdsByIds(categoryIds);
    }

    /**
     * 获取已下载的拼图
     *
     * @return 拼图列表
     */
    public LiveData<List<CombinationBean>> getCombinationsByIds(final int[] categoryIds) {
        if (categoryIds == null || categoryIds.length == 0) {
            return mEffectDao.getAllCombinations();
        }

        return mEffectDao.getCombinationByIds(categoryIds);
    }

    /**
     * 获取已下载的模板ID列表
     *
     * @return 模板ID列表
     */
    public LiveData<List<Integer>> getTemplatesIds(int[] categoryIds) {
        if (categoryIds == null || categoryIds.length == 0) {
            return mEffectDao.getTemplateIds();
        }
        return mEffectDao.getTemplateIdsByIds(categoryIds);
    }

    /**
     * 获取已下载的模板
     *
     * @return 模板列表
     */
    public LiveData<List<StickerOrTemplateBean>> getTemplatesByIds(final int[] categoryIds) {
        if (categoryIds == null || categoryIds.length == 0) {
            return mEffectDao.getAllTemplates();
        }

        return mEffectDao.getTemplateByIds(categoryIds);
    }

    /**
     * 获取已下载的贴纸ID列表
     *
     * @return 贴纸ID列表
     */
    public LiveData<List<Integer>> getStickersIds(int[] categoryIds) {
        if (categoryIds == null || categoryIds.length == 0) {
            return mEffectDao.getStickersIds();
        }
        return mEffectDao.getStickersIdsByIds(categoryIds);
    }

    /**
     * 获取已下载的贴纸
     *
     * @return 贴纸列表
     */
    public LiveData<List<StickerPageBean>> getStickersByIds(final int[] categoryIds) {
        if (categoryIds == null || categoryIds.length == 0) {
            return mEffectDao.getAllStickers();
        }

        return mEffectDao.getStickersByIds(categoryIds);
    }

    /**
     * 获取所有下载的贴纸的信息
     *
     * @return 信息列表
     */
    public LiveData<List<MaterialEntity>> getAllStickersInfo() {
        // Passes the DAO's LiveData through unchanged; the template and combination variants below
        // do the same for their items.
        return mEffectDao.getAllStickersInfo();
    }

    public LiveData<List<MaterialEntity>> getAllTemplatesInfo() {
        return mEffectDao.getAllTemplatesInfo();
    }

    public LiveData<List<MaterialEntity>> getAllCombinationsInfo() {
        return mEffectDao.getAllCombinationsInfo();
    }


}
