/*
 * Builds the main-thread dispatcher when this class loads. createHandler makes a Handler on the
 * main Looper, asynchronous where the platform allows it. dispatcher wraps that Handler in a
 * HandlerDispatcher, or is null if any step throws.
 */
@file:JvmName("MainDispatcherLoader")

package app.mainloop

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

@Volatile
private var choreographer: Choreographer? = null

fun createHandler(looper: Looper, async: Boolean): Handler {
    return if (async && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        // From API level P the static createAsync is found by reflection; earlier levels try the
        // hidden (Looper, Callback, boolean) constructor with async set to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val method = Handler::class.java.getDeclaredMethod(
                "createAsync", Looper::class.java
            )
            method.invoke(null, looper) as Handler
        } else {
            try {
                val ctor = Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType
                )
                ctor.newInstance(looper, null, true)
            } catch (ignored: NoSuchMethodException) {
                // Hidden constructor absent; fall back to a plain Handler
                Handler(looper)
            }
        }
    } else {
        Handler(looper)
    }
}

@JvmField
val dispatcher: MainDispatcherBase? = runCatching {
    HandlerDispatcher(createHandler(Looper.getMainLooper(), async = true))
}.getOrNull()
