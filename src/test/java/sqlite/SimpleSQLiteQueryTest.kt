/*
 * Binds an argument of each type that SimpleSQLiteQuery handles onto a statement that records
 * every bind as an index and value pair, then checks which bind method each type reaches.
 */
package sqlite

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** `SimpleSQLiteQuery` (job 40) against a statement that records its bind calls. */
@RunWith(RobolectricTestRunner::class)
class SimpleSQLiteQueryTest {
    private class Recording : SupportSQLiteStatement {
        /**
         * The blob is kept by reference, and Pair equality compares arrays by identity, so the
         * assertion needs the same array object.
         */
        val binds = mutableListOf<Pair<Int, Any?>>()
        override fun bindString(index: Int, value: String) { binds += index to value }
        override fun bindDouble(index: Int, value: Double) { binds += index to value }
        override fun bindLong(index: Int, value: Long) { binds += index to value }
        override fun bindBlob(index: Int, value: ByteArray) { binds += index to value }
        override fun bindNull(index: Int) { binds += index to null }
        override fun close() {}
    }

    @Test
    fun bindToBindsEachArgumentByType() {
        val blob = byteArrayOf(1, 2)
        val args = arrayOf<Any?>(null, blob, 1.5f, 2.5, 3L, 4, 5.toShort(), 6.toByte(), "s", true, false)
        val query = SimpleSQLiteQuery("SELECT * FROM t WHERE a = ?", args)
        assertEquals("SELECT * FROM t WHERE a = ?", query.sql)
        val statement = Recording()
        query.bindTo(statement)
        // 1.5f widens to the double 1.5; Int, Short and Byte become longs; true and false become 1
        // and 0; null goes to bindNull; indexes start at 1.
        assertEquals(listOf(1 to null, 2 to blob, 3 to 1.5, 4 to 2.5, 5 to 3L, 6 to 4L, 7 to 5L, 8 to 6L,
            9 to "s", 10 to 1L, 11 to 0L), statement.binds)
    }

    @Test
    fun noArgumentsBindNothingAndAnotherTypeThrows() {
        val statement = Recording()
        SimpleSQLiteQuery("SELECT 1").bindTo(statement)
        SimpleSQLiteQuery.bind(statement, null)
        assertEquals(emptyList<Any>(), statement.binds)
        // A Char isn't a handled type, so bind throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { SimpleSQLiteQuery.bind(statement, arrayOf("a", 'c')) }
    }
}
