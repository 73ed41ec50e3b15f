package com.renvozo.mtuploader.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the upload policy: the clouds to try in order ("qiniu", "mtyun") and the target of
 * each.
 */
public class TokenInfo implements Serializable {

    private List<String> types = new ArrayList<String>();
    private ServerConfig qiniu;
    private ServerConfig mtyun;

    public List<String> getTypes() {
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

    public ServerConfig getQiniuConfig() {
        return qiniu;
    }

    public void setQiniuConfig(ServerConfig qiniu) {
        this.qiniu = qiniu;
    }

    public ServerConfig getMtyunConfig() {
        return mtyun;
    }

    public void setMtyunConfig(ServerConfig mtyun) {
        this.mtyun = mtyun;
    }
}
