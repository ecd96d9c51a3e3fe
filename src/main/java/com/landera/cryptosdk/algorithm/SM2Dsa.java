/*
 * Signs and verifies messages with SM2 over the prime curve whose parameters come from SM2Para,
 * with SM3 as the hash. Both paths rebuild the curve and get Z from SM2Helper.Sm2GetZ using the
 * user ID and the public key's 32-byte x and y. They then hash Z followed by the message into e.
 * Signing draws k from SM2Helper.random and returns the 64-byte r||s that verification reads back.
 * A single instance comes from getInstance and keeps no state between calls.
 */
package com.landera.cryptosdk.algorithm;

import java.math.BigInteger;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

public class SM2Dsa {
    private SM2Dsa(){
    }

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * creates exactly one instance even under concurrent calls.
     */
    private static class SM2DsaHolder{
        static SM2Dsa instance = new SM2Dsa();
    }

    public static SM2Dsa getInstance(){
        return SM2DsaHolder.instance;
    }

    /**
     * Returns r and s as two 32-byte big-endian values joined together. pub must hold at least 64
     * bytes (x then y), and pri is read as an unsigned big-endian scalar.
     */
    public byte[] sm2StandardSign(byte[] userId, byte[] msg, byte[] pri, byte[] pub) {
        // A null or empty ID is replaced by the same fixed 16-byte ID that sm2StandardVerify uses,
        // so both sides derive the same Z.
        if (userId == null || userId.length == 0) {
            userId = "1234567812345678".getBytes();
        }
        // The hex parameters are parsed again on every call: p, a and b build the curve, n is the
        // order and gx, gy give the base point.
        BigInteger ecc_p = new BigInteger(SM2Para.sm2_param[0], 16);
        BigInteger ecc_a = new BigInteger(SM2Para.sm2_param[1], 16);
        BigInteger ecc_b = new BigInteger(SM2Para.sm2_param[2], 16);
        BigInteger ecc_n = new BigInteger(SM2Para.sm2_param[3], 16);
        BigInteger ecc_gx = new BigInteger(SM2Para.sm2_param[4], 16);
        BigInteger ecc_gy = new BigInteger(SM2Para.sm2_param[5], 16);

        ECCurve ecc_curve = new ECCurve.Fp(ecc_p, ecc_a, ecc_b);

        //取椭圆曲线G点
        byte[] x = new byte[32];
        byte[] y = new byte[32];
        // Here the public key's coordinates only feed the Z hash; nothing checks them against pri.
        System.arraycopy(pub, 0, x, 0, 32);
        System.arraycopy(pub, 32, y, 0, 32);
        ECPoint G = ecc_curve.createPoint(ecc_gx, ecc_gy);

        SM3Digest sm3 = new SM3Digest();
        byte[] z = SM2Helper.Sm2GetZ(userId, x, y);

        // M_
        sm3.update(z, 0, z.length);
        sm3.update(msg, 0, msg.length);
        byte[] hashData = new byte[32];
        sm3.doFinal(hashData, 0);

        // e
        BigInteger e = new BigInteger(1, hashData);

        BigInteger k = null;
        BigInteger r = null;
        BigInteger s = null;
        BigInteger dA = new BigInteger(1, pri);
        // The outer loop draws a fresh k when s comes out zero; the inner loop retries when r is 0
        // or r + k equals n.
        do {
            do {
                k = SM2Helper.random(ecc_n);
                ECPoint kG = G.multiply(k);
                ECFieldElement x1Coord = kG.normalize().getXCoord();
                BigInteger kGX1 = x1Coord.toBigInteger();
                // r = (e + x1) mod n, where x1 is the x coordinate of kG after normalize, which
                // makes getXCoord return the affine value.
                r = e.add(kGX1);
                r = r.mod(ecc_n);
            } while (r.equals(BigInteger.ZERO) || r.add(k).equals(ecc_n));
            // s = (1 + dA)^-1 * (k - r*dA) mod n; modInverse throws ArithmeticException when 1 +
            // dA has no inverse mod n.
            BigInteger da_1 = dA.add(BigInteger.ONE);
            da_1 = da_1.modInverse(ecc_n);
            s = r.multiply(dA);
            s = k.subtract(s).mod(ecc_n);
            s = da_1.multiply(s).mod(ecc_n);
        } while (s.equals(BigInteger.ZERO));

        //返回值
        byte[] rArray = r.toByteArray();
        byte[] sArray = s.toByteArray();
        byte[] btR = new byte[32];

        if (rArray.length <= 31) {
            System.arraycopy(rArray, 0, btR, 32 - rArray.length, rArray.length);  //元数据不足32个字节
        } else {
            if ((rArray[0] == 0) && (rArray.length != 32)) {
                System.arraycopy(rArray, 1, btR, 0, btR.length);//元数据是33个字节，其中32个字节
            } else {
                System.arraycopy(rArray, 0, btR, 0, btR.length);
            }
        }
        byte[] btS = new byte[32];
        if (sArray.length <= 31) {
            System.arraycopy(sArray, 0, btS, 32 - sArray.length, sArray.length);
        } else {
            if ((sArray[0] == 0) && (sArray.length != 32)) {
                System.arraycopy(sArray, 1, btS, 0, btS.length);
            } else {
                System.arraycopy(sArray, 0, btS, 0, btS.length);
            }
        }
        byte[] btRS = new byte[btR.length + btS.length];
        System.arraycopy(btR, 0, btRS, 0, btR.length);
        System.arraycopy(btS, 0, btRS, btR.length, btS.length);
        return btRS;
    }

