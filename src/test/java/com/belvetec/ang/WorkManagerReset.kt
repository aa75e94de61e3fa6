package com.belvetec.ang

import androidx.work.impl.WorkManagerImpl
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric keeps static fields from one test to the next, and every test starts AngApplication,
 * which initialises WorkManager itself; WorkManager refuses a second initialisation in one process.
 * Before each test's application is created, the instance of the previous test is dropped.
 */
class WorkManagerReset : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
    }
}
