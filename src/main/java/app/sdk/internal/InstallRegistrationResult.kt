/*
 * Enumerates the outcomes one install registration attempt can report.
 */
package app.sdk.internal

/**
 * Outcome of one install registration attempt; only RETRYABLE_FAILURE schedules a retry.
 */
internal enum class InstallRegistrationResult {
    REGISTERED,
    RETRYABLE_FAILURE,
    PERMANENT_FAILURE,
    DISABLED
}
