/*
 * Runs an install action until one call succeeds, then returns false for every later call.
 */
package com.alvidex.liquidglass.hook

internal class SystemUiInstallGate {
    private var installed = false
    private var installing = false

    @Synchronized
    fun installOnce(install: () -> Unit): Boolean {
        // The lock is reentrant, so only the installing flag stops a nested call made from inside
        // install().
        if (installed || installing) return false
        installing = true
        return try {
            install()
            // If install() throws, this line is skipped and the exception propagates, so a later
            // call can retry.
            installed = true
            true
        } finally {
            installing = false
        }
    }
}
