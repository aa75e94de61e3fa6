package com.belvetec.ang.account

/** Local account states that prevent starting the managed VPN tunnel. */
enum class AccountAccessBlockReason {
    /** Account status is `EXPIRED` or the expiry instant has been reached. */
    EXPIRED,

    /** Account status is neither `ACTIVE` nor `EXPIRED`. */
    INACTIVE,

    /** The account's traffic allowance is exhausted. */
    TRAFFIC_EXHAUSTED,
}
