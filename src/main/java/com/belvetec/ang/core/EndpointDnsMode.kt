/*
 * Two endpoint DNS modes; the pruner maps each to a label for error messages.
 */
package com.belvetec.ang.core

enum class EndpointDnsMode {
    SECURE_BOOTSTRAP,
    SYSTEM
}
