/*
 * Picks random port pairs until both ports of a pair can be bound on loopback, so the core can
 * take both without clashing with ports the system hands out.
 */
package com.belvetec.ang.testing

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.random.Random

/**
 * A SOCKS port for the core whose neighbour (the HTTP inbound) is free too, below the ephemeral
 * range: a port from ServerSocket(0) can have its neighbour taken by any outgoing connection.
 */
fun freeSocksPort(): Int = generateSequence { Random.nextInt(10_000, 32_000) }
    .first { port -> free(port) && free(port + 1) }

/**
 * Binding and closing at once counts as free; any failure, e.g. 20000 already bound, counts as
 * taken. nextInt's upper bound is exclusive, so the highest pair tried is 31999 and 32000.
 */
private fun free(port: Int): Boolean =
    runCatching { ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close() }.isSuccess
