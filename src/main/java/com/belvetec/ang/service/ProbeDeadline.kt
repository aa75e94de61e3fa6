package com.belvetec.ang.service

import java.util.concurrent.TimeUnit

/**
 * Monotonic deadline measured on a nanosecond clock.
 *
 * [remainingMillis] reports at least 1 ms until the deadline has passed.
 */
class ProbeDeadline private constructor(
    private val expiresAtNanos: Long,
    private val clock: () -> Long
) {
    fun remainingMillis(): Long {
        val remainingNanos = expiresAtNanos - clock()
        if (remainingNanos <= 0L) return 0L
        // A sub-millisecond remainder such as 400000 ns would truncate to 0 and read as expired,
        // so it reports 1.
        return TimeUnit.NANOSECONDS.toMillis(remainingNanos).coerceAtLeast(1L)
    }

    /** Creates a deadline no later than this parent and no longer than maximumMillis. */
    fun child(maximumMillis: Long): ProbeDeadline {
        // An expired parent or a negative maximum yields a 0 ms child that is already expired.
        val childMillis = minOf(remainingMillis(), maximumMillis).coerceAtLeast(0L)
        return after(childMillis, clock)
    }

    companion object {
        fun after(timeoutMillis: Long, clock: () -> Long = System::nanoTime): ProbeDeadline {
            return ProbeDeadline(
                expiresAtNanos = clock() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis),
                clock = clock
            )
        }
    }
}
