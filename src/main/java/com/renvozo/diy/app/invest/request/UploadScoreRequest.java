/*
 * Sends an investigation id and a result string to the score upload URL, with the reply typed as
 * IdeaListResult.
 */
package com.renvozo.diy.app.invest.request;

import com.renvozo.diy.app.invest.model.IdeaListResult;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.api.AbsRequest;

import java.util.Map;

public class UploadScoreRequest extends AbsRequest<IdeaListResult> {
    private String investigateId;
    private String result;

    public UploadScoreRequest(String investigateId, String result) {
        super(ConstantApi.getUploadScoreUrl(), 2);
        this.investigateId = investigateId;
        this.result = result;
    }

    @Override
    public Map<String, String> onInitRequestParams() {
        // Both values are added under fixed keys, and then the base implementation's map is
        // returned.
        addRequestParam("investigate_id", investigateId);
        addRequestParam("result", result);
        return super.onInitRequestParams();
    }
}
