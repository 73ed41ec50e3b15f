/*
 * Tracks one survey at a time through the states PENDING, then INVESTING, then back to PENDING,
 * and records each completed id. There is no locking; the class relies on main-thread use.
 */
package com.renvozo.diy.app.invest;

import android.support.annotation.MainThread;

import java.util.ArrayList;
import java.util.List;

/**
 * 创意调查流程 状态管理，单例
 */
@MainThread
public class InvestStatusManager {

    public enum InvestState {
        INVESTING,
        SUCCESS,
        PENDING
    }

    private List<String> investedIds = new ArrayList<>();
    private String currentId = "";
    private InvestState state = InvestState.PENDING;

    public static InvestStatusManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final InvestStatusManager instance = new InvestStatusManager();
    }

    /**
     * This call is ignored unless the state is PENDING, so a second start before completion keeps
     * the first id.
     */
    public void startInvest(String investId) {
        if (state == InvestState.PENDING) {
            state = InvestState.INVESTING;
            currentId = investId;
        }
    }

    /**
     * From INVESTING, the id is recorded and the state passes through SUCCESS back to PENDING
     * within this one call. From PENDING nothing changes. Completing the same id twice records it
     * twice.
     */
    public void completeInvest() {
        if (state == InvestState.INVESTING) {
            state = InvestState.SUCCESS;
            investedIds.add(currentId);
        }
        if (state == InvestState.SUCCESS) {
            state = InvestState.PENDING;
            currentId = "";
        }
    }

    public void reset() {
        state = InvestState.PENDING;
        currentId = "";
        investedIds.clear();
    }



    public List<String> getInvestedIds() {
        // Returns a copy, so callers cannot change the recorded list.
        return new ArrayList<>(investedIds);
    }

}
