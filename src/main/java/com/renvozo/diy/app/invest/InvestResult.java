/*
 * Keeps one shared record of investment progress that survives leaving and returning to a screen.
 * It holds the state, the id being invested, and the ids already invested. startInvesting(id)
 * moves PENDING to INVESTING, completeInvesting() records that id and returns to PENDING, and
 * reset() clears everything.
 */
package com.renvozo.diy.app.invest;

import android.support.annotation.MainThread;

import java.util.ArrayList;
import java.util.List;

/**投资结果（切换界面，再返回时，保留投资信息）
 * <p>已投资，投资中，待投资
 */
@MainThread
public class InvestResult {
    public enum State {
        INVESTING,
        SUCCESS,
        PENDING
    }

    public static InvestResult getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private List<String> investedIds;
    private String currentId;
    private State state;

    private static class SingletonHolder {
        private static final InvestResult INSTANCE = new InvestResult();
    }

    public InvestResult() {
        investedIds = new ArrayList<>();
        currentId = "";
        state = State.PENDING;
    }

    public void startInvesting(String id) {
        // Ignored unless PENDING, so a second start before completion keeps the first id.
        if (state == State.PENDING) {
            state = State.INVESTING;
            currentId = id;
        }
    }

    public void completeInvesting() {
        if (state == State.INVESTING) {
            state = State.SUCCESS;
            investedIds.add(currentId);
        }
        // Runs straight after the block above, so SUCCESS never outlasts this call and the next
        // startInvesting is accepted.
        if (state == State.SUCCESS) {
            state = State.PENDING;
            currentId = "";
        }
    }

    public void reset() {
        state = State.PENDING;
        currentId = "";
        investedIds.clear();
    }

    public List<String> getInvestedIds() {
        return new ArrayList<>(investedIds);
    }
}
