package com.belvetec.ang.service

import com.belvetec.ang.dto.TestServiceMessage

/**
 * An automatic selection may resume only for an auto-connect message of the same non-blank
 * request and scope, while automatic selection is enabled and no explicit stop is pending.
 */
internal object AutomaticSelectionResumePolicy {
    /**
     * A null desired id never matches. The blank check rejects messages that carry no request id,
     * even when both ids are blank.
     */
    fun canResume(
        message: TestServiceMessage,
        desiredRequestId: String?,
        automaticSelectionEnabled: Boolean,
        countryScope: String,
        explicitStopPending: Boolean,
    ): Boolean = message.key == 7 &&
        message.autoConnect &&
        message.automaticRequestId.isNotBlank() &&
        message.automaticRequestId == desiredRequestId &&
        automaticSelectionEnabled &&
        message.automaticScopeId == countryScope &&
        !explicitStopPending
}
