/*
 * Walks the same {key, value:[...]} entries lazily, one combination per call, like an odometer.
 * Each entry becomes a MockNode that is the child of the previous one, and only the last node is
 * advanced; wrapping resets it and carries into its parent. For example, a:[1,2] and b:[x,y] give
 * {a:1,b:x}, {a:1,b:y}, {a:2,b:x}, {a:2,b:y}, and then null.
 */
package com.dc.angry.google_pay.mock;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Mocker2 {
    private List<MockNode<JSONObject>> nodes = new ArrayList<>();
    /**
     * Separates the first call, which must not advance, from later calls.
     */
    private boolean started;

    public Mocker2(JSONArray json) {
        MockNode<JSONObject> current = null;
        List<JSONObject> pool = json.toJavaList(JSONObject.class);
        for (JSONObject item : pool) {
            if (current == null) {
                current = new MockNode<>();
            } else {
                current = current.child();
            }
            String key = item.getString("key");
            // Values can be any JSON type. An empty value list makes the first buildCurrent throw
            // when get() is called.
            for (Object v : item.getJSONArray("value").toArray()) {
                JSONObject node = new JSONObject();
                node.put("key", key);
                node.put("value", v);
                //noinspection DataFlowIssue
                current.items.add(node);
            }

            //noinspection DataFlowIssue
            nodes.add(current);
        }
    }

    public JSONObject buildCurrent() {
        // The first call reads the first combination as it stands; each later call advances the
        // last node first. Returns null once every node has wrapped; an empty array throws here.
        MockNode<JSONObject> last = nodes.get(nodes.size() - 1);
        boolean more = started ? last.advance() : (started = true);
        if (more) {
            JSONObject ret = new JSONObject();
            for (MockNode<JSONObject> node : nodes) {
                JSONObject jn = node.get();
                ret.put(jn.getString("key"), jn.get("value"));
            }
            return ret;
        }

        return null;
    }

    class MockNode<T> {
        MockNode<T> parent;
        List<T> items = new ArrayList<>();
        int index;

        /**
         * Returns false only when the root node runs past its end. The root does not reset its
         * index.
         */
        boolean advance() {
            index++;
            if (index >= items.size()) {
                if (parent != null) {
                    index = 0;
                    return parent.advance();
                }
                return false;
            }
            return true;
        }

        MockNode<T> child() {
            MockNode<T> child = new MockNode<>();
            child.parent = this;
            return child;
        }

        T get() {
            return items.get(index);
        }
    }
}
