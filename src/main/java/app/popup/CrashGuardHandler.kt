/*
 * Wraps a default uncaught-exception handler. It marks the first crash in a volatile flag and
 * always forwards each exception to the wrapped handler.
 */
package app.popup

class CrashGuardHandler(
    val defaultHandler: Thread.UncaughtExceptionHandler
) : Thread.UncaughtExceptionHandler {
    @Volatile
    var crashHandled = false

    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            if (!crashHandled) {
                crashHandled = true
            }
        } finally {
            defaultHandler.uncaughtException(t, e)
        }
    }
}
