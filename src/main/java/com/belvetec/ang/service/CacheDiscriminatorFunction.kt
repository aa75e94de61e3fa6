/*
 * Predicate that returns true only for GUIDs contained in the given identity set.
 */
package com.belvetec.ang.service

private class CacheDiscriminatorFunction(
    private val identities: Set<String>
) : (String) -> Boolean {
    override fun invoke(guid: String): Boolean = guid in identities
}
