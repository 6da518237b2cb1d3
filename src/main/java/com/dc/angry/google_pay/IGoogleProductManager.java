package com.dc.angry.google_pay;

import com.dc.angry.api.service.external.IPayService.NativeProductInfo;

import java.util.List;

/**
 * The game's products that GooglePayTask pays for and recovers.
 */
public interface IGoogleProductManager {
    /**
     * Loads the products the first time; a reload other than 0 reads them again.
     */
    void loadProducts(int reload);

    /**
     * GoogleProductManager answers empty before the first load.
     */
    List<NativeProductInfo> getProductInfos();
}
