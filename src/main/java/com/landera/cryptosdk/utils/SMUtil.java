/*
 * Signs and verifies JSON parameter sets. Both paths canonicalize params with StrToSignUtil,
 * encode the string as UTF-8 and call the shared SM2Dsa instance with a null user ID, so its
 * default ID applies. Keys are hex strings, and signatures travel as Base64 of the 64-byte r||s.
 */
package com.landera.cryptosdk.utils;

import com.alibaba.fastjson.JSONObject;
import com.landera.cryptosdk.algorithm.SM2Dsa;

import java.io.UnsupportedEncodingException;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class SMUtil {
    private static final String DEFAULT_CHARSET = "UTF-8";

    private SMUtil(){
    }
    private static SM2Dsa sm2 = SM2Dsa.getInstance();

    public static String sign(String pri, String pub, JSONObject params) {
        String toSign = StrToSignUtil.createStrToSign(params);
        try {
            byte[] sm2Sign = sm2.sm2StandardSign(null, toSign.getBytes(DEFAULT_CHARSET), Hex.decode(pri), Hex.decode(pub));
            return Base64.toBase64String(sm2Sign);
        }catch (UnsupportedEncodingException e){
            return null;
        }
    }

    public static boolean verify(String pub, String sign, JSONObject params) {
        String toSign = StrToSignUtil.createStrToSign(params);
        try {
            return sm2.sm2StandardVerify(null, toSign.getBytes(DEFAULT_CHARSET), Base64.decode(sign), Hex.decode(pub));
        }catch (UnsupportedEncodingException e){
            return false;
        }
    }
}
