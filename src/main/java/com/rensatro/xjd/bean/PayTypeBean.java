/*
 * Holds one repayment method, filled through setters. Only name, remark and id can be read back;
 * img, selected and enable have setters but no getters here.
 */
package com.rensatro.xjd.bean;

/**
 * One repayment method of the order detail's payList.
 */
public class PayTypeBean {
    private String img;
    private String name;
    private String remark;
    private String id;
    /**
     * Whether this method is the chosen one; false until setSelected is called.
     */
    private boolean selected;
    private String enable;

    public void setImg(String img) {
        this.img = img;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }
}
