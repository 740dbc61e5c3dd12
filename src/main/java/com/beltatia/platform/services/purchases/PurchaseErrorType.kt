/*
 * Lists the kinds of purchase error, each with a fixed integer errorCode from 1 to 9.
 */
package com.beltatia.platform.services.purchases

enum class PurchaseErrorType(val errorCode: Int) {
    USER_CANCELED(1),
    PURCHASE_PENDING(2),
    RECEIPT_FAILED_TO_VALIDATE(3),
    RECEIPT_INVALID(4),
    FAILED(5),
    SKU_INVALID(6),
    PRODUCT_NOT_LOADED(7),
    SIGNATURE_INVALID(8),
    VERIFICATION_FAILED(9)
}
