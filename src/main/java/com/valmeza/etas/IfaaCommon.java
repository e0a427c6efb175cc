/*
 * Groups three enums used across the SDK: progress statuses, caller-facing error codes with fixed
 * numbers, and the four stages of exchange with the server.
 */
package com.valmeza.etas;

/**
 * SDK 的状态码、错误码与请求阶段
 */
public class IfaaCommon {

    /**
     * 认证过程中的状态。FingerPrintAuthActivity 以 ordinal 广播，顺序即协议。
     */
    public enum AuthStatusCode {
        /**
         * Ordinals run from 0 here to 9 at RESULT_COMPLETED. RESULT_SUCCESS is 3, so inserting a
         * constant shifts every later code.
         */
        STATUS_WAITING_FOR_INPUT,
        STATUS_INPUTTING,
        STATUS_NO_MATCH,
        RESULT_SUCCESS,
        RESULT_FAIL,
        RESULT_CANCELED,
        RESULT_FALLBACK,
        RESULT_TIMEOUT,
        RESULT_SYSTEMBLOCK,
        RESULT_COMPLETED
    }

    /**
     * 回调给调用方的错误码。与认证器结果含义相同的取相同的值（取消 102，失败 103，超时 113，锁定 129）。
     */
    public enum IFAAErrorCodeEnum {
        /**
         * 1 to 3 are device or enrolment states; 1000 and up are network, server and client
         * errors.
         */
        STATUS_NOT_SUPPORT(1),
        STATUS_NOT_ENROLLED(2),
        STATUS_NOT_REGISTERED(3),
        STATUS_RESULT_CANCELED(102),
        STATUS_RESULT_AUTH_FAIL(103),
        STATUS_RESULT_FALLBACK(104),
        STATUS_RESULT_TIMEOUT(113),
        STATUS_RESULT_SYSTEM_BLOCK(129),
        STATUS_RESULT_TEE_ERROR(405),
        NETWORK_ERROR(1000),
        SERVER_ERROR(1001),
        CLIENT_ERROR(1002),
        CLIENT_ERROR_MULTI_FP_NOT_SUPPORT(1003),
        POLICY_REJECTED(1004),
        USER_REJECTED(1005),
        APPID_NOT_FOUNDAPPID_NOT_FOUND(1006),
        DEVICE_MODEL_NOT_FOUND(1007),
        ERR_SIGNATURE_FAIL(1008);

        private final int value;

        IFAAErrorCodeEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * 与服务器交互的阶段：取请求、送响应
     */
    public enum IFAAProcess {
        /**
         * Each flow has a get-request stage followed by a send-response stage.
         */
        REG_GETREQ,
        REG_SENDRESP,
        AUTH_GETREQ,
        AUTH_SENDRESP
    }
}
