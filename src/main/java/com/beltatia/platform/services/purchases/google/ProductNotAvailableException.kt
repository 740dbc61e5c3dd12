/*
 * An internal exception type with no message or cause of its own.
 */
package com.beltatia.platform.services.purchases.google

internal class ProductNotAvailableException : Exception()
