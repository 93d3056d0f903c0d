/*
 * Runs an Android media playback service that owns one player and one media session, and routes
 * controller binds, media-button intents and notification actions to that session. onCreate builds
 * everything in order: the buffer target from preferences, then load control, bandwidth meter,
 * player, session and notification provider. The sessionsById map is guarded by lock and shared by
 * registerSession, unregisterSession, onBind and handleStartCommand. Playback goes through
 * startPlayback and stopPlayback, which compare currentMediaId with loadedMediaId, while
 * getCurrentPositionMs smooths the reported position through positionEstimator. onDestroy releases
 * the pending idle stop, the background engine, the session, the holder and the player, and then
 * calls releaseResources.
 */
package com.synonex.audio_stream_player.service

import B1.d_2

import D0.f_2
import D0.h_2

import G2.e_2

import G4.a_2

import I4.b_2
import I4.c_2

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.BaseBundle
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.Display
import android.view.WindowManager

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import c0.F_2
import c0.G_2
import c0.N
import c0.O_2
import c0.l0_2
import c0.z_2

import com.google.common.util.concurrent.ListenableFuture

import h0.i_2

import io.appmetrica.analytics.impl.dp

import j0.E_2
import j0.g_2
import j0.k

import java.util.Arrays
import java.util.Objects
import java.util.concurrent.Executor

import k0.l_2

import o5.n_2

import s1.B1_2
import s1.F0_2
import s1.K1_2
import s1.a1_2
import s1.b1_2
import s1.c1_2
import s1.m_2
import s1.n0_2
import s1.o0_2
import s1.t0_2
import s1.v0_2

import t1.C_2
import t1.H_2
import t1.J_2

import z0.p_2

/**
 * Also a LifecycleOwner: each Service callback pushes the matching Lifecycle.Event through
 * lifecycleOwner, so observers see create, start, stop and destroy in the same order as the
 * service.
 */
open class PlaybackService : Service(), LifecycleOwner {

    companion object {
        const val DEFAULT_FLAGS = 0

        @JvmField
        val DEFAULT_INDEX = 0

        @Volatile
        @JvmField
        var bufferTargetMs: Long = 50000L

        /**
         * Maps the player onto three states and broadcasts only on a change. A true L() gives 3,
         * whatever else holds; otherwise A() with d() == 2 or loading gives 2; anything else gives
         * 1. Example: L() false, A() true, isLoading true gives 2, and if playerState is already 2
         * nothing is sent.
         */
        @JvmStatic
        fun updatePlayerState(service: PlaybackService) {
            val player = service.player ?: return
            val newState = when {
                player.L() -> 3
                player.A() && (player.d() == 2 || player.isLoading) -> 2
                else -> 1
            }
            // Returning here keeps controllers from getting a repeated PLAYER_STATE event for a
            // state they already have.
            if (newState == service.playerState) return
            service.playerState = newState
            val evt = Bundle()
            evt.putString("value", A.e_2.B(newState))
            service.broadcastEvent(evt, "audio_stream_player.evt.PLAYER_STATE")
        }

        /**
         * Builds controller info for a media-button intent. The package comes from the intent's
         * component when present, otherwise from the fixed service-action string. The intent
         * extras and a session-id hint go into the hints bundle.
         */
        @JvmStatic
        fun createMediaButtonControllerInfo(intent: Intent): t0_2 {
            val component = intent.component
            val packageName =
                if (component != null) component.packageName else "androidx.media3.session.MediaSessionService"
            val hints = Bundle()
            hints.putString("androidx.media3.session.hint.controller_info_type", "android.intent.action.MEDIA_BUTTON")
            val extras = intent.extras
            if (extras != null) {
                hints.putBundle("androidx.media3.session.hint.intent_extras", extras)
            }
            val data = intent.data
            if (data != null) {
                F0_2.E
                val pathSegments = data.pathSegments
                hints.putString(
                    "androidx.media3.session.hint.session_id",
                    if (Objects.equals(data.scheme, "androidx")
                        && Objects.equals(data.authority, "media3.session") && !pathSegments.isEmpty()
                    ) pathSegments[0] else ""
                )
            }
            return t0_2(J_2(packageName, -1, -1), 1011000300, 10, false, null, hints)
        }

        /**
         * Null title, artist or album is replaced before assignment, so the builder never holds
         * null for them; artwork is set only when bytes are given.
         */
        @JvmStatic
        fun buildMediaMetadata(album: String?, artist: String?, title: String?, artworkData: ByteArray?): O_2 {
            val builder = N()
            builder.a = title ?: ""
            builder.b = artist ?: ""
            builder.c = album ?: ""
            if (artworkData != null) {
                builder.b(artworkData, 3)
            }
            return O_2(builder)
        }
    }

