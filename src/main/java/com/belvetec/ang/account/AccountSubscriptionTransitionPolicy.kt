/*
 * Decides whether a refresh replaced the server list: any success counts as a replacement,
 * whatever the number of failures.
 */
package com.belvetec.ang.account

import com.belvetec.ang.dto.SubscriptionUpdateResult

object AccountSubscriptionTransitionPolicy {
    /** A subscription that fetched and stored its servers has replaced the previous list. */
    fun wasSubscriptionReplaced(result: SubscriptionUpdateResult): Boolean = result.successCount > 0
}
