/*
 * Pairs a per-instance timestamp with shared log tag and foreground-package values.
 */
package app.popup

class AdTiming {
    var timestamp: Long = 0

    companion object {
        val logTag = AdTiming::class.simpleName

        var foregroundPackage = ""
    }
}
