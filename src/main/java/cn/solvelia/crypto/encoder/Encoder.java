package cn.solvelia.crypto.encoder;

/**
 * 加码器。
 *
 *
 */
public interface Encoder {

    /**
     * 加码算法。
     *
     * @param source 这应该算是原始数据。
     * @return 经过加码之后的字符串。
     */
    String encode(byte[] source);

    /**
     * 解码过程。<br>
     * 注意字符编码问题。
     *
     * @param source 经过加码的字符串形式。
     * @return 编码之前的字节数组。
     */
    byte[] decode(String source);
}
