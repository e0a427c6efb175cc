package com.valmeza.etas.utils;

import com.valmeza.etas.IfaaRequestBaseInfo;
import com.valmeza.etas.callback.IfaaHttpCallback;

/**
 * 与 ifaa 服务器通信的方式：把 requestInfo 的 JSON 送到服务器，把返回交给 callback.onCompeleted。
 * SDK 自带 IfaaClientImpl，调用方也可以自己实现。
 */
public interface IfaaClient {
    /**
     * IfaaClientImpl calls the callback once per execute, on the main thread, even when the
     * request fails.
     */
    void execute(IfaaRequestBaseInfo requestInfo, IfaaHttpCallback callback);
}
