package app.mainloop

import app.coroutines.CoroutineDispatcher
import app.coroutines.Delay

/**
 * Sealed, so all subclasses must sit in this package and module.
 */
sealed class MainDispatcherBase : CoroutineDispatcher(), Delay
