/*
 * Supplies two helpers for SM2Dsa: the Z digest, which ties a user ID and public key to the curve
 * parameters, and a random scalar below a bound. One static SecureRandom is shared by every call
 * to random.
 */
package com.landera.cryptosdk.algorithm;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.Arrays;

public class SM2Helper {

    private static SecureRandom random = new SecureRandom();


    public static byte[] Sm2GetZ(byte[] userId, byte[] pubx, byte[] puby) {
        BigInteger ecc_a = new BigInteger(SM2Para.sm2_param[1], 16);
        BigInteger ecc_b = new BigInteger(SM2Para.sm2_param[2], 16);

        BigInteger ecc_gx = new BigInteger(SM2Para.sm2_param[4], 16);
        BigInteger ecc_gy = new BigInteger(SM2Para.sm2_param[5], 16);

        SM3Digest sm3 = new SM3Digest();
        // The ID length is hashed as a 16-bit big-endian bit count; a 16-byte ID gives 128, which
        // is the bytes 0x00 0x80.
        int len = userId.length * 8;
        sm3.update((byte) ((len >> 8) & 0xFF));
        sm3.update((byte) (len & 0xFF));
        sm3.update(userId, 0, userId.length);

        // The first byte of a's and gy's toByteArray encodings is dropped, while b and gx are
        // hashed as returned; pubx and puby are hashed at whatever length the caller passes.
        byte[] a = Arrays.copyOfRange(ecc_a.toByteArray(), 1, ecc_a.toByteArray().length);

        sm3.update(a, 0, a.length);
        byte[] b = ecc_b.toByteArray();
        sm3.update(b, 0, b.length);
        byte[] gx = ecc_gx.toByteArray();
        sm3.update(gx, 0, gx.length);
        byte[] gy = Arrays.copyOfRange(ecc_gy.toByteArray(), 1, ecc_gy.toByteArray().length);

        sm3.update(gy, 0, gy.length);

        sm3.update(pubx, 0, pubx.length);
        sm3.update(puby, 0, puby.length);

        byte[] md = new byte[sm3.getDigestSize()];
        sm3.doFinal(md, 0);
        return md;

    }

    /**
     * Draws 256 random bits repeatedly until the value is below max, so each accepted result is
     * uniform over [0, max).
     */
    public static BigInteger random(BigInteger max) {
        BigInteger r = new BigInteger(256, random);
        while (r.compareTo(max) >= 0) {
            r = new BigInteger(256, random);
        }
        return r;
    }

}
