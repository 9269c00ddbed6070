package com.pelvevan.sdk.general;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * @param source - input string for md5 algorithm
     * @return md5 string of 32 lowercase hex characters, or null when the algorithm is unavailable
     */
    public static String md5(String source) {
        String md5 = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] data = messageDigest.digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : data) {
                builder.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            md5 = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }
}
