/*
 * A single callback that hands an implementer a changed RefTable value.
 */
package reftable

import app.sync2.RefTable

interface RefTableListener {
    fun onRefTableChanged(value: RefTable)
}
