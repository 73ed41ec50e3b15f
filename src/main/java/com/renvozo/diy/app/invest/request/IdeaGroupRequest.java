/*
 * Requests the picture group for an investigation id, with the reply typed as PicListResult; the
 * constructor argument is stored and later sent as investigate_id.
 */
package com.renvozo.diy.app.invest.request;

import com.renvozo.diy.app.invest.model.PicListResult;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.api.AbsRequest;

import java.util.Map;

public class IdeaGroupRequest extends AbsRequest<PicListResult> {
    private String investigateId;

    public IdeaGroupRequest(String controlGroupId) {
        super(ConstantApi.getIdeaGroupUrl(), 1);
        this.investigateId = controlGroupId;
    }

    @Override
    public Map<String, String> onInitRequestParams() {
        // The parameter is added before delegating to the base method.
        addRequestParam("investigate_id", investigateId);
        return super.onInitRequestParams();
    }
}
