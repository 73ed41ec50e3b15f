/*
 * Base for jobs that the controller notifies after each host lookup that returns records, with an
 * enabled flag the controller sets.
 */
package com.renvozo.fastdns.smartliving;

/**
 * 智能刷新定时任务
 */
abstract class SmartLivingTask {

    protected boolean enabled = true;

    public abstract void onHostUpdated(String hostname);

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
