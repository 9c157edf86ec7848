/*
 * Open Application subclass that adds no behaviour of its own.
 */
package base

import android.app.Application

open class BaseApplication : Application()
