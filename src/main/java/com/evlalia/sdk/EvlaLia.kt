/*
 * Collects app events, registers the install and keeps attribution results for an attribution API,
 * with all state persisted in one private SharedPreferences file. sendEvent builds a payload and
 * writes it to a persisted JSON queue on queueExecutor, and only if stateGeneration is unchanged;
 * then the single-flight trySync on executor registers the install if needed, syncs a pending
 * customer user id and posts the queue in size-bounded batches. Failures schedule at most one
 * jittered exponential retry at a time. A 401 or 403 from the install, batch, customer-user-id or
 * attribution endpoints disables the SDK and drops the queue. configure must run first, because
 * until then events only sit in a small in-memory buffer.
 */
package com.evlalia.sdk

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.ProcessLifecycleOwner
import app.sdk.internal.CustomerUserIdSyncResult
import app.sdk.internal.InstallRegistrationResult
import app.sdk.internal.MainDispatcher
import app.sdk.internal.PendingEvent
import app.sdk.internal.SdkLifecycleObserver
import app.sdk.internal.UrlConnectionHttpClient
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * EvlaLia attribution SDK entry point; obtain the instance with [shared].
 */
public class EvlaLia internal constructor(
    private val context: Context,
    private val httpClient: EvlaLiaHttpClient = UrlConnectionHttpClient(),
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor(),
    private val retryExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(),
    private val queueExecutor: ExecutorService = Executors.newSingleThreadExecutor(),
    private val mainDispatcher: EvlaLiaMainDispatcher = MainDispatcher()
) {
    /**
     * All persisted SDK state lives in this one private preferences file, so clearData and
     * resetApiScopedState can wipe it key by key.
     */
    private val preferences = context.getSharedPreferences("com.evlalia", Context.MODE_PRIVATE)
    /**
     * Supplies device info, install referrer state, the app version and the cached referrer, which
     * is cleared alongside the preferences.
     */
    private val nativeBridge = EvlaLiaNative(context)

    // ─── Keys ─────────────────────────────────────────
    private val evlaLiaIdKey = "@evlalia:id"
    /**
     * Holds the string "true" once the API has accepted the install; flush, attribution refresh
     * and customer user id sync all wait for it, and a 404 install_not_found removes it.
     */
    private val installRegisteredKey = "@evlalia:install_registered"
    private val attributionKey = "@evlalia:attribution"
    private val attributionParamsKey = "@evlalia:attribution_params"
    private val disabledKey = "@evlalia:disabled"
    private val customerUserIdKey = "@evlalia:customer_user_id"
    /**
     * The queue is one JSON array string that is rewritten whole on every change, always under
     * queueLock.
     */
    private val eventQueueKey = "@evlalia:event_queue"
    private val apiKeyKey = "@evlalia:api_key"
    /**
     * Written once on the first registration attempt, so every retry of the install request
     * reports the same install time.
     */
    private val installTimestampKey = "@evlalia:install_timestamp"
    /**
     * Epoch milliseconds of the last tracked session start, compared against SESSION_GAP_MS.
     */
    private val lastSessionStartKey = "@evlalia:last_session_start"
    /**
     * Counts how many registration attempts were deferred while the install referrer was
     * unresolved; removed on successful registration.
     */
    private val installReferrerDeferralsKey = "@evlalia:install_referrer_deferrals"
    /**
     * Applied on enqueue, by dropping the oldest entry, and again in saveEventQueue, which keeps
     * only the newest entries.
     */
    private val maxQueuedEvents = 100
    /**
     * Serializes every read-modify-write of the persisted queue with the stateGeneration bumps, so
     * an enqueue cannot interleave with a wipe.
     */
    private val queueLock = Any()
    /**
     * Guards retryCount and retryFuture, which are touched from executor, retryExecutor and
     * callers of configure or clearData.
     */
    private val retryLock = Any()

    // ─── State ────────────────────────────────────────
    @Volatile private var config: EvlaLiaConfig? = null
    /**
     * Also filled by sendEvent or registerInstall when it is null, and replaced by any non-blank
     * id the API returns.
     */
    @Volatile public var evlaLiaId: String? = null
        private set
    @Volatile public var attribution: AttributionResult? = null
        private set
    /**
     * Params as stored from the API, or built locally; empty means getAttributionParams computes
     * them on demand.
     */
    @Volatile private var attributionParams: Map<String, String> = emptyMap()
    @Volatile public var isInitialized: Boolean = false
        private set
    /**
     * In-memory copy of the persisted disabled flag; every network path checks this copy, while
     * isSdkDisabled also consults storage.
     */
    @Volatile private var disabled = false
    /**
     * Bumped under queueLock by clearData, resetApiScopedState and disableSdk. Enqueue tasks
     * capture it up front and drop their write when it has moved on.
     */
    @Volatile private var stateGeneration = 0L
    /**
     * Makes trySync single-flight: a call that arrives while a flush runs returns at once, and
     * scheduleFlushIfNeeded picks up anything queued meanwhile.
     */
    private val syncInProgress = AtomicBoolean(false)
    private val attributionRefreshInProgress = AtomicBoolean(false)
    /**
     * Kept in memory only, so the first automatic refresh after process start is never throttled.
     */
    @Volatile private var lastAttributionRefreshMillis = 0L
    /**
     * Number of consecutive retries, capped at 6 by scheduleRetry and reset to 0 after a fully
     * drained queue or a successful install registration.
     */
    private var retryCount = 0
    /**
     * Non-null while a retry is pending; scheduleRetry refuses to stack a second one.
     */
    private var retryFuture: ScheduledFuture<*>? = null
    private var lifecycleObserver: SdkLifecycleObserver? = null
    /**
     * Events sent before configure, capped at 16 with the oldest evicted; replayed by
     * drainPendingEvents.
     */
    private val pendingEvents = ArrayDeque<PendingEvent>()

    /**
     * Configure the SDK.
     * Session tracking, install registration and attribution refresh run in the background.
     */
    @Synchronized
    public fun configure(config: EvlaLiaConfig) {
        // Read before anything is reset, so a changed API key can be detected against the key
        // stored by the previous configure.
        val previousApiKey = preferences.getString(apiKeyKey, null)
        // A disabled flag persisted with no stored API key cannot be tied to a key, so it is
        // dropped below.
        val wasDisabled = preferences.getString(disabledKey, null) == "true"

        // Detaches the old lifecycle observer and pending retry so a reconfigure does not leave
        // two observers registered.
        destroy()
        this.config = null
        evlaLiaId = null
        attribution = null
        attributionParams = emptyMap()
        isInitialized = false
        disabled = false
        retryCount = 0
        cancelRetry()

        // With a different API key, everything scoped to the old key is cleared, including the
        // disabled flag and the queue. The EvlaLia ID and the pending customer user id are kept.
        if (previousApiKey != null && previousApiKey != config.apiKey) {
            // Bumps stateGeneration, so queue writes still in flight under the old key are
            // discarded rather than sent with the new key.
            resetApiScopedState()
        } else if (previousApiKey == null && wasDisabled) {
            // apply updates the in-memory SharedPreferences map at once, so the disabled check
            // further down already sees the flag gone.
            persistAsync(preferences.edit().remove(disabledKey), "disabled reset")
        }

        // Stored on every configure, so the next configure can compare keys.
        persistAsync(preferences.edit().putString(apiKeyKey, config.apiKey), "api key")

        // Set before drainPendingEvents, otherwise the replayed events would see a null config and
        // be buffered again.
        this.config = config

        // Blank ids are ignored; a non-blank one is stored as pending and sent once the install is
        // registered.
        val trimmedCustomerUserId = config.customerUserId?.trim()?.takeIf { it.isNotEmpty() }
        if (trimmedCustomerUserId != null) {
            persistAsync(
                preferences.edit().putString(customerUserIdKey, trimmedCustomerUserId),
                "customer user id"
            )
        }

        // The flag survives here only when the same key was rejected before; a new key or a
        // keyless state has already cleared it above.
        if (preferences.getString(disabledKey, null) == "true") {
            disabled = true
            log(LOG_WARN, "SDK remains disabled after configure because the API key was previously rejected.")
            return
        }

        // Generate or restore EvlaLia ID
        val id = preferences.getString(evlaLiaIdKey, null) ?: UUID.randomUUID().toString().also {
            // A new id is created only when none is stored, so the id stays stable across launches
            // and reconfigures with the same key.
            persistAsync(preferences.edit().putString(evlaLiaIdKey, it), "evlalia id")
        }
        evlaLiaId = id
        // Restores cached attribution so the getters answer before any network call; unparseable
        // JSON yields null.
        attribution = preferences.getString(attributionKey, null)?.let(::parseAttribution)
        attributionParams = preferences.getString(attributionParamsKey, null)?.let(::parseAttributionParams)
            ?: emptyMap()
        // Set only on the path that reaches the end of configure; a disabled SDK stays
        // uninitialized.
        isInitialized = true

        // The observer receives this instance and is kept so destroy can remove it.
        val observer = SdkLifecycleObserver(this).also {
            lifecycleObserver = it
        }
        registerLifecycleObserver(observer)
        // Runs on the calling thread after config is set, so each buffered event goes straight
        // into the persisted queue.
        drainPendingEvents()

        // Track the session, sync and refresh attribution in the background
        executor.execute {
            // Order matters: the session start is enqueued first so the following sync can carry
            // it, and attribution refresh only works once sync has registered the install.
            trackSessionStart()
            trySync()
            maybeRefreshAttribution()
        }
    }

    /**
     * Send an event.
     * [name] is an optional label and [params] contains optional key-value pairs.
     * Events sent before [configure] are buffered.
     */
    public fun sendEvent(
        eventType: EvlaLiaEventType,
        name: String? = null,
        params: Map<String, Any>? = null
    ) {
        // Read once into a local because configure or clearData may replace the volatile field
        // concurrently.
        val config = this.config
        if (config == null) {
            // Before configure there is no preference scope yet, so events stay in memory only and
            // are lost if the process dies.
            synchronized(pendingEvents) {
                // Keeps only the newest 16; the 17th buffered event evicts the first.
                if (pendingEvents.size >= 16) {
                    pendingEvents.removeFirst()
                }
                pendingEvents.addLast(PendingEvent(eventType, name, params?.toMap()))
            }
            return
        }

        // Events sent while disabled are dropped silently, not buffered.
        if (disabled) return

        // Covers a configured SDK whose id is still null, so every payload carries an id.
        val currentEvlaLiaId = evlaLiaId ?: UUID.randomUUID().toString().also {
            evlaLiaId = it
            persistAsync(preferences.edit().putString(evlaLiaIdKey, it), "evlalia id")
        }
        val eventId = UUID.randomUUID().toString()
        val normalizedType = eventType.wireValue
        val timestamp = System.currentTimeMillis()

        // A non-null consent value derived from the event params overrides the config-wide
        // googleAdsConsent for this event only.
        val googleAdsConsent = EvlaLiaPayloads.googleAdsConsentValue(params) ?: config.googleAdsConsent
        val payload = buildEventPayload(
            currentEvlaLiaId,
            eventId,
            normalizedType,
            name,
            params,
            timestamp,
            googleAdsConsent
        )
        // Captured on the caller thread so a clearData, key change or disable that happens before
        // the queued write is detected inside the task.
        val expectedGeneration = stateGeneration
        queueExecutor.execute {
            // The generation check and the queue write share queueLock with the generation bumps,
            // so a wipe lands entirely before or entirely after this write.
            val enqueued = synchronized(queueLock) {
                if (expectedGeneration != stateGeneration) {
                    false
                } else {
                    // Non-object entries in the stored array are skipped, so a corrupted item
                    // cannot block the queue.
                    val current = loadEventQueue()
                    val queued = buildList {
                        for (index in 0 until current.length()) {
                            current.optJSONObject(index)?.let(::add)
                        }
                    }.toMutableList()
                    // With 100 events queued, the oldest is removed before adding, so the queue
                    // stays at 100.
                    if (queued.size >= maxQueuedEvents) {
                        queued.removeAt(0)
                        log(
                            LOG_WARN,
                            "Dropped oldest queued event because the local queue is full."
                        )
                    }
                    // saveEventQueue returns the commit result, so a failed write reports enqueued
                    // as false.
                    queued.add(payload)
                    saveEventQueue(JSONArray().apply { queued.forEach(::put) })
                }
            }
            // The generation is checked again on executor, because a wipe may happen between the
            // enqueue and the sync.
            if (enqueued) {
                executor.execute {
                    if (expectedGeneration != stateGeneration) return@execute
                    trySync()
                }
            } else if (expectedGeneration == stateGeneration) {
                log(
                    LOG_WARN,
                    "Dropped event because the local queue was not persisted for the current SDK state."
                )
            } else {
                log(LOG_DEBUG, "Dropping stale enqueue from a prior SDK state.")
            }
        }
    }

    /**
     * Force flush the event queue to the API.
     */
    public fun flush() {
        // Does nothing while another flush runs, because trySync is single-flight; the running
        // flush loops until the queue is empty.
        executor.execute { trySync() }
    }

    /**
     * Clear all SDK data from SharedPreferences.
     */
    @Synchronized
    public fun clearData() {
        // Unlike configure, keeps nothing: the id, API key, pending customer user id and queue are
        // all removed, and the buffered pre-configure events are discarded.
        destroy()
        evlaLiaId = null
        attribution = null
        attributionParams = emptyMap()
        config = null
        isInitialized = false
        disabled = false
        retryCount = 0
        cancelRetry()
        synchronized(pendingEvents) {
            pendingEvents.clear()
        }

        synchronized(queueLock) {
            // Bumped under queueLock before the wipe, so enqueue tasks already submitted drop
            // their events instead of recreating the queue afterwards.
            stateGeneration += 1
            persistSync(
                preferences.edit()
                .remove(evlaLiaIdKey)
                .remove(installRegisteredKey)
                .remove(attributionKey)
                .remove(attributionParamsKey)
                .remove(disabledKey)
                .remove(customerUserIdKey)
                .remove(eventQueueKey)
                .remove(apiKeyKey)
                .remove(installTimestampKey)
                .remove(lastSessionStartKey)
                .remove(installReferrerDeferralsKey),
                "clear data"
            )
        }

        nativeBridge.clearCachedInstallReferrer()
    }

    /**
     * Whether the SDK has been permanently disabled (e.g., invalid API key).
     */
    public fun isSdkDisabled(): Boolean = disabled || preferences.getString(disabledKey, null) == "true"

    /**
     * Attribution params from the API's `attributionParams`; built locally from the
     * attribution result when none are stored.
     */
    public fun getAttributionParams(): Map<String, String> =
        attributionParams.ifEmpty { buildAttributionParams(evlaLiaId, attribution) }

    /**
     * Refresh attribution from the API.
     */
    public fun refreshAttribution(): AttributionResult? {
        // Runs the network call on the calling thread and returns the cached attribution unchanged
        // on every early exit or failure.
        val config = this.config ?: return attribution
        val id = evlaLiaId ?: return attribution
        // The attribution endpoint knows only registered installs, so nothing is requested before
        // registration.
        if (preferences.getString(installRegisteredKey, null) != "true") return attribution

        // The id becomes a URL path segment, so it is percent-encoded.
        val encodedId = URLEncoder.encode(id, Charsets.UTF_8.name())
        val result = httpClient.request(
            "GET",
            config.apiUrl,
            "/v1/sdk/attribution/$encodedId",
            config.apiKey,
            null
        )

        // A rejected key disables the SDK permanently and wipes the queue, as on every other
        // endpoint.
        if (result.first == 401 || result.first == 403) {
            disableSdk()
            return attribution
        }

        // The server lost the install, so the flag is removed and a retry scheduled; the next
        // trySync then registers the install again.
        if (result.first == 404 && parseErrorCode(result.second) == "install_not_found") {
            persistSync(preferences.edit().remove(installRegisteredKey), "install registration reset")
            scheduleRetry()
            return attribution
        }

        // Any other non-2xx status, including retryable ones, keeps the cached values without
        // scheduling a retry.
        if (result.first !in 200..299) return attribution

        val json = try {
            JSONObject(result.second)
        } catch (_: Throwable) {
            null
        } ?: return attribution

        val attJson = json.optJSONObject("attribution")
        val paramsJson = json.optJSONObject("attributionParams")
        val returnedId = json.optString("evlaliaId")
        // The server may assign a different id; it replaces the local one, while a blank value
        // keeps the current id.
        val responseId = if (returnedId.isBlank()) id else returnedId
        evlaLiaId = responseId
        // A successful response also proves the install exists, so the registered flag is written
        // again.
        persistSync(
            preferences.edit()
                .putString(evlaLiaIdKey, responseId)
                .putString(installRegisteredKey, "true"),
            "attribution refresh"
        )

        if (attJson != null) {
            persistSync(preferences.edit().putString(attributionKey, attJson.toString()), "attribution")
            attribution = parseAttribution(attJson.toString())
        }

        // When the response has no attributionParams, they are built from the id and the current
        // attribution, which may be the previously cached result.
        val refreshedParams = paramsJson?.let { parseAttributionParams(it.toString()) }
            ?: buildAttributionParams(responseId, attribution)
        attributionParams = refreshedParams
        persistSync(
            preferences.edit().putString(
                attributionParamsKey,
                JSONObject(refreshedParams).toString()
            ),
            "attribution params"
        )

        return attribution
    }

    /**
     * Apple Ads attribution is iOS-only; always returns false on Android.
     */
    @Deprecated(
        "Apple Ads attribution is iOS-only; this Android method is a no-op.",
        ReplaceWith("")
    )
    public fun enableAppleAdsAttribution(): Boolean = false

    /**
     * Shows an SDK status toast when debug mode is enabled.
     */
    public fun showDebugOverlay(hostContext: Context = context): Boolean {
        // Returns false without doing anything unless the config has debug enabled; the state is
        // gathered on executor and the toast is shown on the main thread.
        if (config?.isDebug != true) return false
        executor.execute { showDebugInfo(hostContext) }
        return true
    }

    /**
     * Set the Customer User ID.
     */
    public fun setCustomerUserId(userId: String) {
        // Ignored before configure and for blank input; the id is only trimmed, never validated.
        val config = this.config ?: return
        val trimmed = userId.trim()
        if (trimmed.isEmpty()) return

        // The config copy keeps the id for registerInstall, which prefers it over the stored
        // pending value.
        this.config = config.copy(customerUserId = trimmed)
        persistAsync(preferences.edit().putString(customerUserIdKey, trimmed), "customer user id")

        val id = evlaLiaId
        // Before registration the id stays pending in storage and registerInstall sends it right
        // after the install succeeds.
        if (preferences.getString(installRegisteredKey, null) == "true" && id != null) {
            executor.execute {
                // Uses the config captured before the copy; only the API URL and key are read from
                // it.
                when (syncCustomerUserIdRemote(config, id, trimmed)) {
                    CustomerUserIdSyncResult.RETRYABLE_FAILURE,
                    CustomerUserIdSyncResult.INSTALL_NOT_FOUND -> scheduleRetry()
                    CustomerUserIdSyncResult.SENT,
                    CustomerUserIdSyncResult.PERMANENT_FAILURE,
                    CustomerUserIdSyncResult.DISABLED -> Unit
                }
            }
        }
    }

    public fun sendTestEvent(): TestEventResult {
        // Blocking network I/O on the main thread would throw on Android, so the call returns a
        // failed result instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return TestEventResult(
                false,
                "sendTestEvent() performs network I/O. Call sendTestEventAsync() or invoke it off the main thread."
            )
        }
        // The test event is posted directly, bypassing the queue, and a 401 or 403 here does not
        // disable the SDK.
        return performTestEvent()
    }

    public fun sendTestEventAsync(callback: (TestEventResult) -> Unit) {
        // Runs the request on executor and hands the result to the main thread, so callers may
        // update UI in the callback.
        executor.execute {
            val result = performTestEvent()
            dispatchOnMain {
                callback(result)
            }
        }
    }

    /**
     * Cancels a pending retry and detaches the process lifecycle observer.
     */
    @Synchronized
    public fun destroy() {
        // Stored state and the queue stay; configure calls this first and then re-registers an
        // observer.
        cancelRetry()
        lifecycleObserver?.let(::unregisterLifecycleObserver)
        lifecycleObserver = null
    }

    internal fun buildInstallPayload(evlaliaId: String, deviceInfo: DeviceInfo): JSONObject =
        EvlaLiaPayloads.buildInstallPayload(
            evlaliaId,
            deviceInfo,
            nativeBridge.appVersion()
        )

    /**
     * Only forwards to EvlaLiaPayloads; a null googleAdsConsent is passed through as is.
     */
    internal fun buildEventPayload(
        evlaliaId: String,
        eventId: String,
        eventType: String,
        name: String?,
        params: Map<String, Any>?,
        timestamp: Long,
        googleAdsConsent: GoogleAdsConsent? = null
    ): JSONObject = EvlaLiaPayloads.buildEventPayload(
        evlaliaId,
        eventId,
        eventType,
        name,
        params,
        timestamp,
        googleAdsConsent
    )

    // ─── Sync Orchestration ──────────────────────────

    private fun drainPendingEvents() {
        // The buffer is copied and cleared under its lock, and events are replayed outside it, so
        // sendEvent never runs while the lock is held.
        val buffered = synchronized(pendingEvents) {
            val saved = pendingEvents.toList()
            pendingEvents.clear()
            saved
        }
        // Each replayed event gets a fresh id and timestamp at replay time, not the time it was
        // first sent.
        buffered.forEach { event ->
            sendEvent(
                eventType = event.eventType,
                name = event.name,
                params = event.params
            )
        }
    }

    /**
     * Clears what belongs to the old API key but keeps the EvlaLia id, API key and pending
     * customer user id.
     */
    private fun resetApiScopedState() {
        synchronized(queueLock) {
            stateGeneration += 1
            persistSync(
                preferences.edit()
                    .remove(disabledKey)
                    .remove(installRegisteredKey)
                    .remove(attributionKey)
                    .remove(attributionParamsKey)
                    .remove(eventQueueKey)
                    .remove(installTimestampKey)
                    .remove(lastSessionStartKey)
                    .remove(installReferrerDeferralsKey),
                "api-scoped state reset"
            )
        }

        // The cached referrer is cleared with the rest so the next install registration collects
        // it again.
        nativeBridge.clearCachedInstallReferrer()
    }

    /**
     * Checks configuration before the id, so an unconfigured SDK reports that reason first.
     */
    private fun performTestEvent(): TestEventResult {
        val currentConfig = config ?: return TestEventResult(
            false,
            "SDK not configured. Call configure() first."
        )
        val id = evlaLiaId ?: return TestEventResult(
            false,
            "SDK not initialized. No evlaliaId available."
        )

        // Uses the __test event type and no params; no consent value is attached.
        val payload = buildEventPayload(
            evlaliaId = id,
            eventId = UUID.randomUUID().toString(),
            eventType = "__test",
            name = null,
            params = null,
            timestamp = System.currentTimeMillis()
        )
        val result = httpClient.request(
            "POST",
            currentConfig.apiUrl,
            "/v1/sdk/event",
            currentConfig.apiKey,
            payload
        )

        // Failure messages prefer the API error code, e.g. a 400 with body {"error":"bad_key"}
        // yields "bad_key", else "HTTP 400".
        return if (result.first in 200..299) {
            TestEventResult(true, "Test event sent successfully.")
        } else {
            TestEventResult(
                false,
                parseErrorCode(result.second) ?: "HTTP ${result.first}"
            )
        }
    }

    /**
     * Runs on executor from flushEventQueue; every outcome maps to an InstallRegistrationResult
     * that the caller uses to schedule a retry, stop or continue.
     */
    private fun registerInstall(): InstallRegistrationResult {
        val config = this.config ?: return InstallRegistrationResult.RETRYABLE_FAILURE
        // Persisted with commit, so the id sent to the API is on disk before the request goes out.
        val id = evlaLiaId ?: UUID.randomUUID().toString().also {
            evlaLiaId = it
            persistSync(preferences.edit().putString(evlaLiaIdKey, it), "evlalia id")
        }
        // Signal collection failures fall back to basic locale, timezone, OS and app version
        // fields instead of failing registration.
        val deviceInfo = try {
            nativeBridge.getDeviceInfo(true)
        } catch (error: Throwable) {
            log(
                LOG_WARN,
                "Falling back to minimal install device info after optional signal collection failed: ${error.javaClass.simpleName}."
            )
            DeviceInfo(
                sdkPlatform = "android",
                sdkVersion = "1.1.4",
                locale = Locale.getDefault().toLanguageTag(),
                timezone = TimeZone.getDefault().id,
                osVersion = Build.VERSION.RELEASE,
                appVersion = nativeBridge.appVersion()
            )
        }

        // While the install referrer is still resolving, defer registration a
        // bounded number of times so it can be attached; after that, register
        // without it.
        if (!nativeBridge.isInstallReferrerResolved()) {
            // Read from storage, so the deferral budget survives process restarts.
            val deferrals = preferences.getInt(installReferrerDeferralsKey, 0)
            // Attempts with counts 0 through 4 defer; the sixth attempt registers without the
            // referrer. The count is removed below after a successful registration.
            if (deferrals < 5) {
                persistSync(
                    preferences.edit().putInt(installReferrerDeferralsKey, deferrals + 1),
                    "install referrer deferral count"
                )
                log(
                    LOG_INFO,
                    "Deferring install registration; install referrer not yet resolved (attempt ${deferrals + 1}/5)."
                )
                return InstallRegistrationResult.RETRYABLE_FAILURE
            }
            log(
                LOG_WARN,
                "Install referrer still unresolved after 5 attempts; registering install without it."
            )
        }

        // The install request goes out on executor and blocks it until the HTTP client returns.
        val result = httpClient.request(
            "POST",
            config.apiUrl,
            "/v1/sdk/install",
            config.apiKey,
            EvlaLiaPayloads.buildInstallPayload(
                id,
                deviceInfo,
                nativeBridge.appVersion(),
                preferences.getString(installTimestampKey, null) ?: run {
                    val now = System.currentTimeMillis()
                    // Formats the current time in UTC with milliseconds and a literal Z; Locale.US
                    // keeps the digits ASCII whatever the device locale.
                    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                    formatter.timeZone = TimeZone.getTimeZone("UTC")
                    val value = formatter.format(Date(now))
                    persistSync(preferences.edit().putString(installTimestampKey, value), "install timestamp")
                    value
                },
                config.googleAdsConsent
            )
        )

        // Disabling here also empties the queue, so the caller stops the flush.
        if (result.first == 401 || result.first == 403) {
            disableSdk()
            return InstallRegistrationResult.DISABLED
        }

        if (result.first !in 200..299) {
            log(LOG_WARN, "Install registration failed with HTTP ${result.first}.")
            // For example 503 or a status of 0 schedules a retry, while 400 returns
            // PERMANENT_FAILURE and no retry is scheduled for it.
            return if (result.first.isRetryableStatus()) {
                InstallRegistrationResult.RETRYABLE_FAILURE
            } else {
                InstallRegistrationResult.PERMANENT_FAILURE
            }
        }

        // A 2xx with an unparseable body is treated as retryable, so registration is attempted
        // again later.
        val json = try {
            JSONObject(result.second)
        } catch (_: Throwable) {
            null
        } ?: return InstallRegistrationResult.RETRYABLE_FAILURE

        // A blank or missing id in the response keeps the locally generated one.
        val returnedId = json.optNonBlank("evlaliaId") ?: id
        evlaLiaId = returnedId
        val attributionJson = json.optJSONObject("attribution")
        val paramsJson = json.optJSONObject("attributionParams")
        val returnedParams = paramsJson?.let { parseAttributionParams(it.toString()) }

        // The deferral count is removed together with the registered flag in one commit, so a
        // future re-registration starts with a fresh budget.
        persistSync(
            preferences.edit()
                .putString(evlaLiaIdKey, evlaLiaId ?: id)
                .putString(installRegisteredKey, "true")
                .remove(installReferrerDeferralsKey),
            "install registration"
        )
        if (attributionJson != null) {
            persistSync(preferences.edit().putString(attributionKey, attributionJson.toString()), "attribution")
            attribution = parseAttribution(attributionJson.toString())
        }
        // Falls back to locally built params when the response has none.
        attributionParams = returnedParams ?: buildAttributionParams(evlaLiaId ?: id, attribution)
        persistSync(
            preferences.edit().putString(attributionParamsKey, JSONObject(attributionParams).toString()),
            "attribution params"
        )

        // The config value wins over storage, so an id given to configure or setCustomerUserId is
        // used even if its async write has not landed yet.
        val pendingCustomerUserId = this.config?.customerUserId
            ?: preferences.getString(customerUserIdKey, null)
        val resolvedCustomerUserId = pendingCustomerUserId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        if (resolvedCustomerUserId != null) {
            persistSync(
                preferences.edit().putString(customerUserIdKey, resolvedCustomerUserId),
                "customer user id"
            )
            // Sent synchronously right after registration; the install is already marked
            // registered, so the outcome only decides what is returned.
            when (
                syncCustomerUserIdRemote(
                    config = config,
                    evlaLiaId = evlaLiaId ?: id,
                    customerUserId = resolvedCustomerUserId
                )
            ) {
                // Returned as retryable although the install is registered; the next attempt skips
                // registration and ensureCustomerUserIdSynced resends the id.
                CustomerUserIdSyncResult.RETRYABLE_FAILURE -> {
                    scheduleRetry()
                    return InstallRegistrationResult.RETRYABLE_FAILURE
                }
                CustomerUserIdSyncResult.DISABLED -> return InstallRegistrationResult.DISABLED
                // The install vanished again; the flag was already removed and the retry will
                // register once more.
                CustomerUserIdSyncResult.INSTALL_NOT_FOUND -> scheduleRetry()
                CustomerUserIdSyncResult.SENT,
                CustomerUserIdSyncResult.PERMANENT_FAILURE -> Unit
            }
        }

        // Resetting the backoff here means a later failure starts again at about one second.
        synchronized(retryLock) {
            retryCount = 0
        }
        log(LOG_INFO, "Install registered successfully.")
        return InstallRegistrationResult.REGISTERED
    }

    /**
     * Called from executor only, by configure, sendEvent, flush, retries and
     * scheduleFlushIfNeeded.
     */
    private fun trySync() {
        if (!syncInProgress.compareAndSet(false, true)) return

        // A pending retry is redundant once a flush starts; a failure inside the flush schedules a
        // new one.
        cancelRetry()
        // The flag is cleared in finally, so an exception from the HTTP client cannot block all
        // later syncs.
        val drained = try {
            flushEventQueue()
        } finally {
            syncInProgress.set(false)
        }

        // True means the flush ended normally, so events enqueued while it ran, which a concurrent
        // trySync skipped, get another pass.
        if (drained) {
            scheduleFlushIfNeeded()
        }
    }

    /**
     * Runs only after a flush that ended normally, as a follow-up pass for anything enqueued
     * meanwhile.
     */
    private fun scheduleFlushIfNeeded() {
        if (disabled) return
        // A pending retry will flush anyway, so no extra pass is started.
        val retryScheduled = synchronized(retryLock) { retryFuture != null }
        if (retryScheduled) return
        // Reads the queue under queueLock so it never sees a half-written state.
        val hasQueued = synchronized(queueLock) { loadEventQueue().length() > 0 }
        if (hasQueued) {
            executor.execute { trySync() }
        }
    }

    /**
     * Returns true only when the queue was emptied or a batch was dropped permanently; every false
     * return leaves a retry scheduled, the SDK disabled or a step that failed permanently.
     */
    private fun flushEventQueue(): Boolean {
        val config = this.config ?: return false
        var id = evlaLiaId ?: return false

        // Events cannot be sent for an unknown install, so registration comes first on every flush
        // until it succeeds.
        if (preferences.getString(installRegisteredKey, null) != "true") {
            when (registerInstall()) {
                InstallRegistrationResult.REGISTERED -> Unit
                InstallRegistrationResult.RETRYABLE_FAILURE -> {
                    scheduleRetry()
                    return false
                }
                InstallRegistrationResult.PERMANENT_FAILURE,
                InstallRegistrationResult.DISABLED -> return false
            }
        }

        // Registration may have replaced the id, so the batch defaults use the new one.
        id = evlaLiaId ?: id

        // A retryable customer user id failure stops the flush, leaving events queued until the
        // retry.
        if (!ensureCustomerUserIdSynced()) return false

        // Sends batch after batch until the queue is empty, a request fails or the SDK is
        // disabled.
        while (true) {
            // Also fills missing ids in storage and drops oversized events before choosing the
            // batch.
            val batch = takeEventBatch(id)
            if (batch.length() == 0) {
                synchronized(retryLock) { retryCount = 0 }
                return true
            }

            // The ids come from the same normalized events now in storage, so removeEvents can
            // match them.
            val eventIds = linkedSetOf<String>()
            for (index in 0 until batch.length()) {
                val item = batch.optJSONObject(index) ?: continue
                item.optNonBlank("eventId")?.let(eventIds::add)
            }

            val result = httpClient.request(
                "POST",
                config.apiUrl,
                "/v1/sdk/events/batch",
                config.apiKey,
                JSONObject().put("events", batch)
            )

            // disableSdk has already wiped the queue, so this batch is gone too.
            if (result.first == 401 || result.first == 403) {
                disableSdk()
                return false
            }

            // Only the sent ids are removed, so events enqueued during the request stay for the
            // next loop pass.
            if (result.first in 200..299) {
                removeEvents(eventIds)
                log(LOG_DEBUG, "Flushed ${batch.length()} queued event(s).")
                continue
            }

            // Re-registers inline and, on success, retries the same queue contents with the
            // possibly new id.
            if (result.first == 404 && parseErrorCode(result.second) == "install_not_found") {
                persistSync(preferences.edit().remove(installRegisteredKey), "install registration reset")
                when (registerInstall()) {
                    InstallRegistrationResult.REGISTERED -> {
                        id = evlaLiaId ?: id
                        continue
                    }
                    InstallRegistrationResult.RETRYABLE_FAILURE -> {
                        scheduleRetry()
                        return false
                    }
                    InstallRegistrationResult.PERMANENT_FAILURE,
                    InstallRegistrationResult.DISABLED -> return false
                }
            }

            // A retryable failure keeps the batch in the queue for the scheduled retry.
            if (result.first.isRetryableStatus()) {
                log(LOG_WARN, "Event batch flush failed with retryable HTTP ${result.first}.")
                scheduleRetry()
            } else {
                // A permanent status such as 400 drops the batch so one bad batch cannot block the
                // queue forever; returning true triggers a follow-up pass for the rest.
                log(LOG_WARN, "Dropping ${batch.length()} event(s) after permanent HTTP ${result.first}.")
                removeEvents(eventIds)
                return true
            }

            return false
        }
    }

    /**
     * Maps the HTTP outcome to a CustomerUserIdSyncResult and updates the pending id and
     * registration flag; the callers decide whether to retry.
     */
    private fun syncCustomerUserIdRemote(
        config: EvlaLiaConfig,
        evlaLiaId: String,
        customerUserId: String
    ): CustomerUserIdSyncResult {
        val result = httpClient.request(
            "POST",
            config.apiUrl,
            "/v1/sdk/customer-user-id",
            config.apiKey,
            JSONObject()
                .put("evlaliaId", evlaLiaId)
                .put("customerUserId", customerUserId)
        )

        if (result.first == 401 || result.first == 403) {
            disableSdk()
            return CustomerUserIdSyncResult.DISABLED
        }

        if (result.first in 200..299) {
            // The pending id is removed only here on success, or below on a permanent failure.
            persistSync(preferences.edit().remove(customerUserIdKey), "customer user id sync")
            return CustomerUserIdSyncResult.SENT
        }

        // Clearing the registered flag makes the next flush register the install again; the
        // pending id stays stored.
        if (result.first == 404 && parseErrorCode(result.second) == "install_not_found") {
            persistSync(preferences.edit().remove(installRegisteredKey), "install registration reset")
            return CustomerUserIdSyncResult.INSTALL_NOT_FOUND
        }

        if (result.first.isRetryableStatus()) {
            log(LOG_WARN, "Customer user id sync failed with retryable HTTP ${result.first}.")
            return CustomerUserIdSyncResult.RETRYABLE_FAILURE
        }

        // Only non-retryable statuses reach here; the pending id is dropped so it is not resent
        // forever.
        log(LOG_WARN, "Dropping pending customer user id after permanent HTTP ${result.first}.")
        persistSync(preferences.edit().remove(customerUserIdKey), "customer user id permanent failure")
        return CustomerUserIdSyncResult.PERMANENT_FAILURE
    }

    /**
     * Returns false only when the flush must stop: disabled, unconfigured, no id, a retryable
     * failure or a disable during the call.
     */
    internal fun ensureCustomerUserIdSynced(): Boolean {
        if (disabled) return false

        val config = this.config ?: return false
        val evlaLiaId = evlaLiaId ?: return false

        // Before registration there is nothing to sync; registerInstall sends the pending id
        // itself.
        if (preferences.getString(installRegisteredKey, null) != "true") {
            return true
        }

        // Reads only the persisted pending value, which is removed once sent or permanently
        // rejected.
        val customerUserId = preferences.getString(customerUserIdKey, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return true

        // A permanent failure lets the flush continue, because the id has already been dropped.
        return when (syncCustomerUserIdRemote(config, evlaLiaId, customerUserId)) {
            CustomerUserIdSyncResult.SENT,
            CustomerUserIdSyncResult.PERMANENT_FAILURE -> true
            // The flush continues and its batch request will meet the same missing install and
            // re-register through the 404 branch.
            CustomerUserIdSyncResult.INSTALL_NOT_FOUND -> {
                scheduleRetry()
                true
            }
            CustomerUserIdSyncResult.RETRYABLE_FAILURE -> {
                scheduleRetry()
                false
            }
            CustomerUserIdSyncResult.DISABLED -> false
        }
    }

    // ─── Helpers ──────────────────────────────────────

    private fun showDebugInfo(hostContext: Context) {
        // Read without locks, so the toast shows a best-effort snapshot.
        val stateLines = listOf(
            "EvlaLia SDK",
            "initialized=$isInitialized",
            "disabled=$disabled",
            "evlaliaId=${evlaLiaId ?: "none"}",
            "source=${attribution?.source ?: "unknown"}"
        )
        // The queue count comes from storage, so it includes events not yet sent.
        val queued = synchronized(queueLock) { loadEventQueue() }
        val message = (stateLines + "queued=${queued.length()}").joinToString("\n")
        dispatchOnMain {
            Toast.makeText(hostContext.applicationContext, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * ProcessLifecycleOwner must be used on the main thread, so the add goes through the main
     * dispatcher.
     */
    private fun registerLifecycleObserver(observer: SdkLifecycleObserver) {
        dispatchOnMain {
            ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
        }
    }

    private fun unregisterLifecycleObserver(observer: SdkLifecycleObserver) {
        dispatchOnMain {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
        }
    }

    /**
     * Errors from both the dispatch and the block are logged and swallowed, so UI work can never
     * crash an SDK thread.
     */
    private fun dispatchOnMain(block: () -> Unit) {
        try {
            mainDispatcher.dispatch {
                try {
                    block()
                } catch (error: Throwable) {
                    log(LOG_WARN, "Main-thread SDK operation failed.", error)
                }
            }
        } catch (error: Throwable) {
            log(LOG_WARN, "Main-thread SDK operation failed.", error)
        }
    }

    /**
     * A missing or corrupt stored value yields an empty array, so a corrupt queue is discarded at
     * the next save.
     */
    private fun loadEventQueue(): JSONArray {
        val value = preferences.getString(eventQueueKey, null) ?: return JSONArray()
        return try {
            JSONArray(value)
        } catch (_: Throwable) {
            JSONArray()
        }
    }

    /**
     * Returns the commit result so callers can tell whether the new queue reached disk.
     */
    private fun saveEventQueue(array: JSONArray): Boolean {
        val trimmed = JSONArray()
        // Keeps only the newest 100 entries; for 120 entries the start index is 20.
        val start = (array.length() - maxQueuedEvents).coerceAtLeast(0)
        for (index in start until array.length()) {
            array.optJSONObject(index)?.let(trimmed::put)
        }
        // An empty queue removes the key rather than storing an empty array, so the stored queue
        // is either absent or non-empty.
        return if (trimmed.length() == 0) {
            persistSync(preferences.edit().remove(eventQueueKey), "event queue")
        } else {
            persistSync(preferences.edit().putString(eventQueueKey, trimmed.toString()), "event queue")
        }
    }

    /**
     * Holds queueLock for the whole normalize, save and select step so an enqueue cannot slip in
     * between.
     */
    private fun takeEventBatch(evlaLiaId: String): JSONArray {
        synchronized(queueLock) {
            val array = loadEventQueue()
            val events = buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    // Missing ids are filled in here and the normalized list is written back
                    // below. That lets removeEvents match the eventIds collected from this batch; an
                    // id generated only in the batch copy would never be found in storage.
                    val normalized = withEventDefaults(item, evlaLiaId)
                    // Size is measured in UTF-8 bytes of the serialized event; anything over
                    // 90,000 bytes is removed from the queue for good.
                    val size = normalized.toString().toByteArray(Charsets.UTF_8).size
                    if (size > MAX_EVENT_BYTES) {
                        log(
                            LOG_WARN,
                            "Dropping oversized queued event ${normalized.optString("eventId")} ($size bytes)."
                        )
                    } else {
                        add(normalized)
                    }
                }
            }
            // Writes back the normalized list with oversized events removed, so the dropped events
            // are never retried.
            saveEventQueue(JSONArray().apply { events.forEach(::put) })

            val batch = JSONArray()
            // Size of the {"events":[]} envelope.
            var approximateSize = 13
            for (event in events) {
                // At most 50 events per request, whatever their size.
                if (batch.length() >= MAX_BATCH_EVENTS) break
                val separator = if (batch.length() == 0) 0 else 1
                val eventSize = event.toString().toByteArray(Charsets.UTF_8).size
                // The first event is always accepted; later ones stop the batch once the running
                // size would pass 95,000 bytes. With three 40,000-byte events the total reaches
                // 80,014 after two, and the third would make 120,015, so the batch holds two.
                if (batch.length() > 0 && approximateSize + separator + eventSize > MAX_BATCH_BYTES) {
                    break
                }
                batch.put(event)
                approximateSize += separator + eventSize
            }

            return batch
        }
    }

    /**
     * Returns a copy of [event] with a missing evlaliaId, eventId or timestamp filled in.
     */
    private fun withEventDefaults(event: JSONObject, evlaLiaId: String): JSONObject {
        // Round-trips through a string for a deep copy, so the stored object is not modified in
        // place.
        val copy = JSONObject(event.toString())
        if (copy.optString("evlaliaId").isBlank()) {
            copy.put("evlaliaId", evlaLiaId)
        }
        if (copy.optString("eventId").isBlank()) {
            copy.put("eventId", UUID.randomUUID().toString())
        }
        // Checks presence rather than blankness, so an existing timestamp of any type is kept.
        if (!copy.has("timestamp")) {
            copy.put("timestamp", System.currentTimeMillis())
        }
        return copy
    }

    /**
     * Rewrites the queue without the given ids; events without an id, or with ids outside the set,
     * remain.
     */
    private fun removeEvents(eventIds: Set<String>) {
        if (eventIds.isEmpty()) return
        synchronized(queueLock) {
            val array = loadEventQueue()
            val remaining = JSONArray()
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val eventId = item.optString("eventId")
                if (eventId.isBlank() || eventId !in eventIds) {
                    remaining.put(item)
                }
            }
            saveEventQueue(remaining)
        }
    }

    /**
     * Called after sync in configure; runs at most once every 75 seconds per process, and never
     * before install registration.
     */
    internal fun maybeRefreshAttribution() {
        val currentConfig = config ?: return
        if (!currentConfig.autoRefreshAttribution) return
        if (preferences.getString(installRegisteredKey, null) != "true") return

        val now = System.currentTimeMillis()
        if (lastAttributionRefreshMillis > 0 &&
            now - lastAttributionRefreshMillis < ATTRIBUTION_REFRESH_INTERVAL_MS
        ) {
            return
        }
        // Ensures only one refresh runs at a time when callers on different threads overlap.
        if (!attributionRefreshInProgress.compareAndSet(false, true)) return

        try {
            // Stamped before the request, so a failed refresh also counts toward the 75-second
            // throttle.
            lastAttributionRefreshMillis = now
            refreshAttribution()
        } finally {
            attributionRefreshInProgress.set(false)
        }
    }

    /**
     * A new session is recorded only when no start was stored or the last one was at least 30
     * minutes ago.
     */
    internal fun trackSessionStart() {
        val currentConfig = config ?: return
        if (!currentConfig.autoTrackSessions) return

        val now = System.currentTimeMillis()
        val lastSessionStart = preferences.getLong(lastSessionStartKey, 0)
        if (lastSessionStart > 0 && now - lastSessionStart < SESSION_GAP_MS) return

        // Written with commit before the event is sent, so a second call right after sees the new
        // start and does not double count.
        persistSync(preferences.edit().putLong(lastSessionStartKey, now), "last session start")
        sendEvent(
            eventType = EvlaLiaEventType.SESSION_START,
            params = mapOf("sessionId" to UUID.randomUUID().toString())
        )
    }

    /**
     * apply writes to disk in the background and reports no result, so this is used where a lost
     * write is tolerable.
     */
    private fun persistAsync(editor: SharedPreferences.Editor, context: String) {
        try {
            editor.apply()
        } catch (error: Throwable) {
            log(LOG_WARN, "Failed to persist SDK state asynchronously: $context.", error)
        }
    }

    /**
     * commit blocks until written; used for state the sync logic depends on, and the boolean feeds
     * saveEventQueue's result.
     */
    private fun persistSync(editor: SharedPreferences.Editor, context: String): Boolean {
        val ok = editor.commit()
        if (!ok) {
            log(LOG_WARN, "Failed to persist SDK state: $context.")
        }
        return ok
    }

    /**
     * Disabling persists across launches; configure with a different API key clears the flag
     * again.
     */
    private fun disableSdk() {
        disabled = true
        cancelRetry()
        synchronized(queueLock) {
            // The bump under queueLock makes in-flight enqueues drop their events instead of
            // refilling the wiped queue.
            stateGeneration += 1
            persistSync(
                preferences.edit()
                .putString(disabledKey, "true")
                .remove(eventQueueKey),
                "SDK disable"
            )
        }
        log(LOG_ERROR, "SDK disabled after API key rejection.")
    }

    /**
     * At most one retry is pending; later calls return until it fires, and nothing is scheduled
     * while disabled.
     */
    private fun scheduleRetry() {
        synchronized(retryLock) {
            if (retryFuture != null || disabled) return

            // Backoff steps stop at 6: base is 1 s, 2 s, 4 s, 8 s, 16 s, then 32 s for every retry
            // from the sixth on.
            val nextRetry = (retryCount + 1).coerceAtMost(6)
            retryCount = nextRetry
            val base = (1_000L * (1L shl (nextRetry - 1))).coerceAtMost(60_000L)
            // Adds up to a quarter of the base; with retryCount 2 the next step is 3, base 4,000
            // ms, jitter 0 to 1,000 ms, so the delay is 4,000 to 5,000 ms.
            val jitter = ThreadLocalRandom.current().nextLong(0, (base / 4).coerceAtLeast(1) + 1)
            val delay = (base + jitter).coerceAtMost(60_000L)

            // The future is cleared before the sync is queued, so a failure in that sync can
            // schedule the next retry.
            retryFuture = retryExecutor.schedule({
                synchronized(retryLock) { retryFuture = null }
                executor.execute { trySync() }
            }, delay, TimeUnit.MILLISECONDS)
            log(LOG_DEBUG, "Scheduled SDK retry in ${delay}ms.")
        }
    }

    /**
     * cancel(false) does not interrupt a retry already running; it only stops one that has not
     * fired.
     */
    private fun cancelRetry() = synchronized(retryLock) {
        retryFuture?.cancel(false)
        retryFuture = null
    }

    private fun log(level: Int, message: String, throwable: Throwable? = null) {
        val configuredLevel = config?.logLevel ?: LOG_WARN
        // Messages below the configured level are skipped; before configure only warnings and
        // errors are logged.
        if (configuredLevel > level) return

        when (level) {
            LOG_DEBUG -> if (throwable == null) Log.d("EvlaLia", message) else Log.d("EvlaLia", message, throwable)
            LOG_INFO -> if (throwable == null) Log.i("EvlaLia", message) else Log.i("EvlaLia", message, throwable)
            LOG_WARN -> if (throwable == null) Log.w("EvlaLia", message) else Log.w("EvlaLia", message, throwable)
            else -> if (throwable == null) Log.e("EvlaLia", message) else Log.e("EvlaLia", message, throwable)
        }
    }

    /**
     * Reads the "error" field of a JSON error body; non-JSON bodies or a blank field give null.
     */
    private fun parseErrorCode(body: String): String? {
        return try {
            JSONObject(body).optString("error").takeIf { it.isNotBlank() }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Status 0 (no response), timeouts, conflicts, rate limits and server errors are retried.
     */
    private fun Int.isRetryableStatus(): Boolean =
        this == 0 || this == 408 || this == 409 || this == 425 || this == 429 || this >= 500

    /**
     * org.json returns an empty string for missing keys, so this maps both missing and blank
     * values to null.
     */
    private fun JSONObject.optNonBlank(key: String): String? = optString(key).takeIf { it.isNotBlank() }

    /**
     * Returns null for input that is not valid JSON, so a corrupt cached value simply means no
     * attribution.
     */
    private fun parseAttribution(json: String): AttributionResult? {
        return try {
            val obj = JSONObject(json)
            // Without an explicit isAttributed, any source other than "organic", including a
            // missing one, counts as attributed; {} becomes source "unknown" with confidence 1.0.
            val isAttributed = obj.optBoolean("isAttributed", obj.optString("source") != "organic")
            val link = obj.optJSONObject("link")?.let { linkObj ->
                AttributionLink(
                    id = linkObj.optString("id"),
                    name = linkObj.optString("name")
                )
            }
            val appleAds = obj.optJSONObject("appleAds")?.let { appleObj ->
                AppleAdsAttribution(
                    campaignId = appleObj.optString("campaignId"),
                    orgId = appleObj.optNonBlank("orgId"),
                    adGroupId = appleObj.optNonBlank("adGroupId"),
                    keywordId = appleObj.optNonBlank("keywordId"),
                    adId = appleObj.optNonBlank("adId"),
                    countryOrRegion = appleObj.optNonBlank("countryOrRegion"),
                    claimType = appleObj.optNonBlank("claimType"),
                    clickDate = appleObj.optNonBlank("clickDate"),
                    impressionDate = appleObj.optNonBlank("impressionDate"),
                    conversionType = appleObj.optNonBlank("conversionType"),
                    supplyPlacement = appleObj.optNonBlank("supplyPlacement")
                )
            }
            AttributionResult(
                source = obj.optNonBlank("source") ?: if (isAttributed) "unknown" else "organic",
                confidence = when {
                    obj.has("confidence") -> obj.optDouble("confidence")
                    isAttributed -> 1.0
                    else -> 0.0
                },
                campaignName = obj.optNonBlank("campaignName") ?: link?.name,
                utmSource = obj.optNonBlank("utmSource"),
                utmMedium = obj.optNonBlank("utmMedium"),
                utmCampaign = obj.optNonBlank("utmCampaign"),
                isAttributed = isAttributed,
                matchType = obj.optNonBlank("matchType"),
                link = link,
                appleAds = appleAds,
                utmContent = obj.optNonBlank("utmContent"),
                utmTerm = obj.optNonBlank("utmTerm")
            )
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Blank values are dropped and keys keep the response order; invalid JSON yields an empty map.
     */
    private fun parseAttributionParams(json: String): Map<String, String> {
        return try {
            val obj = JSONObject(json)
            val params = linkedMapOf<String, String>()
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = obj.optString(key).trim()
                if (value.isNotEmpty()) {
                    params[key] = value
                }
            }
            params
        } catch (_: Throwable) {
            emptyMap()
        }
    }

    /**
     * Later assignments override earlier ones, so key precedence follows the statement order
     * below.
     */
    private fun buildAttributionParams(
        evlaLiaId: String?,
        attribution: AttributionResult?
    ): Map<String, String> {
        val params = linkedMapOf<String, String>()
        if (evlaLiaId != null) params["evlaliaId"] = evlaLiaId
        // With no attribution the result is organic, holding just the id, isAttributed "false" and
        // source "organic".
        if (attribution == null) {
            params["isAttributed"] = "false"
            params["source"] = "organic"
            return params
        }

        params["isAttributed"] = attribution.isAttributed.toString()
        params["source"] = attribution.source
        attribution.matchType?.let { params["matchType"] = it }
        attribution.campaignName?.let { params["campaignName"] = it }
        attribution.link?.let { link ->
            params["linkId"] = link.id
            params["linkName"] = link.name
            // A link name overrides campaignName from the attribution; for campaignName "X" and
            // link name "Y", "Y" is kept.
            params["campaignName"] = link.name
        }
        attribution.appleAds?.let { apple ->
            params["appleCampaignId"] = apple.campaignId
            params["campaign"] = apple.campaignId
            // Overridden by utmSource below when present, and campaign is overridden by
            // utmCampaign.
            params["mediaSource"] = "apple_ads"
            apple.orgId?.let { params["appleOrgId"] = it }
            apple.adGroupId?.let { params["appleAdGroupId"] = it }
            apple.keywordId?.let { params["appleKeywordId"] = it }
            apple.adId?.let { params["appleAdId"] = it }
            apple.countryOrRegion?.let { params["appleCountryOrRegion"] = it }
            apple.claimType?.let { params["appleClaimType"] = it }
            apple.clickDate?.let { params["appleClickDate"] = it }
            apple.impressionDate?.let { params["appleImpressionDate"] = it }
            apple.conversionType?.let { params["appleConversionType"] = it }
            apple.supplyPlacement?.let { params["appleSupplyPlacement"] = it }
        }
        // The UTM source wins over the Apple Ads mediaSource because it is set later.
        attribution.utmSource?.let {
            params["utmSource"] = it
            params["mediaSource"] = it
        }
        attribution.utmMedium?.let { params["utmMedium"] = it }
        attribution.utmCampaign?.let {
            params["utmCampaign"] = it
            params["campaign"] = it
        }
        attribution.utmContent?.let { params["utmContent"] = it }
        attribution.utmTerm?.let { params["utmTerm"] = it }
        return params
    }

    // ─── Companion (Singleton) ────────────────────────

    public companion object {
        /**
         * Ordered levels; log drops a message whose level is below the configured one.
         */
        private const val LOG_DEBUG = 0
        private const val LOG_INFO = 1
        private const val LOG_WARN = 2
        private const val LOG_ERROR = 3

        /**
         * The per-event limit stays under the batch limit, so a single allowed event always fits
         * in a batch with its envelope.
         */
        private const val MAX_EVENT_BYTES = 90_000
        private const val MAX_BATCH_BYTES = 95_000
        private const val MAX_BATCH_EVENTS = 50
        /**
         * Minimum gap between automatic attribution refreshes in one process.
         */
        private const val ATTRIBUTION_REFRESH_INTERVAL_MS = 75_000L
        /**
         * Thirty minutes in milliseconds, the inactivity gap that starts a new session.
         */
        private const val SESSION_GAP_MS = 1_800_000L

        @Volatile
        private var sharedInstance: EvlaLia? = null

        @JvmStatic
        public fun shared(context: Context): EvlaLia {
            // Double-checked locking creates one instance per process; later context arguments are
            // ignored.
            return sharedInstance ?: synchronized(this) {
                // The application context is kept, so the singleton never holds on to an Activity.
                sharedInstance ?: EvlaLia(context.applicationContext).also {
                    sharedInstance = it
                }
            }
        }
    }
}
