/*
 * Declares the data access for the downloaded-effect tables sticker, template and combination.
 * Each group has the same set of calls: id lists, optionally filtered by an ids array;
 * MaterialEntity and full bean lists returned as LiveData; single insert; bulk delete; and
 * Cursor-returning queries. EffectDownloadDatabase hands out one cached implementation,
 * EffectDao_Impl, through getEffectDao.
 */
package com.renvozo.meiyin.app.database;

import android.arch.lifecycle.LiveData;
import android.database.Cursor;

import com.renvozo.meiyin.app.database.entity.CombinationDatabaseEntity;
import com.renvozo.meiyin.app.database.entity.MaterialEntity;
import com.renvozo.meiyin.app.database.entity.StickerDatabaseEntity;
import com.renvozo.meiyin.app.database.entity.TemplateDatabaseEntity;
import com.renvozo.meiyin.app.design.edit.model.StickerPageBean;
import com.renvozo.meiyin.bean.CombinationBean;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;

import java.util.List;

public interface EffectDao {

    /********************  sticker *******************/

    LiveData<List<Integer>> getStickersIds();

    LiveData<List<Integer>> getStickersIdsByIds(int[] ids);

    LiveData<List<MaterialEntity>> getAllStickersInfo();

    LiveData<List<StickerPageBean>> getAllStickers();

    LiveData<List<StickerPageBean>> getStickersByIds(int[] ids);

    /**
     * Insert and delete return nothing rather than LiveData, so they run on the caller's thread.
     * The builder in EffectDownloadDatabase does not allow main-thread queries, so call them from
     * a background thread.
     */
    void insertSticker(StickerDatabaseEntity sticker);

    void deleteSticker(List<StickerDatabaseEntity> sticker);

    /**
     * The caller owns each returned Cursor and must close it.
     */
    Cursor getStickerCountCursorById(int id);

    Cursor getStickerCountCursor();


    /********************  template *******************/

    LiveData<List<Integer>> getTemplateIds();

    LiveData<List<Integer>> getTemplateIdsByIds(int[] ids);

    LiveData<List<MaterialEntity>> getAllTemplatesInfo();

    LiveData<List<StickerOrTemplateBean>> getAllTemplates();

    LiveData<List<StickerOrTemplateBean>> getTemplateByIds(int[] ids);

    void insertTemplate(TemplateDatabaseEntity template);

    void deleteTemplate(List<TemplateDatabaseEntity> template);

    Cursor getTemplateCountCursorById(int id);

    Cursor getTemplateCountCursor();


    /********************  combination *******************/

    LiveData<List<Integer>> getCombinationIds();

    LiveData<List<Integer>> getCombinationIdsByIds(int[] ids);

    LiveData<List<MaterialEntity>> getAllCombinationsInfo();

    LiveData<List<CombinationBean>> getAllCombinations();

    LiveData<List<CombinationBean>> getCombinationByIds(int[] ids);

    /**
     * Returns a plain int rather than LiveData, so it blocks the calling thread until the query
     * finishes.
     */
    int getCombinationNeedPhoto(int id);

    void insertCombination(CombinationDatabaseEntity combination);

    void deleteCombination(List<CombinationDatabaseEntity> combination);

    Cursor getCombinationCountCursorById(int id);

    Cursor getCombinationCountCursor();

}
