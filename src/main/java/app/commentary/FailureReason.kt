/*
 * Three kinds of failure: an unverified user, a toxic-comment warning, or anything else.
 */
package app.commentary

enum class FailureReason {
    UNVERIFIED_USER,
    OTHER,
    TOXIC_COMMENT_WARNING
}
