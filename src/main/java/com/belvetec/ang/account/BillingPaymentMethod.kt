/*
 * Pairs a payment method code with its display label.
 */
package com.belvetec.ang.account

data class BillingPaymentMethod(val code: String, val label: String)
