/*
 * Pairs a subscription with the guid it is stored under.
 */
package com.belvetec.ang.dto.entities

data class SubscriptionCache(val guid: String, val subscription: SubscriptionItem)
