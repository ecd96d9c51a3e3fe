/*
 * Pins the canonical string that StrToSignUtil builds from JSON text or maps: sorting, omissions,
 * flattening and rejection of numbers.
 */
package com.landera.cryptosdk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class StrToSignUtilTest {

    @Test
    public void sortsKeysAndLeavesOutSignAndEmptyValues() {
        String json = "{\"b\":\"2\",\"a\":\"1\",\"c\":\"\",\"d\":null,\"sign\":\"x\","
                + "\"n\":{\"y\":\"1\",\"x\":\"2\",\"sign\":\"z\"},\"arr\":[\"b\",\"a\"]}";
        // c, d and both sign entries drop out, keys and array items sort, and the nested object
        // renders as x=2&y=1 without braces.
        assertEquals("a=1&arr=a&b&b=2&n=x=2&y=1", StrToSignUtil.createStrToSign(json));
    }

    @Test
    public void mapAndJsonTextGiveTheSameString() {
        Map<String, Object> inner = new HashMap<>();
        inner.put("y", "1");
        inner.put("x", "2");
        Map<String, Object> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        params.put("n", inner);
        params.put("arr", List.of("a", "b"));
        // HashMap and List order must not matter, so the map builds the same string as the sorted
        // JSON.
        assertEquals(StrToSignUtil.createStrToSign("{\"a\":\"1\",\"b\":\"2\",\"n\":{\"x\":\"2\",\"y\":\"1\"},\"arr\":[\"b\",\"a\"]}"),
                StrToSignUtil.createStrToSign(params));
    }

    @Test
    public void flattensTopLevelArraysWhateverTheirOrder() {
        // Array elements sort as rendered strings, so a=1&b=2 comes before c in either order.
        assertEquals("a=1&b=2&c", StrToSignUtil.createStrToSign("[\"c\",{\"b\":\"2\",\"a\":\"1\"}]"));
        assertEquals("a=1&b=2&c", StrToSignUtil.createStrToSign("[{\"a\":\"1\",\"b\":\"2\"},\"c\"]"));
    }

    @Test
    public void numberValuesThrow() {
        // Only strings are accepted; a number throws both at the top level and inside an array.
        assertThrows(IllegalArgumentException.class, () -> StrToSignUtil.createStrToSign("{\"a\":1}"));
        assertThrows(IllegalArgumentException.class, () -> StrToSignUtil.createStrToSign("{\"a\":[\"x\",1]}"));
    }
}
