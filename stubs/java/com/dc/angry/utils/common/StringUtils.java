package com.dc.angry.utils.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the host SDK's string helper.
 */
public final class StringUtils {
    /**
     * True only for a JSON object or array, so a plain or numeric text is not taken for JSON.
     */
    public static boolean isValidJson(String text) {
        try {
            Object value = JSON.parse(text);
            return value instanceof JSONObject || value instanceof JSONArray;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
