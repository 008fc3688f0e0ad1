/*
 * Function object that ignores its argument and always returns null.
 */
package app.commentary

object NullResultLambda : Function1<Any?, Nothing?> {
    override fun invoke(value: Any?): Nothing? = null
}
