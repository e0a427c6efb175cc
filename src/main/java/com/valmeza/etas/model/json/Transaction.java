/*
 * Business transaction carried inside IfaaServerRequest: an id, a type and a payload, written by
 * Gson under these field names.
 */
package com.valmeza.etas.model.json;

/**
 * 业务交易信息
 */
public class Transaction {

    private String id;
    private String payload;
    private String type;
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getPayload() {
        return payload;
    }
    public void setPayload(String payload) {
        this.payload = payload;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
}
