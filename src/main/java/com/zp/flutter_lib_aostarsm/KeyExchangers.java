/*
 * Maps each supported algorithm name to its exchanger constructor; supplier.get() builds a fresh
 * instance on each call.
 */
package com.zp.flutter_lib_aostarsm;

import cn.solvelia.crypto.exchanger.KeyExchanger;

import com.zp.flutter_lib_aostarsm.sm2.SM2KeyExchanger;

import java.util.function.Supplier;

public enum KeyExchangers {
    SM2(SM2KeyExchanger::new)
    ;

    public final Supplier<KeyExchanger> supplier;

    KeyExchangers(Supplier<KeyExchanger> supplier) {
        this.supplier = supplier;
    }
}