    @JvmField
    val lifecycleOwner: e_2 = e_2(this)
    final override val lifecycle: Lifecycle
        get() = lifecycleOwner.b as LifecycleRegistry
    /**
     * Guards every read and write of sessionsById; the posted follow-up work runs outside it.
     */
    @JvmField
    val lock = Any()
    @JvmField
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Keyed by session.a.i, so two different sessions with the same id cannot both be registered.
     */
    @JvmField
    val sessionsById = t.e_2<String, v0_2>(0)

    @JvmField
    var sessionStub: b1_2? = null
    @JvmField
    var mediaSessionManager: n0_2? = null

    /**
     * Rejects a released session and a different session already holding the same id; registering
     * the same instance again passes the check and only rewrites the map entry.
     */
    fun registerSession(session: v0_2) {
        android.support.v4.media.session.b_2.s(session, "session must not be null")
        val released = session.a.m()
        android.support.v4.media.session.b_2.j("session is already released", !released)
        val currentSession: v0_2?
        synchronized(lock) {
            currentSession = sessionsById[session.a.i]
            android.support.v4.media.session.b_2.j(
                "Session ID should be unique",
                currentSession == null || currentSession === session
            )
            sessionsById[session.a.i] = session
        }
        // The a1_2 callback with 0 is posted only on first registration, so a repeat call from
        // onBind or handleStartCommand does not trigger it twice.
        if (currentSession == null) {
            f0.J_2.W(mainHandler, a1_2(this, session, 0))
        }
    }

    /**
     * Rebuilds the custom button list from canSkipPrevious and canSkipNext and pushes it to the
     * session, so it must be called again after either flag changes. With both flags false, an
     * empty list is still pushed. The extra dp update is sent only when session.a.h() returns a
     * controller.
     */
    fun updateMediaButtonPreferences() {
        val session = mediaSession
        if (session == null) {
            return
        }
        val buttons = g3.N.o()
        if (canSkipPrevious) {
            val prevButton = s1.c_2(57413)
            prevButton.d(K1_2(Bundle.EMPTY, "audio_stream_player.SKIP_PREV"))
            val cmds = Arrays.copyOf(intArrayOf(2, 6), 2)
            prevButton.i = l3.a_2(cmds, cmds.size)
            prevButton.f = "Previous"
            buttons.c(prevButton.a())
        }
        if (canSkipNext) {
            val nextButton = s1.c_2(57412)
            nextButton.d(K1_2(Bundle.EMPTY, "audio_stream_player.SKIP_NEXT"))
            val cmds = Arrays.copyOf(intArrayOf(3, 6), 2)
            nextButton.i = l3.a_2(cmds, cmds.size)
            nextButton.f = "Next"
            buttons.c(nextButton.a())
        }
        // The list is built first and then copied with g3.N.r, so the session receives a separate
        // list from the builder.
        val prefs = buttons.g()
        android.support.v4.media.session.b_2.s(prefs, "media button preferences must not be null")
        val immutablePrefs = g3.N.r(prefs)
        session.a.u(j.p_2(session.a, 24, immutablePrefs))
        val controller = session.a.h()
        if (controller != null) {
            val cmds2 = A.h_2.R()
            val slots = A.h_2.P(canSkipNext, canSkipPrevious)
            session.a.u(dp(session.a, controller, cmds2, slots, 4))
        }
    }

