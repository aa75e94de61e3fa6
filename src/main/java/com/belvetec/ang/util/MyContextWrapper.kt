package com.belvetec.ang.util

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

object MyContextWrapper {
    /** A context whose resources use [newLocale]. */
    fun wrap(context: Context, newLocale: Locale): Context {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocales(LocaleList(newLocale))
        return context.createConfigurationContext(configuration)
    }
}
