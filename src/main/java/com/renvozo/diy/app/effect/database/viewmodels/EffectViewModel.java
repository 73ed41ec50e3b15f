/*
 * Exposes effect data from the shared EffectDatabase instance to UI code as LiveData. Each getter
 * hands its call, with any id or SKU id array, straight to the database and returns the database's
 * result unchanged, so filtering and querying happen entirely inside EffectDatabase.
 */
package com.renvozo.diy.app.effect.database.viewmodels;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;

import com.renvozo.diy.app.effect.model.Effect;
import com.renvozo.diy.app.effect.database.EffectDatabase;
import com.renvozo.meiyin.bean.CombinationBean;
import com.renvozo.meiyin.bean.CustomBean;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;

import java.util.List;

public final class EffectViewModel extends AndroidViewModel {

    private final EffectDatabase database;

    public EffectViewModel(Application app) {
        super(app);
        // The database comes from a companion getInstance call with the Application, so every view
        // model built here uses whatever instance that factory returns.
        database = EffectDatabase.Companion.getInstance(app);
    }

    public final LiveData<List<Integer>> getEffectIds() {
        return database.getEffectIds();
    }

    public final LiveData<List<CustomBean.Material>> getMaterials(int[] ids) {
        return database.getMaterials(ids);
    }

    public final LiveData<List<Effect>> getEffects() {
        return database.getEffects();
    }

    public final LiveData<List<StickerOrTemplateBean>> getStickerOrTemplates(int[] ids) {
        return database.getStickerOrTemplates(ids);
    }

    public final LiveData<List<Effect>> getDownloadedEffects() {
        return database.getDownloadedEffects();
    }

    public final LiveData<List<CombinationBean>> getCombinations(int[] skuIds) {
        return database.getCombinations(skuIds);
    }

    public final LiveData<List<Effect>> getHistoryEffects() {
        return database.getHistoryEffects();
    }
}
