/*
 * Top-level request body: an action, a version, the business Transaction and the nested
 * IfaaRequest. toJson serializes it through the shared Gson, so null fields are left out and
 * characters such as < or = are not escaped.
 */
package com.valmeza.etas.model.json;

import com.valmeza.etas.utils.GsonUtil;

/**
 * 发往ifaa服务的请求
 */
public class IfaaServerRequest {

    private String action;
    private String version;
    private Transaction transaction;
    private IfaaRequest ifaa;
    public String getAction() {
        return action;
    }
    public void setAction(String action) {
        this.action = action;
    }
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public Transaction getTransaction() {
        return transaction;
    }
    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }
    public IfaaRequest getIfaa() {
        return ifaa;
    }
    public void setIfaa(IfaaRequest ifaa) {
        this.ifaa = ifaa;
    }

    public String toJson() {
        return GsonUtil.getAllJson().toJson(this);
    }
}
