/*
 * Mutable SM4 settings with these defaults: mode 1, padding on, and 32 zeroed key slots.
 */
package com.zp.flutter.core.flutter_lib_core.encrypt.sm4;

public class SM4_Context {
    public int mode;

    public boolean isPadding;

    public long[] sk;

    public SM4_Context() {
        this.mode = 1;
        this.isPadding = true;
        this.sk = new long[32];
    }
}
