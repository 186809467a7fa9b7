/*
 * Converts byte arrays to uppercase hex text by indexing a shared table with each byte's high and
 * low nibble; one variant puts a space after every byte.
 */
package com.lorvevia.util;

/**
 * 数据格式转换工具类
 */
public class HexUtil {

    public static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * 字节数组转16进制字符串
     * @param bbs 字节数组
     * @return 16进制字符串
     */
    public static String Hex2String(byte[] bbs){
        if (bbs == null)
            return "";
        StringBuilder sb = new StringBuilder(bbs.length * 2);
        for(byte b: bbs)
        {
            // The mask is needed because >> keeps the sign: byte -1 gives (-1 >> 4) & 0x0f = 15,
            // so 0xFF becomes "FF ".
            sb.append(HEX_CHARS[(b >> 4) & 0x0f]);
            sb.append(HEX_CHARS[(b ) & 0x0f]);
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * 字节数组转16进制字符串(不带空格)
     * @param bbs 字节数组
     * @return 16进制字符串
     */
    public static String Hex2StringNoSpace(byte[] bbs){
        if (bbs == null)
            return "";
        StringBuilder sb = new StringBuilder(bbs.length * 2);
        for(byte b: bbs)
        {
            sb.append(HEX_CHARS[(b >> 4) & 0x0f]);
            sb.append(HEX_CHARS[(b ) & 0x0f]);
        }
        return sb.toString();
    }



}
