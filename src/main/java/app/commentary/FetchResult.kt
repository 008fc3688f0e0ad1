package app.commentary

/**
 * States of a fetch: idle, loading, or failed with a reason.
 */
sealed class FetchResult {
    object Idle : FetchResult()
    object Loading : FetchResult()
    class Failure(val failureReason: FailureReason) : FetchResult()
}
