/*
 * Comparator that puts pairs whose snapshot key equals the preferred key first; all other pairs
 * compare equal, so a stable sort keeps their order.
 */
package com.belvetec.ang.service

private class PreferredKeyComparator<T>(
    private val preferredKey: AutoSelectionNetworkKey
) : Comparator<Pair<CoreTestService.PhysicalNetworkSnapshot, T>> {
    override fun compare(
        o1: Pair<CoreTestService.PhysicalNetworkSnapshot, T>,
        o2: Pair<CoreTestService.PhysicalNetworkSnapshot, T>
    ): Int = compareValues(
        if (o1.first.key == preferredKey) 0 else 1,
        if (o2.first.key == preferredKey) 0 else 1
    )
}
