/*
 * TranslateDaoImpl implements this with a database lookup.
 */
package translate

abstract class DataDao {
    /**
     * The translation of code for lang, or "" if there is none.
     */
    abstract fun text(code: String, lang: String): String
}
