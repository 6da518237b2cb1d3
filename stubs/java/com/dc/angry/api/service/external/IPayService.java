package com.dc.angry.api.service.external;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host SDK's payment service types: the product, the role and the payment error.
 */
public interface IPayService {
    /**
     * A product of the game's configuration; fastjson builds it from JSON.
     */
    class NativeProductInfo {
        public String productId;
        public String configPayId;
    }

    class Role {
        public String roleId;
    }

    /**
     * A payment error: which PayExFactory constant made it, its code, info and cause.
     */
    class PayEx extends RuntimeException {
        public final PayExFactory factory;
        public final Integer code;
        public final String info;
        public final Map<String, Object> extra = new HashMap<>();

        PayEx(PayExFactory factory, Throwable cause, Integer code, String info) {
            super(factory + " code=" + code + " info=" + info, cause);
            this.factory = factory;
            this.code = code;
            this.info = info;
        }
    }

    enum PayExFactory {
        PAY_UNKNOWN, PAY_QUERY_UNCONSUMED_ERROR, PAY_UNCONSUMED_ITEM, PAY_PURCHASE_CANCELED, PAY_PURCHASE_ERROR;

        public PayEx create() {
            return create(null);
        }

        public PayEx create(Throwable cause) {
            return create(cause, null, null);
        }

        public PayEx create(Throwable cause, Integer code, String info) {
            return new PayEx(this, cause, code, info);
        }
    }
}
