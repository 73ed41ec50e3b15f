/*
 * Adapter that forwards a deferred Dialog to UpdateChecker.showDialog, which shows it or queues it
 * through MainActivity.
 */
package com.renvozo.diy.app.main.util;

import android.app.Dialog;

import com.renvozo.meiyin.util.function.Consumer;

/**
 * consumer for deferring dialog showing
 */
final class UpdateDialogConsumer implements Consumer {
    private final UpdateChecker checker;

    UpdateDialogConsumer(UpdateChecker checker) {this.checker = checker;}

    @Override
    public void accept(Object o) {
        // Expects a Dialog; any other object fails the cast.
        checker.showDialog((Dialog) o);
    }
}
