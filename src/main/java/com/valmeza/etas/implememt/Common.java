/*
 * Gives names to the server's numeric ifaa.code values. checkIfaaResponseCode treats only 0 as
 * success, so any other value, listed here or not, counts as a failure.
 */
package com.valmeza.etas.implememt;

/**
 * 服务器返回的 ifaa.code
 */
public class Common {

    public enum IFAA_RESPONSE_CODES {
        IFAA_ERR_SUCCESS(0),
        IFAA_ERR_POLICY_REJECTED(2001),
        IFAA_ERR_USER_REJECTED(2002),
        IFAA_ERR_APPID_NOT_FOUNDAPPID_NOT_FOUND(2003),
        IFAA_ERR_DEVICE_MODEL_NOT_FOUND(2004),
        IFAA_ERR_SIGNATURE_FAIL(2005),
        IFAA_ERR_TOKEN_NOT_FOUND(2006),
        IFAA_ERR_WRONG_AUTHDATAINDEX(2007);

        private final int value;

        IFAA_RESPONSE_CODES(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** 服务器是否处理成功 */
    public static boolean checkIfaaResponseCode(int code) {
        return code == IFAA_RESPONSE_CODES.IFAA_ERR_SUCCESS.getValue();
    }
}
