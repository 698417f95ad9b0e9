/*
 * Plain Serializable holder of six String fields, each with a getter and setter; every field
 * starts null, and nothing here checks, trims or converts the values.
 */
package com.drarotra.thirdschool.entity;

import java.io.Serializable;

/**
 * 推送别名和标签(网页传来的用户信息)
 */
public class AliasEntity implements Serializable {

    /**
     * No serialVersionUID is declared, so Java computes one from the class shape; adding, removing
     * or renaming a field changes it and breaks reading instances serialized before the change.
     */
    private String id;
    private String all;
    private String xydm;
    private String some_xy;
    private String some_zy;
    private String some_bj;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAll() {
        return all;
    }

    public void setAll(String all) {
        this.all = all;
    }

    public String getXydm() {
        return xydm;
    }

    public void setXydm(String xydm) {
        this.xydm = xydm;
    }

    public String getSome_xy() {
        return some_xy;
    }

    public void setSome_xy(String some_xy) {
        this.some_xy = some_xy;
    }

    public String getSome_zy() {
        return some_zy;
    }

    public void setSome_zy(String some_zy) {
        this.some_zy = some_zy;
    }

    public String getSome_bj() {
        return some_bj;
    }

    public void setSome_bj(String some_bj) {
        this.some_bj = some_bj;
    }
}
