/*
 * Plain item with public id, name, image URL, selection and placeholder flags; getId exposes id
 * for Unique.
 */
package com.renvozo.meiyin.app.database.entity;

import com.renvozo.meiyin.bean.base.Unique;

public class MaterialEntity implements Unique {

    public int id;

    public String name;

    public String imageUrl;

    public boolean isSelected = false;

    public boolean isPlaceHolder = false;

    @Override
    public int getId() {
        return id;
    }
}
