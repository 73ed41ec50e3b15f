/*
 * Wraps a MeiYinGoodsCustomFragment in a Runnable that, when run, passes it to a static method of
 * MeiYinGoodsCustomFragment.LoginToBuy.
 */
package com.renvozo.meiyin.app.detail;

final /* synthetic */ class MeiYinGoodsCustomFragment$LoginToBuy$$Lambda$1 implements Runnable {
    private final MeiYinGoodsCustomFragment fragment;

    private MeiYinGoodsCustomFragment$LoginToBuy$$Lambda$1(MeiYinGoodsCustomFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Each call returns a new Runnable bound to the given fragment, and that fragment stays
     * referenced for as long as the Runnable is kept.
     */
    static Runnable get$Lambda(MeiYinGoodsCustomFragment fragment) {
        return new MeiYinGoodsCustomFragment$LoginToBuy$$Lambda$1(fragment);
    }

    @Override
    public void run() {
        MeiYinGoodsCustomFragment.LoginToBuy._lambda$null$0$MeiYinGoodsCustomFragment$LoginToBuy(this.fragment);
    }
}
