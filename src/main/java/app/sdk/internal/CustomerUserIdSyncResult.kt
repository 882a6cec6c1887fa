/*
 * Enumerates the outcomes one customer user id sync attempt can report.
 */
package app.sdk.internal

/**
 * Outcome of one customer user id sync; INSTALL_NOT_FOUND means the install must register again.
 */
internal enum class CustomerUserIdSyncResult {
    SENT,
    RETRYABLE_FAILURE,
    INSTALL_NOT_FOUND,
    PERMANENT_FAILURE,
    DISABLED
}
