/*
 * Sealed base for main-thread dispatchers that also support Delay.
 */
package app.mainloop

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay

@OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
sealed class MainDispatcherBase : CoroutineDispatcher(), Delay
