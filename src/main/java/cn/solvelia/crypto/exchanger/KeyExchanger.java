package cn.solvelia.crypto.exchanger;

/**
 * 密钥交换器。
 *
 *
 */
public interface KeyExchanger {

    /**
     * 使用对方公钥加密数据。
     *
     * @param sourceData 需要加密的数据。
     * @return 加密后的外部表现形式。
     */
    String encrypt(String sourceData);

    /**
     * 使用自己的私钥解密数据。
     *
     * @param miniData 需要解密的数据。
     * @return 解密后的代码。
     */
    String decrypt(String miniData);

    /**
     * 设置公钥，这个是需要加密的时候使用。
     *
     * @param publicKey 公钥。
     */
    void setPublicKey(String publicKey);

}
