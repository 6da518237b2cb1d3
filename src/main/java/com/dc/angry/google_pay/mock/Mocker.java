/*
 * Builds every combination, one value per key, from a JSON array of entries shaped {key,
 * value:[objects]}, and stores the combinations eagerly in the constructor. expandLevel recurses
 * through the entries via the expander field, and each level wraps the previous connector so that
 * a finished combination is a list of single-key objects in array order. getCombination then
 * merges one such list into a flat object. For example, a:[A1,A2] and b:[B1] give two
 * combinations: {a:A1,b:B1} and {a:A2,b:B1}.
 */
package com.dc.angry.google_pay.mock;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.base.arch.action.Action2;
import com.dc.angry.base.arch.func.Func1;

import java.util.ArrayList;
import java.util.List;

/**
 * 测试用例组件
 */
public class Mocker {
    private List<List<JSONObject>> combinations = new ArrayList<>();

    /**
     * Stores the recursive step so that expandLevel can call itself through it. The constructor
     * sets it before the first call.
     */
    Action2<Func1<List<JSONObject>, JSONObject>, Integer> expander = null;

    public Mocker(JSONArray json) {
        List<JSONObject> pool = json.toJavaList(JSONObject.class);
        expander = (connect, index) -> this.expandLevel(pool, connect, index);
        // An empty array throws at pool.get(0). An entry with an empty value list yields no
        // combinations at all.
        expander.call(Mocker::wrapSingle, 0);
        System.out.println(combinations);
    }

    private void expandLevel(List<JSONObject> pool, Func1<List<JSONObject>, JSONObject> connector, Integer depth) {
        JSONObject current = pool.get(depth);
        List<JSONObject> value = current.getJSONArray("value").toJavaList(JSONObject.class);
        for (JSONObject v : value) {
            // At the last entry, each value completes one combination through the chained
            // connector. Earlier entries push a connector that prepends their own key and value.
            if (depth >= pool.size() - 1) {
                JSONObject item = new JSONObject();
                item.put(current.getString("key"), v);
                combinations.add(connector.call(item));
            } else {
                expander.call((JSONObject r) -> combineWith(current,v,connector,r),depth + 1);
            }
        }
    }

    private static List<JSONObject> combineWith(JSONObject current, JSONObject v, Func1<List<JSONObject>, JSONObject> c, JSONObject r) {
        JSONObject item = new JSONObject();
        item.put(current.getString("key"), v);
        List<JSONObject> ret = c.call(item);
        ret.add(r);
        return ret;
    }

    private static List<JSONObject> wrapSingle(JSONObject jsonObject) {
        List<JSONObject> ret = new ArrayList<>();
        ret.add(jsonObject);
        return ret;
    }

    public JSONObject getCombination(int index) {
        JSONObject ret = new JSONObject();
        List<JSONObject> c = combinations.get(index);
        for (JSONObject obj : c) {
            for (String key : obj.keySet()) {
                // The values must be JSON objects. If two entries share a key, the later one
                // overwrites the earlier one.
                ret.put(key, obj.getJSONObject(key));
            }
        }

        return ret;
    }
}
