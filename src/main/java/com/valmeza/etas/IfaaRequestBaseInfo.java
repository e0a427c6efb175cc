/*
 * Carries one request to the server. The JSON body and the stage are fixed at construction, while
 * the url is set afterwards and stays null until then.
 */
package com.valmeza.etas;

/**
 * 一次发往服务器的请求：JSON 内容、阶段与地址
 */
public class IfaaRequestBaseInfo {

    private final String requestData;
    private final IfaaCommon.IFAAProcess ifaaProcess;
    private String url;

    public IfaaRequestBaseInfo(String requestData, IfaaCommon.IFAAProcess ifaaProcess) {
        this.requestData = requestData;
        this.ifaaProcess = ifaaProcess;
    }

    public String getRequestData() {
        return requestData;
    }

    public IfaaCommon.IFAAProcess getIfaaProcess() {
        return ifaaProcess;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
