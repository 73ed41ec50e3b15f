/*
 * Carries an error string resource id and a dialog type for an image processing or upload failure.
 */
package com.renvozo.meiyin.app.common.upload.event;

public class ImageProcessOrUploadErrorEvent {
    public static final int TYPE_DIALOG_NONE = 0;
    public static final int TYPE_DIALOG_FAILED = 1;

    public final int errorStrId;
    public final int mDialogType;

    public ImageProcessOrUploadErrorEvent(int errorStrId, int type) {
        this.errorStrId = errorStrId;
        mDialogType = type;
    }

    /**
     * Defaults the dialog type to TYPE_DIALOG_NONE.
     */
    public ImageProcessOrUploadErrorEvent(int errorStrId) {
        this.errorStrId = errorStrId;
        mDialogType = TYPE_DIALOG_NONE;
    }
}
