/*
 * Zero-argument callback whose invocation does nothing.
 */
package com.britelio.newapp

internal object LiveNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
