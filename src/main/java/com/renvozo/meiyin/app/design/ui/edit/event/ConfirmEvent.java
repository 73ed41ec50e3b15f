/*
 * Carries the state of a confirm action: whether it came from switching styles, the selected id, a
 * path, and a cancel-focus flag that alone stays mutable.
 */
package com.renvozo.meiyin.app.design.ui.edit.event;

public class ConfirmEvent {
    /** 是否是切换美绘自由自由风格之间点击对号时触发的 */
    private boolean isArtOrSketch;
    private int selectedID;
    private String path;
    /** 点击对号时是否需要取消美绘和素描的选中风格。true-需要 */
    private boolean cancelFocus = true;


    /**
     * Leaves isArtOrSketch false, selectedID 0 and path null, while cancelFocus still starts as
     * true.
     */
    public ConfirmEvent() {
    }


    public ConfirmEvent(boolean isArtOrSketch, int selectedID, String path) {
        this.isArtOrSketch = isArtOrSketch;
        this.selectedID = selectedID;
        this.path = path;
    }


    public boolean isArtOrSketch() {
        return isArtOrSketch;
    }


    public int getSelectedID() {
        return selectedID;
    }


    public String getPath() {
        return path;
    }


    public void setCancelFocus(boolean cancelFocus) {
        this.cancelFocus = cancelFocus;
    }


    public boolean isCancelFocus() {
        return cancelFocus;
    }
}
