/*
 * Maps each supported algorithm to a constructor reference for its KeyExchanger implementation.
 */
package com.zp.flutter.core.flutter_lib_core.encrypt;

import cn.solvelia.crypto.exchanger.KeyExchanger;

import com.zp.flutter.core.flutter_lib_core.encrypt.rsa.RSAKeyExchanger;
import com.zp.flutter.core.flutter_lib_core.encrypt.sm2.SM2KeyExchanger;

import java.util.function.Supplier;

public enum KeyExchangers {
    /**
     * RSA密钥交换
     */
    RSA(RSAKeyExchanger::new),
    /**
     * SM2密钥交换
     */
    SM2(SM2KeyExchanger::new),
    ;
    /**
     * Each get() builds a new exchanger, so key state set on one instance never reaches another
     * caller.
     */
    public final Supplier<KeyExchanger> supplier;

    KeyExchangers(final Supplier<KeyExchanger> supplier) {
        this.supplier = supplier;
    }
}
