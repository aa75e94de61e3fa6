/*
 * Adapts a Kotlin function into a lifecycle Observer that passes every changed value straight to
 * it.
 */
package com.belvetec.ang.ui

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

private class AccountActivitySamObserver<T>(
    private val function: (T) -> Unit
) : Observer<T>, FunctionAdapter {
    override fun onChanged(value: T) {
        function(value)
    }

    /**
     * Equal to any observer adapter wrapping an equal function, which keeps it consistent with
     * hashCode below.
     */
    override fun equals(other: Any?): Boolean = other is Observer<*> && other is FunctionAdapter && function == other.getFunctionDelegate()

    override fun getFunctionDelegate(): (T) -> Unit = function

    override fun hashCode(): Int = function.hashCode()
}
