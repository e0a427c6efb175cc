/*
 * Holds a server reply made of a sync response string, a version, a transaction and an ifaa
 * section, and converts it to and from JSON. Both directions use the Gson instance from
 * GsonUtil.getAllJson(), so the field names here must match the JSON keys that instance expects.
 */
package com.valmeza.etas.model.json;

import com.valmeza.etas.utils.GsonUtil;
import com.valmeza.etas.utils.MyLog;
import com.google.gson.Gson;

/**
 * ifaa服务数据
 */
public class IfaaServerResponse {

    private String syncResponse;
    private String version;
    private Transaction transaction;
    private IfaaResponse ifaa;
    public String getSyncResponse() {
        return syncResponse;
    }
    public void setSyncResponse(String syncResponse) {
        this.syncResponse = syncResponse;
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
    public IfaaResponse getIfaa() {
        return ifaa;
    }
    public void setIfaa(IfaaResponse ifaa) {
        this.ifaa = ifaa;
    }

    /**
     * Logs the raw input at debug level and then parses it. Any parsing exception is logged as an
     * error and swallowed, so callers get null and must check for it.
     */
    public static IfaaServerResponse fromJson(String jsonStr){
        MyLog.debug("jsonStr = " + jsonStr);
        IfaaServerResponse ifaaServerResponse = null;
        try {
            Gson gson = GsonUtil.getAllJson();
            ifaaServerResponse = gson.fromJson(jsonStr, IfaaServerResponse.class);
        } catch (Exception e) {
            MyLog.error("IfaaServerResponse fromJson error:"+ e.getMessage());
        }
        return ifaaServerResponse;
    }
    public String toJson(){
        Gson gson = GsonUtil.getAllJson();
        return gson.toJson(this);
    }
}
