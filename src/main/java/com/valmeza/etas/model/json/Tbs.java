package com.valmeza.etas.model.json;

import com.valmeza.etas.utils.GsonUtil;
import com.valmeza.etas.utils.MyLog;

/**
 * 服务器签名的数据 (to be signed)
 */
public class Tbs {

    private IfaaResponse ifaa;
    public IfaaResponse getIfaa() {
        return ifaa;
    }

    /**
     * Returns null when the text is not a Tbs.
     */
    public static Tbs fromJson(String jsonStr) {
        // Gson returns null for empty text without throwing, so that also gives null. A Tbs
        // without an "ifaa" member still parses, with getIfaa() null.
        try {
            return GsonUtil.getAllJson().fromJson(jsonStr, Tbs.class);
        } catch (Exception e) {
            MyLog.error("Tbs fromJson error:" + e.getMessage());
            return null;
        }
    }
}
