/*
 * Builds the canonical string that gets signed. The input becomes fastjson objects, object keys
 * are sorted, and each non-empty string value appears as key=value, joined by &. sortJsonObject
 * and sortJsonArray call each other for nested values. The key "sign" is left out at every level,
 * so a parameter set can carry its own signature.
 */
package com.landera.cryptosdk.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StrToSignUtil {
    private StrToSignUtil(){}

    public static String createStrToSign(Object object) {
        if (object == null) {
            return null;
        }
        Object o = null;
        // A String is parsed as JSON text; anything else is serialized and parsed back, so both
        // reach the same JSONObject or JSONArray form. A top-level result that is neither fails
        // the cast below.
        if (object instanceof String) {
            o = JSON.parse((String) object);
        } else {
            o = JSON.parse(JSON.toJSONString(object));
        }
        if (o instanceof JSONArray) {
            return sortJsonArray((JSONArray) o);
        }
        return sortJsonObject((JSONObject) o);
    }

    private static String sortJsonObject(JSONObject jsonObject) {
        if (jsonObject.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        List<String> keys = new ArrayList<>(jsonObject.keySet());
        // For example, {"b":"2","a":"1","sign":"x","c":""} gives a=1&b=2, with keys in String
        // natural order.
        Collections.sort(keys);
        for (String key : keys) {
            Object value = jsonObject.get(key);
            if ("sign".equals(key)) {
                continue;
            }
            if (value instanceof JSONObject) {
                // An empty nested object or array returns null here, which then fails the String
                // check below.
                value = sortJsonObject((JSONObject) value);
            } else if (value instanceof JSONArray) {
                value = sortJsonArray((JSONArray) value);
            } else if (value == null) {
                value = "";
            }
            // Only strings are accepted as leaves, so numbers and booleans that fastjson parses as
            // such throw.
            if (!(value instanceof String)) {
                throw new IllegalArgumentException("unsupported param<" + key + "> for non string value");
            }
            if (((String) value).length() == 0) {
                continue;
            }
            sb.append("&").append(key).append("=").append(value);
        }
        return sb.length() > 0 ? sb.toString().substring(1) : "";
    }

    private static String sortJsonArray(JSONArray array) {
        if (array.isEmpty()) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (Object obj : array) {
            String value = null;
            if (obj instanceof JSONObject) {
                value = sortJsonObject((JSONObject) obj);
            } else if (obj instanceof JSONArray) {
                value = sortJsonArray((JSONArray) obj);
            } else if (obj == null) {
                value = "";
            } else if (obj instanceof String) {
                value = (String) obj;
            } else {
                throw new IllegalArgumentException("unsupported param base type for non string value");
            }
            list.add(value);
        }
        // Elements are sorted after canonicalizing, so ["b","a"] and ["a","b"] both give "a&b".
        Collections.sort(list);
        StringBuilder sb = new StringBuilder();
        for (String str : list) {
            sb.append("&").append(str);
        }
        return sb.length() > 0 ? sb.toString().substring(1) : "";
    }
}
