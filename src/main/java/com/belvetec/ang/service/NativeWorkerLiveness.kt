/*
 * UNKNOWN means the thread lookup itself failed.
 */
package com.belvetec.ang.service

enum class NativeWorkerLiveness {
    ALIVE,
    EXITED,
    UNKNOWN,
}
