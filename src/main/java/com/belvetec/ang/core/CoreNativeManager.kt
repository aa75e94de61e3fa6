/*
 * Wraps the libv2ray entry points: a once-per-process setup of the engine's environment and a
 * factory for core controllers.
 */
package com.belvetec.ang.core

import android.content.Context
import java.io.File
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

/** The proxy engine's entry points (libv2ray). */
object CoreNativeManager {
    @Volatile
    private var initialized = false

    /** Points the engine at its data directory (geo files) once per process. */
    fun initCoreEnv(context: Context) {
        // Double-checked locking: the volatile flag skips the lock once it is set, and the second
        // check inside stops two threads from both initialising.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            // Uses the application context, so the path does not depend on the caller; mkdirs
            // leaves an existing directory as it is.
            val assets = File(context.applicationContext.filesDir, "assets").apply { mkdirs() }
            Libv2ray.initCoreEnv(assets.absolutePath, "")
            // Set only after initCoreEnv returns, so an init that throws is tried again on the
            // next call.
            initialized = true
        }
    }

    fun newCoreController(handler: CoreCallbackHandler): CoreController = Libv2ray.newCoreController(handler)
}
