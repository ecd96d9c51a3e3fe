/*
 * Generates an SM2 key pair and prints the canonical string and signature for the JSON in the
 * first argument. It then shows that verification passes on the original params and fails after
 * one value is altered.
 */
import java.math.BigInteger;
import java.util.Arrays;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landera.cryptosdk.algorithm.SM2Helper;
import com.landera.cryptosdk.algorithm.SM2Para;
import com.landera.cryptosdk.utils.SMUtil;
import com.landera.cryptosdk.utils.StrToSignUtil;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

/**
 * Signs the JSON params given as the first argument with a fresh key pair, then verifies them as
 * they are and with one value changed.
 */
public class SignExample {
    public static void main(String[] args) {
        JSONObject params = JSON.parseObject(args[0]);
        BigInteger d = SM2Helper.random(new BigInteger(SM2Para.sm2_param[3], 16));
        byte[] q = GMNamedCurves.getByName("sm2p256v1").getG().multiply(d).normalize().getEncoded(false);
        // Private key as exactly 32 unsigned big-endian bytes, left-padded with zeros, then
        // hex-encoded.
        String pri = Hex.toHexString(BigIntegers.asUnsignedByteArray(32, d));
        // Drops the leading uncompressed-point prefix byte, leaving the 64-byte X||Y form that the
        // helpers take.
        String pub = Hex.toHexString(Arrays.copyOfRange(q, 1, 65));

        System.out.println("string to sign: " + StrToSignUtil.createStrToSign(params));
        String sign = SMUtil.sign(pri, pub, params);
        System.out.println("sign: " + sign);
        System.out.println("verify: " + SMUtil.verify(pub, sign, params));
        // First key in sorted order other than sign; get() throws when the params hold no other
        // key.
        String key = new TreeSet<>(params.keySet()).stream().filter(k -> !"sign".equals(k)).findFirst().get();
        params.put(key, params.getString(key) + "x");
        System.out.println("verify after " + key + " changed: " + SMUtil.verify(pub, sign, params));
    }
}
