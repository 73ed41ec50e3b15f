/*
 * Holds one result entry, either a TemplateBean or a picture URL, each paired with its effect
 * type; whichever constructor is used leaves the other of templateBean and picUrl null.
 */
package com.renvozo.meiyin.app.cloud.model;

import com.renvozo.meiyin.app.template.model.TemplateBean;

public class CloudResultViewModel {

    public String picUrl;
    public String effectType;
    public TemplateBean templateBean;

    public CloudResultViewModel(TemplateBean bean, String effectType) {
        this.templateBean = bean;
        this.effectType = effectType;
    }

    public CloudResultViewModel(String picUrl, String effectType) {
        this.picUrl = picUrl;
        this.effectType = effectType;
    }

}