    fun containsSession(session: v0_2): Boolean {
        synchronized(lock) {
            return sessionsById.containsKey(session.a.i)
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while other threads register
     * or unregister sessions.
     */
    val allSessions: ArrayList<v0_2>
        get() {
            synchronized(lock) {
                return ArrayList(sessionsById.values)
            }
        }

    /**
     * Fails if the id is not registered; after removal it posts the a1_2 callback with 1, the
     * counterpart of the 0 posted by registerSession.
     */
    fun unregisterSession(session: v0_2) {
        android.support.v4.media.session.b_2.s(session, "session must not be null")
        synchronized(lock) {
            android.support.v4.media.session.b_2.j("session not found", sessionsById.containsKey(session.a.i))
            sessionsById.remove(session.a.i)
        }
        f0.J_2.W(mainHandler, a1_2(this, session, 1))
    }

    /**
     * Does nothing before a session exists. Any exception while sending is logged and not
     * rethrown, so callers such as updatePlayerState never fail because of a broadcast.
     */
    fun broadcastEvent(eventData: Bundle, eventName: String) {
        val session = mediaSession
        if (session == null) {
            return
        }
        try {
            val resultKey = K1_2(Bundle.EMPTY, eventName)
            session.a.u(E4.b_2(session.a, resultKey, eventData, 19))
        } catch (e: Exception) {
            Log.w("PlaybackService", "broadcast " + eventName + " failed: " + e.message)
        }
    }

    /**
     * When either count is above zero, broadcastOrScheduleStop sends the event instead of arming
     * the idle stop.
     */
    @JvmField
    var clientCount: Int = 0
    @JvmField
    var listenerCount: Int = 0

    /**
     * onDestroy removes idleStopRunnable from this handler so the delayed stop cannot fire after
     * teardown.
     */
    @JvmField
    val delayedHandler = Handler(Looper.getMainLooper())

    @JvmField
    val idleStopRunnable: d_2 = d_2(7, this)

    /**
     * Returns true when the event was sent to connected clients. Returns false when nobody is
     * counted, in which case the idle stop is armed instead and no event is sent.
     */
    fun broadcastOrScheduleStop(eventName: String): Boolean {
        if (clientCount > 0 || listenerCount > 0) {
            broadcastEvent(Bundle.EMPTY, eventName)
            return true
        }

        // Cancel any pending stop and re-schedule it after an idle period of 30 s
        delayedHandler.removeCallbacks(idleStopRunnable)
        delayedHandler.postDelayed(idleStopRunnable, 30000L)
        return false
    }

    /**
     * Becomes true only when a start intent's uid matches the manager's g. While it is false, an
     * intent that cannot be routed terminates the service.
     */
    @JvmField
    var isStartIdValid: Boolean = false

    /**
     * Creates the manager once; sessionContext is used only on that first call and ignored
     * afterwards. When it is null, a default m_2 is built from the application context. The check
     * on providerBuilder.b before building, together with setting it to true after, marks the
     * builder as used once.
     */
    fun getOrCreateMediaSessionImpl(sessionContext: m_2?): n0_2 {
        if (this.mediaSessionManager == null) {
            val ctx = sessionContext ?: run {
                android.support.v4.media.session.b_2.s(baseContext, "Accessing service context before onCreate()")
                val providerBuilder = f0.t_2(1, applicationContext)
                android.support.v4.media.session.b_2.x(!providerBuilder.b)
                val built = m_2(providerBuilder)
                providerBuilder.b = true
                built
            }
            // The manager is constructed with notificationProvider, so the provider is created
            // here if handleStartCommand has not created it already.
            if (this.notificationProvider == null) {
                this.notificationProvider = I4.e_2(this)
            }
            this.mediaSessionManager = n0_2(this, ctx, this.notificationProvider!!)
        }
        return this.mediaSessionManager!!
    }

    @JvmField
    var lastNotificationTag: String? = null

    @JvmField
    var sessionTag: String? = null

    @Volatile
    @JvmField
    var userAgent: String = "audio_stream_player/0.0.108"

    /**
     * currentMediaId is the item asked for and loadedMediaId the one last handed to the player;
     * startPlayback reloads only when the two differ.
     */
    @JvmField
    var currentMediaId: String? = null

    @JvmField
    var loadedMediaId: String? = null

    @Volatile
    @JvmField
    var customHeaders: kotlin.collections.HashMap<Any?, Any?> = kotlin.collections.HashMap()

    /**
     * Metadata with every text field set by buildMediaMetadata from nulls and no artwork;
     * createMediaItem attaches it to every item it builds.
     */
    @JvmField
    var defaultMetadata: O_2 =
        buildMediaMetadata(
            null,
            null,
            null,
            null
        )

    @Volatile
    @JvmField
    var positionCacheMs: Long = 0

    @Volatile
    @JvmField
    var positionCacheTimeMs: Long = 0

    @Volatile
    @JvmField
    var isPositionCached: Boolean = false

    @Volatile
    @JvmField
    var lastPositionUpdateMs: Long = 0

    @JvmField
    var stopRequested: Boolean = false

    /**
     * Read only by updateMediaButtonPreferences; changing it has no visible effect until that
     * method runs again.
     */
    @JvmField
    var canSkipNext: Boolean = false

    @JvmField
    var canSkipPrevious: Boolean = false

    /**
     * Int.MAX_VALUE means createMediaItem adds no G_2 setting at all; any other value selects the
     * ttlMs rule there.
     */
    @JvmField
    var cacheSizeMb: Int = Int.MAX_VALUE

    /**
     * Holds the last position sample: a marks that a sample exists, b whether playback was running
     * then, c the estimate, d the elapsed-realtime timestamp, and e the speed. The speed starts at
     * 1.0 and is reset through a() whenever a new item is loaded or playback stops.
     */
    @JvmField
    val positionEstimator = K4.a_2().apply { e = 1.0f }
    /**
     * Starts at 1, the same value updatePlayerState yields for an idle player, so a first idle
     * check sends no event.
     */
    @JvmField
    var playerState = 1

    /**
     * Null before onCreate builds it and after onDestroy releases it; every method that uses it
     * checks for null first.
     */
    @JvmField
    var player: E_2? = null
    @JvmField
    var playbackHolder: a_2? = null
    @JvmField
    var bandwidthMeter: h_2? = null
    @JvmField
    var mediaSession: v0_2? = null
    /**
     * Both listeners are attached in onCreate and detached in onDestroy before the player is
     * released.
     */
    @JvmField
    val playerListener: b_2 = b_2(this)
    @JvmField
    val analyticsListener: c_2 = c_2(this)

    @JvmField
    var notificationProvider: I4.e_2? = null

    /**
     * Returns the builder, not a finished item, so the caller must call a() on it. A null
     * uriString leaves the uri unset.
     */
    fun createMediaItem(uriString: String?): z_2 {
        val builder = z_2()
        builder.b = if (uriString == null) null else Uri.parse(uriString)
        builder.k = defaultMetadata
        // Worked values: -5 gives 5 * 4000 = 20000 ms, 0 or 7 gives 600000 ms, and Int.MAX_VALUE
        // skips the block.
        val offsetSetting = cacheSizeMb
        if (offsetSetting != Int.MAX_VALUE) {
            // Values of -1 and below count back in steps of 4000 ms.
            val ttlMs: Long = if (offsetSetting <= -1) -offsetSetting.toLong() * 4000L else 600000L
            val bldr = F_2()
            bldr.a = ttlMs
            builder.l = G_2(bldr).a()
        }
        return builder
    }

    /**
     * Returns 0 without a player. Otherwise it takes the raw position clamped to at least 0 and
     * combines it with the window's start offset through K4.a_2.b. When playback has been running
     * across two calls, it then extrapolates from the previous estimate.
     */
    fun getCurrentPositionMs(): Long {
        val p = player ?: return 0L
        val raw = Math.max(0L, p.h())

        val timeline = p.p0()
        // The offset is 0 when timeline.p() is true, when the current index is outside 0 until
        // timeline.o(), or when the window reports -9223372036854775807.
        val windowStartOffset: Long =
            if (timeline.p()) 0L
            else {
                val windowIdx = p.Z()
                if (windowIdx < 0 || windowIdx >= timeline.o()) 0L
                else {
                    val window = l0_2()
                    timeline.n(windowIdx, window)
                    val offset = f0.J_2.i0(window.p)
                    if (offset == -9223372036854775807L) 0L else offset
                }
            }

        val playWhenReady = p.L()
        val playbackSpeed = p.g().a
        val now = SystemClock.elapsedRealtime()
        val estimator = positionEstimator

        val measured = Math.max(0L, K4.a_2.b(raw, windowStartOffset))
        // Extrapolation needs an earlier sample, playback running now, and playback running at
        // that sample. Example: 500 ms elapsed at a stored speed of 2.0 gives 1000, which K4.a_2.b
        // combines with the old estimate; the result is never below the measured value.
        if (estimator.a && playWhenReady && estimator.b) {
            // Advance the last estimate by the elapsed time scaled with the last known speed.
            val elapsed = Math.max(0L, now - estimator.d)
            val lastSpeed = estimator.e
            // A stored speed that is NaN, infinite, zero or negative counts as 1.0, so elapsed
            // time is never scaled to nothing or to a negative.
            val scaled = elapsed.toDouble() * (if (!lastSpeed.isFinite() || lastSpeed <= 0.0f) 1.0f else lastSpeed)
            // A double at or above 2^63 cannot be rounded into a Long, so it is pinned to
            // Long.MAX_VALUE instead.
            val advanced = if (scaled >= 9.223372036854776E18) Long.MAX_VALUE else Math.round(scaled)
            estimator.c = Math.max(measured, K4.a_2.b(estimator.c, advanced))
            val estimate = estimator.c
            estimator.d = now
            // The current speed is stored for the next call; the elapsed time just used was scaled
            // by the previous speed.
            estimator.e = if (!playbackSpeed.isFinite() || playbackSpeed <= 0.0f) 1.0f else playbackSpeed
            estimator.b = true
            return estimate
        }
        // Reseed path, taken on the first call, while paused, and on the first call after
        // resuming: it returns the measured value exactly and restarts extrapolation from it.
        estimator.a = true
        estimator.b = playWhenReady
        estimator.c = measured
        estimator.d = now
        estimator.e = if (!playbackSpeed.isFinite() || playbackSpeed <= 0.0f) 1.0f else playbackSpeed
        return measured
    }

    /**
     * ON_CREATE goes to observers before the framework's onCreate runs.
     */
    fun dispatchCreateLifecycle() {
        lifecycleOwner.r(Lifecycle.Event.ON_CREATE)
        super.onCreate()
    }

    /**
     * The intent is not read and the result is always null; onBind ignores the return value.
     */
    fun dispatchStartLifecycle(intent: Intent): IBinder? {
        lifecycleOwner.r(Lifecycle.Event.ON_START)
        return null
    }

    /**
     * sessionStub must exist before onBind can return it for the session action.
     */
    fun initializeService() {
        dispatchCreateLifecycle()
        this.sessionStub = b1_2(this)
    }

    /**
     * ON_STOP is sent before ON_DESTROY, so observers see the usual order even if no stop happened
     * earlier.
     */
    fun dispatchDestroyLifecycle() {
        lifecycleOwner.r(Lifecycle.Event.ON_STOP)
        lifecycleOwner.r(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    /**
     * Runs the destroy lifecycle, then releases the manager. For the stub it clears its a, removes
     * its handler's messages, passes each listener in h to B1_2.i and then clears h, and finally
     * drops the stub.
     */
    fun releaseResources() {
        dispatchDestroyLifecycle()
        if (mediaSessionManager != null) {
            mediaSessionManager!!.b()
        }
        if (sessionStub != null) {
            sessionStub!!.a.clear()
            sessionStub!!.b.removeCallbacksAndMessages(null)
            for (listener in sessionStub!!.h) {
                B1_2.i(listener)
            }
            sessionStub!!.h.clear()
            sessionStub = null
        }
    }

    /**
     * A null action binds nothing, the session-service action returns sessionStub, and the browse
     * action registers mediaSession and binds its legacy stub. Any other action returns null.
     */
    final override fun onBind(intent: Intent): IBinder? {
        f0.J_2.a
        dispatchStartLifecycle(intent)
        val action = intent.action
        if (action == null) {
            return null
        }
        if (action == "androidx.media3.session.MediaSessionService") {
            return sessionStub!!
        }
        if (action == "android.media.browse.MediaBrowserService") {
            if (TextUtils.isEmpty("android.media.session.MediaController")) {
                throw IllegalArgumentException("packageName should be nonempty")
            }
            Bundle.EMPTY
            val session = mediaSession
            if (session != null) {
                registerSession(session)
                val impl = session.a
                val legacyStub: c1_2
                // Creating the legacy stub under impl.a, with a null check, keeps concurrent binds
                // from building two stubs for one session.
                synchronized(impl.a) {
                    if (impl.x == null) {
                        val legacyUid: H_2 = (impl.h.n.b as C_2).c
                        val stub = c1_2(impl)
                        stub.a(legacyUid)
                        impl.x = stub
                    }
                    legacyStub = impl.x
                }
                return legacyStub.onBind(Intent("android.media.browse.MediaBrowserService"))
            }
        }
        return null
    }

    /**
     * Order matters: the buffer target is set before load control uses it, the player is built
     * before the session wraps it, and updateMediaButtonPreferences runs last because it needs
     * mediaSession.
     */
    final override fun onCreate() {
        initializeService()
        Log.d("PlaybackService", "onCreate")
        val audioAttrs = c0.d_2(2, 0, 1, 1, 0, false, true)

        // Buffer target from preferences, clamped to 1100..112000 ms.
        bufferTargetMs = Math.max(
            1100L,
            Math.min(112000L, getSharedPreferences("audio_stream_player.buffer", 0).getLong("target_ms", 50000L))
        )
        // bufMs fits in an Int because the clamp above caps it at 112000.
        val bufMs = bufferTargetMs.toInt()
        val targetBufferBytes = hashMapOf(l_2.c.a to 144179200)
        // Example: bufMs 50000 gives playbackBufferMs 1000 and rebufferMs 2000, while bufMs 1100
        // gives 1000 and 1100, so neither can exceed bufMs.
        val playbackBufferMs = Math.min(1000, bufMs)
        val rebufferMs = Math.min(2000, bufMs)
        // Each g_2.a call passes a value and its label together with a second value and that
        // value's label; with the min() calls above, every first value is at least its second.
        g_2.a(playbackBufferMs, "bufferForPlaybackMs", 0, "0")
        g_2.a(rebufferMs, "bufferForPlaybackAfterRebufferMs", 0, "0")
        g_2.a(bufMs, "minBufferMs", playbackBufferMs, "bufferForPlaybackMs")
        g_2.a(bufMs, "minBufferMs", rebufferMs, "bufferForPlaybackAfterRebufferMs")
        g_2.a(bufMs, "maxBufferMs", bufMs, "minBufferMs")
        val loadControl = g_2(
            f_2(), bufMs, bufMs,
            bufMs, bufMs,
            playbackBufferMs, playbackBufferMs,
            rebufferMs, rebufferMs, true,
            targetBufferBytes
        )

        // Key 0 gets 1000000, and seven other keys get the -9223372036854775807 marker; the map is
        // passed to the bandwidth meter built next.
        val initialBitrates = HashMap<Int, Long>(8)
        initialBitrates[0] = 1000000L
        initialBitrates[2] = -9223372036854775807L
        initialBitrates[3] = -9223372036854775807L
        initialBitrates[4] = -9223372036854775807L
        initialBitrates[5] = -9223372036854775807L
        initialBitrates[10] = -9223372036854775807L
        initialBitrates[9] = -9223372036854775807L
        initialBitrates[7] = -9223372036854775807L
        val meter = h_2(applicationContext, initialBitrates)
        bandwidthMeter = meter

        val dataSourceFactory = I4.e_2(this)
        val mediaSourceFactory = p_2(dataSourceFactory)
        val playerBuilder = j0.l_2(this, k(2, this), k(3, mediaSourceFactory))
        // Every setter on playerBuilder is preceded by a check on its E flag, the same guard
        // pattern used for providerBuilder.
        android.support.v4.media.session.b_2.x(!playerBuilder.E)
        playerBuilder.f = k(0, loadControl)
        android.support.v4.media.session.b_2.x(!playerBuilder.E)
        playerBuilder.k = audioAttrs
        playerBuilder.l = true
        android.support.v4.media.session.b_2.x(!playerBuilder.E)
        playerBuilder.o = true
        android.support.v4.media.session.b_2.x(!playerBuilder.E)
        playerBuilder.m = 2
        playerBuilder.n = true
        android.support.v4.media.session.b_2.x(!playerBuilder.E)
        // The meter must be a different object from D0.e_2.a before it is installed in the
        // builder.
        android.support.v4.media.session.b_2.k(meter !== D0.e_2.a)
        playerBuilder.g = k(1, meter)
        player = playerBuilder.a()
        player!!.s(this.playerListener)
        Log.i("PlaybackService", "buffer target configured: $bufMs ms")

        this.playbackHolder = a_2()

        // The analytics listener is added through player.s.f; onDestroy removes it through the
        // same path with e().
        player!!.s.f.a(this.analyticsListener)

        // Static reads kept for their class initialization.
        o0_2.o
        J4.a_2.c
        val sessionPlayer = J4.a_2(player)
        val builder = o0_2(this, sessionPlayer)
        builder.d = A.h_2(8, this)

        // With no launch intent for this package, no session activity is set on the builder.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val sessionActivity: PendingIntent?
        if (launchIntent == null) {
            sessionActivity = null
        } else {
            launchIntent.addFlags(805306368)
            sessionActivity = PendingIntent.getActivity(this, 0, launchIntent, 201326592)
        }
        if (sessionActivity != null) {
            // From API 31, the PendingIntent is checked to be an activity intent before the
            // builder accepts it.
            if (Build.VERSION.SDK_INT >= 31) {
                android.support.v4.media.session.b_2.k(sessionActivity.isActivity)
            }
            builder.e = sessionActivity
        }
        // Marks the session builder as used; the n check runs first, so the builder is finished
        // only once.
        android.support.v4.media.session.b_2.x(!builder.n)
        builder.n = true

        v0_2.c
        val bitmapLimit = F0_2.F.get() as Int
        val context = builder.a
        if (builder.h == null) {
            val baseLoader = U1.z_2(context, 9, 0.toByte())
            // The base loader's b is one less than twice the limit: a limit of 4 gives 7.
            baseLoader.b = bitmapLimit * 2 - 1
            builder.h = i_2(baseLoader)
        }
        val limitedLoader = U1.z_2(bitmapLimit, 14, builder.h)
        builder.h = limitedLoader
        // Only on API 29, the loader is wrapped again with size limits computed once and kept in
        // the static o0_2.o, so later instances reuse them.
        if (Build.VERSION.SDK_INT == 29) {
            val sizeCache = o0_2.o
            var maxSizes = sizeCache.get() as l3.a_2?
            if (maxSizes == null) {
                // Bitmap size limits derived from the display size in both orientations.
                val display: Display = context.getSystemService(WindowManager::class.java).defaultDisplay
                val size = Point()
                display.getSize(size)
                val realSize = Point()
                display.getRealSize(realSize)
                val realHeight = realSize.y
                val realWidth = realSize.x
                // Example: a display size of 1080x2200 with a real size of 1080x2400 gives a
                // rotated point of 2400x880. The two limits are then max(180, 366) = 366 and
                // max(400, 146) = 400.
                val rotated = Point(realHeight - (realWidth - size.x), realWidth - (realHeight - size.y))
                maxSizes = l3.a_2(
                    intArrayOf(Math.max(size.x / 6, size.y / 6), Math.max(rotated.x / 6, rotated.y / 6)),
                    2
                )
                sizeCache.set(maxSizes)
            }
            builder.h = n_2(limitedLoader, maxSizes, false)
        }
        builder.h = r2.k(builder.h)
        this.mediaSession = v0_2(
            builder.a,
            builder.c,
            builder.b,
            builder.e,
            builder.j,
            builder.k,
            builder.l,
            builder.d,
            builder.f,
            builder.g,
            builder.h,
            builder.i,
            builder.m,
        )
        val providerBuilder = f0.t_2(1, this)
        providerBuilder.d = s1.l_2(1)
        providerBuilder.e = "audio_stream_player"
        providerBuilder.a = android.R.string.unknownName
        android.support.v4.media.session.b_2.x(!providerBuilder.b)
        val mediaNotificationProvider = m_2(providerBuilder)
        providerBuilder.b = true
        mediaNotificationProvider.g = android.R.drawable.ic_media_play

        // The provider is handed over on the main looper through mainHandler, after onCreate
        // returns.
        f0.J_2.W(mainHandler, j.p_2(this, 28, mediaNotificationProvider))

        updateMediaButtonPreferences()
    }

    final override fun onStart(intent: Intent?, startId: Int) {
        lifecycleOwner.r(Lifecycle.Event.ON_START)
        super.onStart(intent, startId)
    }

    /**
     * handleStartCommand's result is discarded; the framework always receives 2.
     */
    final override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handleStartCommand(intent, flags, startId)
        return 2
    }

    /**
     * The service stays when a player exists and A() is true; otherwise, including when there is
     * no player, it stops itself.
     */
    final override fun onTaskRemoved(intent: Intent?) {
        val p = player
        if (p != null && p.A()) {
            return
        }
        stopSelf()
    }

    /**
     * Handles media-button and custom-notification intents by first finding the session whose a.b
     * equals the intent's data uri, then falling back to mediaSession, which is registered as a
     * side effect. Without any session, the service terminates unless a start was already
     * validated. Every path returns 1.
     */
    fun handleStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        if (intent != null) {
            if (this.notificationProvider == null) {
                this.notificationProvider = I4.e_2(this)
            }
            val data = intent.data
            if ("android.intent.action.MEDIA_BUTTON" == intent.action
                || "androidx.media3.session.CUSTOM_NOTIFICATION_ACTION" == intent.action
            ) {
                var session: v0_2? = null
                if (data != null) {
                    session = synchronized(lock) {
                        var match: v0_2? = null
                        for (candidate in sessionsById.values) {
                            if (Objects.equals(candidate.a.b, data)) {
                                match = candidate
                                break
                            }
                        }
                        match
                    }
                }
                if (session == null) {
                    createMediaButtonControllerInfo(intent)
                    session = mediaSession
                    if (session == null) {
                        if (!isStartIdValid) {
                            terminateService()
                        }
                        return 1
                    }
                    registerSession(session)
                }
                // Media-button intents are posted onto the session's handler l and are not handled
                // on this call's thread.
                if ("android.intent.action.MEDIA_BUTTON" == intent.action) {
                    val impl = session.a
                    impl.l.post(j.p_2(impl, 27, intent))
                } else {
                    val extras: BaseBundle? = intent.extras
                    @Suppress("DEPRECATION")
                    val actionValue =
                        if (extras != null) extras.get("androidx.media3.session.EXTRAS_KEY_CUSTOM_NOTIFICATION_ACTION") else null
                    val customAction = actionValue as? String
                    // A custom action is used only when the extra is a String; otherwise handling
                    // stops here and, as above, an unvalidated service terminates.
                    if (customAction == null) {
                        if (!isStartIdValid) {
                            terminateService()
                        }
                        return 1
                    }
                    val extras1: BaseBundle? = intent.extras
                    @Suppress("DEPRECATION")
                    val actionExtrasValue =
                        if (extras1 != null) extras1.get("androidx.media3.session.EXTRAS_KEY_CUSTOM_NOTIFICATION_ACTION_EXTRAS") else null
                    // Missing extras, or extras that are not a Bundle, are replaced with
                    // Bundle.EMPTY.
                    val actionExtras = if (actionExtrasValue is Bundle) actionExtrasValue else Bundle.EMPTY
                    val manager = getOrCreateMediaSessionImpl(null)
                    val controllerInfo = manager.c(session)
                    // When the manager gives no controller info for the session, the custom action
                    // is dropped.
                    if (controllerInfo != null) {
                        f0.J_2.W(session.a.l, dp(manager, session, customAction, actionExtras, controllerInfo))
                    }
                }
            }
            // The uid is checked only until a start has been validated once; a mismatch logs the
            // message and terminates the service.
            if (!isStartIdValid && intent.hasExtra("androidx.media3.session.intent.uid")) {
                val startUid = intent.getStringExtra("androidx.media3.session.intent.uid")
                isStartIdValid = Objects.equals(getOrCreateMediaSessionImpl(null).g, startUid)
                if (!isStartIdValid) {
                    f0.a_2.m("MSessionService", "Terminating service that was started by a stale start intent")
                    terminateService()
                }
            }
        }
        return 1
    }

    /**
     * Asks the manager whether to run in the foreground, then chains its notification update with
     * B0.c_2(18) on the y.c_2.c executor. Any Throwable from that chain is handled by the c1.j_2
     * fallback. The returned future is the catching one.
     */
    fun updateNotification(session: v0_2, startInForegroundRequired: Boolean) = run {
        val shouldRunInForeground = getOrCreateMediaSessionImpl(null).d(startInForegroundRequired)
        val manager = getOrCreateMediaSessionImpl(null)
        val future: ListenableFuture<*> = m3.N.g(
            X2.b_2.l(L3.j_2(manager, session, shouldRunInForeground)),
            B0.c_2(18),
            y.c_2.c(this)
        )
        val fallback = c1.j_2(1, this)
        val executor: Executor = y.c_2.c(this)
        m3.c_2.l
        val catchingFuture = m3.b_2(future, Throwable::class.java, fallback)
        future.addListener(catchingFuture, d0.f_2.w(executor, catchingFuture))
        catchingFuture
    }

    /**
     * Clearing loadedMediaId makes the next startPlayback load the item again, even when the id
     * has not changed.
     */
    fun stopPlayback() {
        positionEstimator.a()
        val p = player
        if (p != null) {
            p.stop()
            loadedMediaId = null
        }
    }

    /**
     * A new id resets the estimator, loads the item and calls a(). The same id calls a() only when
     * d() == 1. In every case U() follows; with no id or no player, nothing happens.
     */
    fun startPlayback() {
        val mediaId = currentMediaId
        val p = player
        if (mediaId != null && p != null) {
            if (mediaId != loadedMediaId) {
                positionEstimator.a()
                p.d0(createMediaItem(currentMediaId).a())
                p.a()
                loadedMediaId = currentMediaId
            } else if (p.d() == 1) {
                p.a()
            }
            p.U()
        }
    }

    /**
     * Passes the manager's id and notification pair to f0.J_2.c0, releases the manager, and then
     * calls stopForeground. stopSelf runs in finally, so the service stops on every path,
     * including the rethrow.
     */
    fun terminateService() {
        try {
            val foreground = getOrCreateMediaSessionImpl(null).a(this)
            f0.J_2.c0(this, foreground.first as Int, foreground.second as Notification)
            getOrCreateMediaSessionImpl(null).b()
            stopForeground(1)
        } catch (e: IllegalStateException) {
            // Only ForegroundServiceStartNotAllowedException on API 31 and above is absorbed, by
            // posting o0.f_2 to the main handler; every other IllegalStateException is rethrown.
            if (Build.VERSION.SDK_INT < 31 || e !is ForegroundServiceStartNotAllowedException) {
                throw e
            }
            mainHandler.post(o0.f_2(4, this))
        } finally {
            stopSelf()
        }
    }

    /**
     * Cancels the idle stop before anything else, so the runnable cannot run during teardown.
     */
    final override fun onDestroy() {
        Log.d("PlaybackService", "onDestroy")
        delayedHandler.removeCallbacks(idleStopRunnable)
        val engine = z6.b_2.a
        if (engine != null) {
            Log.i("BackgroundIsolate", "stopping background isolate")
            // The static engine reference is cleared before a() is called on it, so other code
            // reading z6.b_2.a no longer sees it while it shuts down.
            z6.b_2.a = null
            engine.a()
        }
        val sess = mediaSession
        if (sess != null) {
            try {
                // The id is removed from the shared v0_2.d under v0_2.c before the session's v()
                // runs; an exception from either step still leads to mediaSession being cleared.
                synchronized(v0_2.c) { v0_2.d.remove(sess.a.i) }
                sess.a.v()
            } catch (ex: Exception) {
                // Failures while releasing the session are ignored.
            }
            mediaSession = null
        }
        if (playbackHolder != null) {
            val loadCtrl = playbackHolder!!.b
            if (null != loadCtrl) {
                try {
                    loadCtrl.s()
                } catch (ignored: Exception) {
                }
                playbackHolder!!.b = null
            }
            playbackHolder = null
        }
        if (player != null) {
            // Listeners are detached before L1() and z1(), so the player does not call back into
            // this service while it is torn down.
            player!!.S(this.playerListener)
            val current = player!!
            current.L1()
            current.s.f.e(this.analyticsListener)
            player!!.z1()
            this.player = null
        }

        // Runs last; it calls super.onDestroy and then clears the manager and stub, after the
        // player and session are already gone.
        releaseResources()
    }
}
