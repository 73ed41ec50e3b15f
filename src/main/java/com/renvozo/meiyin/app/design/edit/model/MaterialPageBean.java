/*
 * A generic page of materials under a category id, with an optional tab thumbnail. The negative
 * ids -1 and -2 are named constants, and the one-argument constructor starts with an empty,
 * mutable ArrayList.
 */
package com.renvozo.meiyin.app.design.edit.model;

import java.util.ArrayList;
import java.util.List;

public class MaterialPageBean<T> {

    public static final int CATEGORY_ID_DOWNLOAD = -1;
    public static final int CATEGORY_ID_HOT = -2;
    public int categoryId;
    public String tabThumbnail;
    public List<T> materialList;

    public MaterialPageBean(int categoryId) {
        this.categoryId = categoryId;
        materialList = new ArrayList<>();
    }

    public MaterialPageBean(int categoryId, String tabThumbnail, List<T> materialList) {
        this.categoryId = categoryId;
        this.tabThumbnail = tabThumbnail;
        this.materialList = materialList;
    }
}
