package com.belvetec.ang.service

/** Adapts [RealPingWorkerService.isLastResort] to the cost-class ordering predicate. */
internal class LastResortCostTier(
    private val service: RealPingWorkerService
) : (String) -> Boolean {
    /**
     * Evaluated on every call, so the answer always comes from the service.
     */
    override fun invoke(guid: String): Boolean = service.isLastResort(guid)
}
