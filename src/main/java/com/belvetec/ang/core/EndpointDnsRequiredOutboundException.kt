/*
 * This IllegalStateException subtype lets callers catch this specific condition separately from
 * other state errors.
 */
package com.belvetec.ang.core

class EndpointDnsRequiredOutboundException(message: String) : IllegalStateException(message)
