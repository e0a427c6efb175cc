package com.valmeza.etas.model.json;

/**
 * 服务器的证明，tbs 为 Base64 编码的 Tbs JSON
 */
public class Attestation {

    /**
     * This has no setter and is filled only from JSON, so it stays null when the server leaves it
     * out.
     */
    private String tbs;
    public String getTbs() {
        return tbs;
    }
}
