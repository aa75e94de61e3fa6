package com.belvetec.ang.handler

/** Outcome of refreshing the subscriptions after a selection pass found no working server. */
enum class FailedSelectionRefreshResult {
    /** The request ended meanwhile. */
    CANCELLED,
    /** Nothing was fetched: busy, refused by the attempt policy, or nothing to refresh. */
    DEFERRED,
    /** At least one subscription was refreshed. */
    UPDATED,
    /** A fetch was attempted and none succeeded. */
    FAILED
}