    /**
     * Returns false rather than throwing for a wrong signature length, coordinates out of range, a
     * point off the curve, or r or s outside [1, n-1].
     */
    public boolean sm2StandardVerify(byte[] userid, byte[] msg, byte[] signData, byte[] pub) {
        if (userid == null || userid.length == 0) {
            userid = "1234567812345678".getBytes();
        }
        BigInteger ecc_p = new BigInteger(SM2Para.sm2_param[0], 16);
        BigInteger ecc_a = new BigInteger(SM2Para.sm2_param[1], 16);
        BigInteger ecc_b = new BigInteger(SM2Para.sm2_param[2], 16);
        BigInteger ecc_n = new BigInteger(SM2Para.sm2_param[3], 16);
        BigInteger ecc_gx = new BigInteger(SM2Para.sm2_param[4], 16);
        BigInteger ecc_gy = new BigInteger(SM2Para.sm2_param[5], 16);

        // signData must be exactly 64 bytes; pub may be longer than 64, but only its first 64
        // bytes are read.
        if (signData == null || signData.length != 64 || pub == null || pub.length < 64) {
            return false;
        }

        ECPoint ecc_point_g = null;

        ECCurve ecc_curve = new ECCurve.Fp(ecc_p, ecc_a, ecc_b);
        ecc_point_g = ecc_curve.createPoint(ecc_gx, ecc_gy);


        byte[] x = new byte[32];
        byte[] y = new byte[32];
        System.arraycopy(pub, 0, x, 0, 32);
        System.arraycopy(pub, 32, y, 0, 32);
        BigInteger biX = new BigInteger(1, x);
        BigInteger biY = new BigInteger(1, y);
        // Coordinates at or above p are rejected before createPoint so they stay inside the field,
        // and isValid then confirms the point lies on the curve.
        if (biX.compareTo(ecc_p) >= 0 || biY.compareTo(ecc_p) >= 0) {
            return false;
        }
        ECPoint userKey = ecc_curve.createPoint(biX, biY);
        if (userKey.isInfinity() || !userKey.isValid()) {
            return false;
        }

        SM3Digest sm3 = new SM3Digest();
        byte[] z = SM2Helper.Sm2GetZ(userid, x, y);

        sm3.update(z, 0, z.length);
        sm3.update(msg, 0, msg.length);
        byte[] hashData = new byte[32];
        sm3.doFinal(hashData, 0);

        //签名数据中获取r和s
        byte[] btR = new byte[32];
        byte[] btS = new byte[32];
        // The first 32 bytes of signData are r and the last 32 are s, both unsigned big-endian.
        System.arraycopy(signData, 0, btR, 0, signData.length / 2);
        System.arraycopy(signData, btR.length, btS, 0, signData.length - btR.length);
        BigInteger r = new BigInteger(1, btR);
        BigInteger s = new BigInteger(1, btS);
        if (r.signum() <= 0 || r.compareTo(ecc_n) >= 0 || s.signum() <= 0 || s.compareTo(ecc_n) >= 0) {
            return false;
        }
        BigInteger e = new BigInteger(1, hashData);
        // When t is zero, tP is the point at infinity and the check would not depend on the key,
        // so that case is refused.
        BigInteger t = r.add(s).mod(ecc_n);
        if (t.equals(BigInteger.ZERO)) {
            return false;
        }

        //验签
        ECPoint x1y1 = ecc_point_g.multiply(s);
        x1y1 = x1y1.add(userKey.multiply(t));
        BigInteger R = e.add(x1y1.normalize().getXCoord().toBigInteger()).mod(ecc_n);
        return r.equals(R);
    }
}
