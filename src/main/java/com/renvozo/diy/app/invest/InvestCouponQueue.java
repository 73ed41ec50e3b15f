/*
 * Keeps a process-wide list of IdeaBean items and a cursor, created lazily through a holder class.
 * Callers load a list with a starting position, then call next to step forward until the list runs
 * out.
 */
package com.renvozo.diy.app.invest;

import com.renvozo.diy.app.main.find.bean.IdeaBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 待调查创意队列，单例
 */

public class InvestCouponQueue {
    private List<IdeaBean> coupons = new ArrayList<>();
    /**
     * After load(data, -1), the first call to next returns element 0.
     */
    private int currentIndex = -1;

    public static InvestCouponQueue getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final InvestCouponQueue instance = new InvestCouponQueue();
    }


    private InvestCouponQueue() {

    }

    /**
     * 设置队列数据及当前位置
     */
    public void load(List<IdeaBean> data, int currentIndex) {
        coupons.clear();
        this.currentIndex = currentIndex;
        coupons.addAll(data);
    }

    /**
     * 取下一个，越界时清空队列并返回 null
     */
    public IdeaBean next() {
        if (coupons.isEmpty()) {
            return null;
        }
        // The index is pre-incremented, so after load(data, 2) next returns element 3. Running
        // past the end clears the list, so later calls return null at the empty check; the cursor
        // itself is not reset.
        int index = ++currentIndex;
        if (index >= coupons.size() || index < 0) {
            clear();
            return null;
        }
        return coupons.get(index);
    }

    /**
     * 清空队列
     */
    public void clear() {
        coupons.clear();
    }

}
