/*
 * Turns a string into its lowercase hexadecimal MD5 digest, falling back to the input itself when
 * it is null or empty or MD5 is unavailable.
 */
package com.dalrara.utils;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

    public static String getMd5hash(String defaultid) {
        String uuid=defaultid;
        if(!TextUtils.isEmpty(defaultid)){
            MessageDigest mDigest=null;
            try {
                mDigest= MessageDigest.getInstance("MD5");
            }catch (NoSuchAlgorithmException e){
                e.printStackTrace();
                return defaultid;
            }

            // getBytes uses the platform default charset, so the digest of non-ASCII text can
            // differ between platforms.
            mDigest.update(defaultid.getBytes());
            byte[] p_md5data = mDigest.digest();
            String string = new String() ;

            // Each byte is masked to 0–255, and values up to 0xF get a leading zero, so every byte
            // yields two hex digits and the 16-byte digest becomes 32 characters; 0x0A becomes
            // "0a".
            for (int i=0;i<p_md5data.length;i++) {
                int number = p_md5data[i] & 0xFF ;
                if (number<=0xF){
                    string +="0";
                }
                string+=Integer.toHexString(number);
            }

            uuid=string.toLowerCase();
            if(TextUtils.isEmpty(uuid)){
                uuid=defaultid;
            }
        }

        return uuid;


    }
}
