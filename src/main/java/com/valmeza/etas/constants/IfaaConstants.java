package com.valmeza.etas.constants;

/**
 * Extras of the gesture screen.
 */
public class IfaaConstants {
    /** true: enrol a pattern; false: check one */
    public static final String IFAA_KEY_IS_REGISTER_VIEW = "ifaa_key_is_register_view";
    /** how many wrong patterns lock the check */
    public static final String IFAA_KEY_MAX_AUTH_NUM = "ifaa_key_max_auth_num";
    public static final String IFAA_KEY_USER_ID = "ifaa_key_user_id";
    public static final String IFAA_KEY_TRANSACTION_TYPE = "ifaa_key_transaction_type";
}
