/*
 * Plays the system's part for started services: settle repeatedly turns the main looper, tears
 * down stopped instances and feeds queued start intents to deliver, which keeps one controller per
 * class in live; running reads that shared map and destroyAll empties it.
 */
package com.belvetec.ang.testing

import android.app.Service
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/**
 * Android's part in started services for tests: each start command the app asked for goes to the
 * one live instance of its service (created on the first command), and an instance that stopped
 * itself or was stopped is destroyed. Only the service classes given to [settle] are run; other
 * starts are dropped.
 */
object StartedServices {
    /**
     * One controller per service class, in creation order; a class present here has a created
     * instance not yet destroyed.
     */
    private val live = LinkedHashMap<Class<*>, ServiceController<out Service>>()
    /**
     * A single counter for all services, so each delivered command gets a start id no earlier
     * command had.
     */
    private var startId = 0

    /** Runs the main looper, destroys stopped instances and delivers pending starts until all is quiet. */
    fun settle(vararg types: Class<out Service>) {
        val app = RuntimeEnvironment.getApplication()
        // Repeats until a whole round changes nothing, since a delivered start or a destroy can
        // post work that queues further starts or stops.
        do {
            ShadowLooper.idleMainLooper()
            var changed = live.entries.removeIf { (_, controller) ->
                shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
            }
            while (true) {
                val stopped = shadowOf(app).nextStoppedService ?: break
                // A stop for a class with no live instance is taken off the queue and ignored.
                val type = live.keys.firstOrNull { it.name == stopped.component?.className } ?: continue
                live.remove(type)!!.destroy()
                changed = true
            }
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                val type = types.firstOrNull { it.name == intent.component?.className } ?: continue
                deliver(type, intent)
                changed = true
            }
        } while (changed)
    }

    /** Hands [intent] to the live instance of [type] (created first when there is none), without settling; null restarts it as sticky. */
    fun deliver(type: Class<out Service>, intent: Intent?): Service {
        // A new instance is built with the first intent and created once; later commands reuse the
        // same controller.
        val controller = live.getOrPut(type) { Robolectric.buildService(type, intent).create() }
        // A null intent is the system's restart of a sticky service (the controller would make one up).
        if (intent == null) controller.get().onStartCommand(null, 0, ++startId) else controller.withIntent(intent).startCommand(0, ++startId)
        return controller.get()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Service> running(type: Class<T>): T? = live[type]?.get() as T?

    /** Destroys every live instance, as the end of the process would; call it after each test. */
    fun destroyAll() {
        // Destroys and then clears, so the next test starts with no live instances; the looper run
        // lets posted teardown work finish.
        live.values.forEach { it.destroy() }
        live.clear()
        ShadowLooper.idleMainLooper()
    }
}
