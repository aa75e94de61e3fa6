/*
 * Checks EndpointDnsPolicyRegistry. register binds an outbound tag to either system or secure
 * endpoint DNS. buildPlan turns tagged endpoint hosts into a plan that can be queried by tag or by
 * host. Hosts are compared after trimming, lower-casing and dropping a trailing dot. A host
 * reached under two modes makes buildPlan throw a conflict that names both tags.
 */
package com.belvetec.ang.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class EndpointDnsPolicyRegistryTest {
    /** Profiles marked for system DNS resolve their endpoint hosts that way; the rest use secure DNS. */
    @Test
    fun planGivesEachTagAndHostItsMode() {
        val registry = EndpointDnsPolicyRegistry()
        registry.register("proxy-a", useSystemDnsForEndpoint = true)
        // Registering the same tag again with the same mode is accepted; a different mode throws
        // IllegalStateException.
        registry.register("proxy-a", useSystemDnsForEndpoint = true)
        registry.register("proxy-b", useSystemDnsForEndpoint = false)
        assertThrows(IllegalStateException::class.java) { registry.register("proxy-a", useSystemDnsForEndpoint = false) }
        // A blank tag is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { registry.register(" ", useSystemDnsForEndpoint = true) }

        val plan = registry.buildPlan(
            listOf(
                TaggedEndpoint("proxy-a", " Server.Example. "),
                TaggedEndpoint("proxy-b", "other.example"),
                TaggedEndpoint("unregistered", "third.example"),
            )
        )
        assertEquals(EndpointDnsMode.SYSTEM, plan.modeForTag("proxy-a"))
        // Host lookup is normalized too: " Server.Example. " is stored as server.example and
        // matches SERVER.example.
        assertEquals(EndpointDnsMode.SYSTEM, plan.modeForHost("SERVER.example"))
        assertEquals(EndpointDnsMode.SECURE_BOOTSTRAP, plan.modeForHost("other.example"))
        // Unregistered tags and unknown hosts both default to SECURE_BOOTSTRAP.
        assertEquals(EndpointDnsMode.SECURE_BOOTSTRAP, plan.modeForTag("unregistered"))
        assertEquals(EndpointDnsMode.SECURE_BOOTSTRAP, plan.modeForHost("unknown.example"))
    }

    /** One host cannot be reached under two DNS modes; the error names the first tag and the second. */
    @Test
    fun conflictingModesForOneHostAreRefused() {
        val registry = EndpointDnsPolicyRegistry()
        registry.register("system", useSystemDnsForEndpoint = true)
        registry.register("secure", useSystemDnsForEndpoint = false)
        val conflict = assertThrows(EndpointDnsPolicyConflictException::class.java) {
            registry.buildPlan(
                listOf(
                    TaggedEndpoint("system", "example.com."),
                    TaggedEndpoint("system", "EXAMPLE.com"),
                    TaggedEndpoint("secure", "Example.COM"),
                )
            )
        }
        // The reported host is normalized. firstOutboundTag is the tag that claimed the host
        // first; the repeated system entries agree and raise no conflict.
        assertEquals("example.com", conflict.host)
        assertEquals("system", conflict.firstOutboundTag)
        assertEquals("secure", conflict.secondOutboundTag)
        // A host that is empty after trimming and dropping the dot throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { registry.buildPlan(listOf(TaggedEndpoint("system", " . "))) }
    }
}
