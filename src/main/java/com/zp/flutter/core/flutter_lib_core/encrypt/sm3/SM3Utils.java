/*
 * Holds SM3 digest state: a 64-byte buffer, its own copy of SM3Engine.iv, and a counter starting
 * at zero.
 */
package com.zp.flutter.core.flutter_lib_core.encrypt.sm3;

import com.aldenex.smcrypto.SM3Engine;

/**
 * SM3计算摘要
 */
public class SM3Utils {


    private byte[] xBuf = new byte[64];

    private byte[] V = SM3Engine.iv.clone();

    private int cntBlock = 0;
}
