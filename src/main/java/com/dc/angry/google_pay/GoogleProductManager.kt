package com.dc.angry.google_pay

import com.alibaba.fastjson.JSONArray
import com.dc.angry.api.service.external.IPayService.NativeProductInfo

/**
 * The products of the start's config, read into NativeProductInfo on first load.
 */
class GoogleProductManager(private val products: JSONArray) : IGoogleProductManager {
    /**
     * Volatile, so a list loaded on one thread is seen by getProductInfos on another.
     */
    @Volatile
    private var infos: List<NativeProductInfo>? = null

    override fun loadProducts(reload: Int) {
        if (infos == null || reload != 0) {
            infos = products.toJavaList(NativeProductInfo::class.java)
        }
    }

    /**
     * This answers an empty list until loadProducts has run.
     */
    override fun getProductInfos(): List<NativeProductInfo> = infos.orEmpty()
}
