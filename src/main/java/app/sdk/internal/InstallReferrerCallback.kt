/*
 * Receives the install referrer service's setup result and hands it to a waiting thread through a
 * shared lock, done flag, result reference and latch supplied by the caller. Whichever callback
 * arrives first under the lock marks the work done, stores and caches the referrer details on
 * success, and counts the latch down exactly once. Later callbacks see the flag and return without
 * effect.
 */
package app.sdk.internal

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.evlalia.sdk.EvlaLiaNative
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class InstallReferrerCallback(
    private val lock: Any,
    private val done: AtomicBoolean,
    private val result: AtomicReference<InstallReferrerInfo?>,
    private val nativeBridge: EvlaLiaNative,
    private val latch: CountDownLatch,
    private val client: InstallReferrerClient
) : InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        synchronized(lock) {
            // Only the first callback is handled and releases the latch
            if (done.get()) return
            done.set(true)
            when (responseCode) {
                InstallReferrerClient.InstallReferrerResponse.OK -> {
                    // Reading the details or converting timestamps can throw; a failure yields
                    // null, so nothing is stored or cached, but the latch is still released.
                    val info = runCatching {
                        val details = client.installReferrer
                        InstallReferrerInfo(
                            details.installReferrer,
                            nativeBridge.secondsToIso(details.referrerClickTimestampSeconds),
                            nativeBridge.secondsToIso(details.installBeginTimestampSeconds)
                        )
                    }.getOrNull()
                    if (info != null) {
                        result.set(info)
                        nativeBridge.cacheReferrer(info, true)
                    }
                }
                InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                    // Records a null referrer; other response codes cache nothing and leave the
                    // result unset.
                    nativeBridge.cacheReferrer(null, true)
                }
            }
            latch.countDown()
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
        synchronized(lock) {
            if (done.get()) return
            // A disconnect that arrives first also releases the waiter, leaving the result
            // untouched.
            done.set(true)
            latch.countDown()
        }
    }
}
