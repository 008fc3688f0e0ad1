/*
 * Shared singleton function that discards any argument and yields null.
 */
package app.commentary

object NullableVoidLambda : Function1<Any?, Nothing?> {
    override fun invoke(value: Any?): Nothing? = null
}
