package com.dc.angry.google_pay.exception

/**
 * A failed inventory query, with the store's response code and message.
 */
class GoogleQueryException(val code: Int, val info: String?) : Exception("query failed: $code $info")
