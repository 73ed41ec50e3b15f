/*
 * Gson-mapped wrapper whose result_data array becomes a list of IdeaScoreEntity scores.
 */
package com.renvozo.diy.app.invest.model.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 投资计算结果列表
 */

public class GroupScoreEntity implements Serializable {

    @SerializedName("result_data")
    public List<IdeaScoreEntity> list;

}
