/*
 * Wraps an AlertDialog in a Runnable that shows it when run, so showing the dialog can be posted
 * for later.
 */
package com.renvozo.diy.app.push;

import android.app.AlertDialog;

final class DialogShowTask implements Runnable {
    private final AlertDialog dialog;

    private DialogShowTask(AlertDialog dialog) {
        this.dialog = dialog;
    }

    static Runnable create(AlertDialog dialog) {
        return new DialogShowTask(dialog);
    }

    @Override
    public void run() {
        dialog.show();
    }
}
