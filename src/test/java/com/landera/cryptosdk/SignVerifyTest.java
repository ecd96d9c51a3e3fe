/*
 * Checks SM2 signing in both directions: SMUtil and SM2Dsa against each other and against Bouncy
 * Castle's SM2Signer, all with one fixed key pair. The fixtures derive the raw 32-byte private key
 * and 64-byte public key from a single scalar. params() returns a fresh nested object on each call
 * because the tests mutate it.
 */
package com.landera.cryptosdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landera.cryptosdk.algorithm.SM2Dsa;
import com.landera.cryptosdk.utils.SMUtil;
import com.landera.cryptosdk.utils.StrToSignUtil;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

public class SignVerifyTest {
    private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE);
    private static final BigInteger D = new BigInteger("3945208F7B2144B13F36E38AC6D39F95889393692860B51A42FB81EF4DF7C5B8", 16);
    private static final ECPoint Q = CURVE.getG().multiply(D).normalize();
    private static final byte[] PRI = BigIntegers.asUnsignedByteArray(32, D);
    /**
     * The uncompressed encoding is 65 bytes; dropping the prefix byte leaves X||Y, 32 bytes each.
     */
    private static final byte[] PUB = Arrays.copyOfRange(Q.getEncoded(false), 1, 65);
    private static final byte[] USER_ID = "alice@example.com".getBytes(StandardCharsets.UTF_8);
    private static final byte[] MSG = "message digest".getBytes(StandardCharsets.UTF_8);

    private static JSONObject params() {
        return JSON.parseObject("{\"b\":\"2\",\"a\":\"1\",\"n\":{\"y\":\"1\",\"x\":\"2\"},\"arr\":[\"b\",\"a\"]}");
    }

    @Test
    public void paramsSignedBySmUtilVerify() {
        JSONObject params = params();
        String sign = SMUtil.sign(Hex.toHexString(PRI), Hex.toHexString(PUB), params);
        // The decoded signature is plain r||s, 32 bytes each, not DER.
        assertEquals(64, Base64.decode(sign).length);
        assertTrue(SMUtil.verify(Hex.toHexString(PUB), sign, params));

        // A sign entry inside the params must not change the result, so the string to sign leaves
        // it out.
        params.put("sign", sign);
        assertTrue(SMUtil.verify(Hex.toHexString(PUB), sign, params));

        // Any change to a signed value must make verification fail.
        params.put("a", "3");
        assertFalse(SMUtil.verify(Hex.toHexString(PUB), sign, params));
    }

    @Test
    public void rawSignatureVerifiesOnlyWithTheSameUserId() {
        byte[] sig = SM2Dsa.getInstance().sm2StandardSign(USER_ID, MSG, PRI, PUB);
        assertEquals(64, sig.length);
        assertTrue(SM2Dsa.getInstance().sm2StandardVerify(USER_ID, MSG, sig, PUB));
        // The user ID feeds the SM2 message hash, so the same signature fails under another ID.
        assertFalse(SM2Dsa.getInstance().sm2StandardVerify("bob".getBytes(StandardCharsets.UTF_8), MSG, sig, PUB));
    }

    @Test
    public void verifyRejectsBadSignaturesAndKeys() {
        SM2Dsa sm2 = SM2Dsa.getInstance();
        byte[] sig = sm2.sm2StandardSign(USER_ID, MSG, PRI, PUB);
        // At 63 bytes the signature cannot split into two 32-byte halves, and it must be rejected
        // rather than throw.
        assertFalse(sm2.sm2StandardVerify(USER_ID, MSG, Arrays.copyOf(sig, 63), PUB));

        byte[] offCurve = PUB.clone();
        // Flipping the low bit of Y moves the point off the curve.
        offCurve[63] ^= 1;
        assertFalse(sm2.sm2StandardVerify(USER_ID, MSG, sig, offCurve));

        byte[] zeroR = sig.clone();
        // An r of zero lies outside the valid range 1..n-1.
        Arrays.fill(zeroR, 0, 32, (byte) 0);
        assertFalse(sm2.sm2StandardVerify(USER_ID, MSG, zeroR, PUB));
    }

    @Test
    public void smUtilSignatureVerifiesWithBouncyCastle() {
        JSONObject params = params();
        byte[] sig = Base64.decode(SMUtil.sign(Hex.toHexString(PRI), Hex.toHexString(PUB), params));
        byte[] msg = StrToSignUtil.createStrToSign(params).getBytes(StandardCharsets.UTF_8);

        SM2Signer verifier = new SM2Signer(PlainDSAEncoding.INSTANCE);
        // There is no ParametersWithID here, so SM2Signer uses its default user ID; passing shows
        // that SMUtil signs over the UTF-8 string to sign with that same ID.
        verifier.init(false, new ECPublicKeyParameters(Q, DOMAIN));
        verifier.update(msg, 0, msg.length);
        assertTrue(verifier.verifySignature(sig));
    }

    @Test
    public void bouncyCastleSignatureVerifiesWithSm2Dsa() throws Exception {
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        // Signing needs the ID and a random source wrapped around the private key; SM2Dsa verifies
        // with the same ID.
        signer.init(true, new ParametersWithID(
                new ParametersWithRandom(new ECPrivateKeyParameters(D, DOMAIN), new SecureRandom()), USER_ID));
        signer.update(MSG, 0, MSG.length);
        byte[] sig = signer.generateSignature();
        assertTrue(SM2Dsa.getInstance().sm2StandardVerify(USER_ID, MSG, sig, PUB));
    }
}
