/*
 * Wraps the list of idea items that Gson reads from the result_data field.
 */
package com.renvozo.diy.app.invest.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class IdeaListResult implements Serializable {
    @SerializedName("result_data")
    public List<IdeaItem> resultData;
}
