/*
 * Exposes downloaded combination, sticker and template material to the UI as LiveData by handing
 * each call unchanged to an EffectRepository. Each of the three kinds has three queries: full
 * objects by ids, matching ids only, and MaterialEntity info for all. The ViewModel keeps no state
 * of its own beyond the repository reference.
 */
package com.renvozo.meiyin.app.database.viewmodels;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.support.annotation.NonNull;

import com.renvozo.meiyin.app.database.EffectRepository;
import com.renvozo.meiyin.app.database.entity.MaterialEntity;
import com.renvozo.meiyin.app.design.edit.model.StickerPageBean;
import com.renvozo.meiyin.bean.CombinationBean;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;

import java.util.List;

public class EffectViewModel extends AndroidViewModel {

    final private EffectRepository effectRepository;

    /**
     * AndroidViewModel supplies the Application, so the repository is obtained with an application
     * context that the ViewModel cannot outlive, not an Activity.
     */
    public EffectViewModel(@NonNull Application application) {
        super(application);
        effectRepository = EffectRepository.getInstance(application);
    }

    /**
     * Returns the repository's LiveData as is. The ids array is passed through without copying or
     * filtering, so the repository alone decides the result for empty or unknown ids.
     */
    public LiveData<List<CombinationBean>> getDownloadCombinationsByIds(int[] ids) {
        return effectRepository.getCombinationsByIds(ids);
    }

    public LiveData<List<Integer>> getDownloadCombinationsIdsByIds(int[] ids) {
        return effectRepository.getCombinationIds(ids);
    }

    public LiveData<List<MaterialEntity>> getDownloadCombinationsInfo() {
        return effectRepository.getAllCombinationsInfo();
    }

    public LiveData<List<StickerPageBean>> getDownloadStickersByIds(int[] ids) {
        return effectRepository.getStickersByIds(ids);
    }

    public LiveData<List<Integer>> getDownloadStickersIdsByIds(int[] ids) {
        return effectRepository.getStickersIds(ids);
    }

    public LiveData<List<MaterialEntity>> getDownloadStickersInfo() {
        return effectRepository.getAllStickersInfo();
    }

    public LiveData<List<StickerOrTemplateBean>> getDownloadTemplatesByIds(int[] ids) {
        return effectRepository.getTemplatesByIds(ids);
    }

    public LiveData<List<Integer>> getDownloadTemplatesIdsByIds(int[] ids) {
        return effectRepository.getTemplatesIds(ids);
    }

    public LiveData<List<MaterialEntity>> getDownloadTemplatesInfo() {
        return effectRepository.getAllTemplatesInfo();
    }
}
