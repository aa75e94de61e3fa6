package com.belvetec.ang

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import com.belvetec.ang.databinding.ActivityAccountBinding
import com.belvetec.ang.databinding.ActivityCheckUpdateBinding
import com.belvetec.ang.databinding.ActivityRoutingEditBinding
import com.belvetec.ang.databinding.ActivityRoutingSettingBinding
import com.belvetec.ang.databinding.DialogLocationPickerBinding
import com.belvetec.ang.databinding.ItemLocationPickerBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    /** The resource package loads, and every layout holds the views its binding requires. */
    @Test
    fun resourcesLoadAndEveryLayoutBindsItsViews() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        assertEquals("FluffyTunnel", context.getString(R.string.app_name))
        val inflater = LayoutInflater.from(context)
        ActivityAccountBinding.inflate(inflater)
        ActivityCheckUpdateBinding.inflate(inflater)
        ActivityRoutingEditBinding.inflate(inflater)
        ActivityRoutingSettingBinding.inflate(inflater)
        DialogLocationPickerBinding.inflate(inflater)
        ItemLocationPickerBinding.inflate(inflater)
    }
}
