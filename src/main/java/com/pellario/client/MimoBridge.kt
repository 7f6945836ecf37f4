package com.pellario.client

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

/**
 * MimoBridge — JNI-мост к libmimo_core.so (Rust ядро).
 *
 * Хранит единственный активный native handle, проксирует вызовы ядра
 * и разбирает события, приходящие из ядра через dispatchEvent().
 */
object MimoBridge {

    private const val TAG = "PellarioBridge"

    // ========================================================================
    // Status codes
    // ========================================================================

    /** Success */
    const val MIMO_OK = 0

    /** handle = 0 (invalid handle) */
    const val MIMO_ERR_NULL_HANDLE = -1

    /** NULL параметр */
    const val MIMO_ERR_NULL_PARAM = -2

    /** JSON config unparseable */
    const val MIMO_ERR_INVALID_JSON = -3

    /** Already connected */
    const val MIMO_ERR_ALREADY_CONN = -4

    /** Not connected */
    const val MIMO_ERR_NOT_CONN = -5

    /** Buffer too small */
    const val MIMO_ERR_BUFFER_TOO_SMALL = -6

    /** No packet available */
    const val MIMO_ERR_NO_PACKET = -7

    /** TLS failure */
    const val MIMO_ERR_TLS_FAIL = -8

    /** Authentication failure */
    const val MIMO_ERR_AUTH_FAIL = -9

    /** Quota exceeded */
    const val MIMO_ERR_QUOTA = -10

    /** Internal error */
    const val MIMO_ERR_INTERNAL = -99

    /** Panic в ядре */
    const val MIMO_ERR_PANIC = -100

    // ========================================================================
    // Event codes for Kotlin callbacks
    // ========================================================================

    /** MIMO_EVT_STATE_CHANGED — State machine transition */
    const val MIMO_EVT_STATE_CHANGED = 1

    /** MIMO_EVT_TUN_IP_ASSIGNED — IP/DNS/MTU получены от ядра */
    const val MIMO_EVT_TUN_IP_ASSIGNED = 2

    /** MIMO_EVT_STATS_UPDATE — Statistics refresh */
    const val MIMO_EVT_STATS_UPDATE = 3

    /** MIMO_EVT_FINGERPRINT_CHANGED — TLS profile applied */
    const val MIMO_EVT_FINGERPRINT_CHANGED = 4

    /** MIMO_EVT_PACKET_READY — New packet available */
    const val MIMO_EVT_PACKET_READY = 5

    /** MIMO_EVT_ERROR — Error notification */
    const val MIMO_EVT_ERROR = 6

    /** MIMO_EVT_KEY_ROTATED — Key rotation applied */
    const val MIMO_EVT_KEY_ROTATED = 7

    // ========================================================================
    // Singleton state
    // ========================================================================

    /**
     * Единственный активный handle.
     * handle = 0 → invalid / not created
     */
    @Volatile
    private var handle: Long = 0L

    /**
     * Data-plane calls hold the read lock while they use handle; destroyHandle holds the write
     * lock. onTunFdReady and requestDisconnect are also synchronized with each other.
     */
    private val handleLock = ReentrantReadWriteLock()

    /** CALLBACK — подписчик на события ядра */
    @Volatile
    private var eventListener: EventListener? = null

    /** Текущий активный profile (из MIMO_EVT_FINGERPRINT_CHANGED) */
    @Volatile
    var activeProfileId: String? = null
        private set

    /**
     * Последний использованный config JSON.
     * Сохраняется в setLastConfigJson() и onTunFdReady().
     */
    @Volatile
    private var lastConfigJson: String? = null

    /**
     * This returns whichever was set last, setLastConfigJson() or onTunFdReady().
     */
    fun getLastConfigJson(): String? = lastConfigJson

    fun setEventListener(listener: EventListener?) {
        eventListener = listener
    }

    /**
     * Обновляет lastConfigJson из ADB-теста без вызова mimo_create().
     */
    fun setLastConfigJson(configJson: String) {
        lastConfigJson = configJson
        // Only the length is logged, not the config content.
        Log.d(TAG, "lastConfigJson updated from ADB (${configJson.length} chars)")
    }

    /**
     * Callback interface для получения событий от ядра.
     * Методы соответствуют MIMO_EVT_*.
     */
    interface EventListener {
        /** MIMO_EVT_STATE_CHANGED */
        fun onStateChanged(
            state: String,
            stateName: String,
            prevState: String,
            prevStateName: String
        )

        /** MIMO_EVT_TUN_IP_ASSIGNED */
        fun onTunIpAssigned(
            tunIp: String,
            prefixLen: Int,
            dnsPrimary: String,
            dnsSecondary: String,
            mtu: Int,
            sessionIdHex: String
        )

        /** MIMO_EVT_STATS_UPDATE */
        fun onStatsUpdate(
            bytesSentSession: Long,
            bytesRecvSession: Long,
            txBps: Int,
            rxBps: Int,
            quotaRemaining: Long,
            sessionAgeSec: Int
        )

        /** MIMO_EVT_FINGERPRINT_CHANGED */
        fun onFingerprintChanged(fpId: String, fpName: String, ja3: String, ja4: String)

        /** MIMO_EVT_PACKET_READY */
        fun onPacketReady()

        /** MIMO_EVT_ERROR */
        fun onError(code: Int, name: String, message: String, fatal: Boolean)

        /** MIMO_EVT_KEY_ROTATED */
        fun onKeyRotated(rotateCounter: Int, rotateSeq: Long)
    }

    // ========================================================================
    // Загрузка нативной библиотеки
    // ========================================================================

    init {
        try {
            // A load failure is only logged. Later native calls then throw UnsatisfiedLinkError,
            // which getCoreVersion, validateConfig and selfTestJa3 catch, but the data-plane and
            // lifecycle methods do not.
            System.loadLibrary("mimo_core")
            Log.i(TAG, "libmimo_core.so loaded successfully")
        } catch (e: UnsatisfiedLinkError) {
            Log.e(TAG, "Failed to load libmimo_core.so: ${e.message}", e)
            // Не бросаем — класс должен загружаться и без нативной библиотеки
        }
    }

    // ========================================================================
    // External (native) method declarations
    // ========================================================================

    private external fun nativeMimoCreate(configJson: String): Long

    private external fun nativeMimoConnect(handle: Long, tunFd: Int): Int

    private external fun nativeMimoDisconnect(handle: Long): Int

    private external fun nativeMimoDestroy(handle: Long)

    private external fun nativeMimoLastError(handle: Long): String

    private external fun nativeMimoSendPacket(handle: Long, packet: ByteArray): Int

    private external fun nativeMimoRecvPacket(handle: Long, buf: ByteArray): Int

    private external fun nativeMimoSetFingerprint(handle: Long, profileJson: String): Int

    private external fun nativeMimoSetTunFd(handle: Long, tunFd: Int): Int

    private external fun nativeMimoVersion(): String

    private external fun nativeSelfTestJa3(): String

    // ========================================================================
    // dispatchEvent — вызывается из ядра через JNI callback
    // ========================================================================

    /**
     * Единая точка входа для всех событий от Rust ядра.
     *
     * @param eventType  MIMO_EVT_* код
     * @param dataJson   JSON строка с параметрами события
     */
    @JvmStatic
    fun dispatchEvent(eventType: Int, dataJson: String?) {
        // Only the first 120 characters of the payload are logged.
        Log.d(TAG, "dispatchEvent: type=$eventType data=${dataJson?.take(120)}")

        try {
            when (eventType) {

                MIMO_EVT_STATE_CHANGED -> {
                    val data = parseJson(dataJson) ?: return
                    // An event without state_name is dropped, while a missing prev_state_name
                    // becomes an empty string.
                    val stateName = data["state_name"] as? String ?: return
                    val prevStateName = data["prev_state_name"] as? String ?: ""

                    MimoVpnService.onStateChanged(stateName, prevStateName)
                    // The listener receives the state name in both the state and stateName slots,
                    // and prevStateName in both previous slots, because only the names are read
                    // from the payload.
                    eventListener?.onStateChanged(stateName, stateName, prevStateName, prevStateName)
                }

                MIMO_EVT_TUN_IP_ASSIGNED -> {
                    val data = parseJson(dataJson) ?: return

                    // Without tun_ip the whole event is dropped, and neither the service nor the
                    // listener hears of it.
                    val tunIp = data["tun_ip"] as? String ?: return
                    val prefixLen = (data["prefix_len"] as? Number)?.toInt() ?: 16
                    val dnsPrimary = data["dns_primary"] as? String ?: "1.1.1.1"
                    val dnsSecondary = data["dns_secondary"] as? String ?: "8.8.8.8"
                    val mtu = (data["mtu"] as? Number)?.toInt() ?: 1380
                    val sessionIdHex = data["session_id_hex"] as? String ?: ""
                    val exitIp = data["exit_ip"] as? String ?: ""
                    val exitCountry = data["exit_country"] as? String ?: ""
                    val exitCountryCode = data["exit_country_code"] as? String ?: ""

                    // The service receives the exit location fields but not dnsSecondary or the
                    // session id; the listener receives the reverse.
                    MimoVpnService.onTunIpAssigned(
                        tunIp, prefixLen, dnsPrimary, mtu, exitIp, exitCountry, exitCountryCode
                    )

                    // Перенастройка TUN выполняется на главном потоке
                    val mainHandler = Handler(Looper.getMainLooper())
                    // Reconfiguration is posted to the main looper, so it runs after this method
                    // returns and usually after the listener below has been notified.
                    mainHandler.post {
                        Log.i(TAG, "TUN_IP_ASSIGNED: $tunIp/$prefixLen  dns=$dnsPrimary  mtu=$mtu")
                        MimoVpnService.getInstance()?.reconfigureTunAndStartBridge(
                            tunIp, prefixLen, dnsPrimary, dnsSecondary, mtu
                        )
                    }

                    eventListener?.onTunIpAssigned(
                        tunIp, prefixLen, dnsPrimary, dnsSecondary, mtu, sessionIdHex
                    )
                }

                /**
                 * bytes_sent_session / bytes_recv_session — трафик текущей сессии
                 */
                MIMO_EVT_STATS_UPDATE -> {
                    val data = parseJson(dataJson) ?: return

                    val bytesSentSession = (data["bytes_sent_session"] as? Number)?.toLong() ?: 0L
                    val bytesRecvSession = (data["bytes_recv_session"] as? Number)?.toLong() ?: 0L
                    val txBps = (data["tx_bps"] as? Number)?.toInt() ?: 0
                    val rxBps = (data["rx_bps"] as? Number)?.toInt() ?: 0
                    // A missing quota becomes Long.MAX_VALUE, so its absence never reads as an
                    // exhausted quota.
                    val quotaRemaining = (data["quota_remaining"] as? Number)?.toLong() ?: Long.MAX_VALUE
                    val sessionAgeSec = (data["session_age_sec"] as? Number)?.toInt() ?: 0

                    // The service takes sessionAgeSec as the third argument, unlike the listener,
                    // which takes it last.
                    MimoVpnService.onStatsUpdate(
                        bytesSentSession,
                        bytesRecvSession,
                        sessionAgeSec,
                        txBps,
                        rxBps
                    )
                    eventListener?.onStatsUpdate(
                        bytesSentSession, bytesRecvSession, txBps, rxBps,
                        quotaRemaining, sessionAgeSec
                    )
                }

                MIMO_EVT_FINGERPRINT_CHANGED -> {
                    val data = parseJson(dataJson) ?: return
                    val fpId = data["fp_id"] as? String ?: ""
                    val fpName = data["fp_name"] as? String ?: ""
                    val ja3 = data["ja3"] as? String ?: ""
                    val ja4 = data["ja4"] as? String ?: ""

                    // A missing fp_id sets this to an empty string rather than leaving the
                    // previous id.
                    activeProfileId = fpId

                    Log.i(TAG, "Fingerprint changed: $fpId  ja3=$ja3")
                    eventListener?.onFingerprintChanged(fpId, fpName, ja3, ja4)
                }

                // This event carries no payload to parse, so it fires even when the data is null.
                MIMO_EVT_PACKET_READY -> {
                    eventListener?.onPacketReady()
                }

                MIMO_EVT_ERROR -> {
                    val data = parseJson(dataJson) ?: return

                    // A missing or non-numeric code is reported as MIMO_ERR_INTERNAL.
                    val code = (data["code"] as? Number)?.toInt() ?: MIMO_ERR_INTERNAL
                    val name = data["name"] as? String ?: "UNKNOWN"
                    val message = data["message"] as? String ?: ""
                    // Only a JSON boolean counts. A string "true" or the number 1 is treated as
                    // non-fatal.
                    val fatal = data["fatal"] as? Boolean ?: false

                    Log.e(TAG, "Rust Core error: code=$code name=$name msg=$message fatal=$fatal")

                    MimoVpnService.onError(message, fatal)

                    eventListener?.onError(code, name, message, fatal)

                    // After a fatal error the service also receives a synthetic DISCONNECTED
                    // transition from ACTIVE; the native handle is not destroyed here.
                    if (fatal) {
                        // Фатальная ошибка → DISCONNECTED
                        MimoVpnService.onStateChanged("DISCONNECTED", "ACTIVE")
                    }
                }

                MIMO_EVT_KEY_ROTATED -> {
                    val data = parseJson(dataJson) ?: return
                    val rotateCounter = (data["rotate_counter"] as? Number)?.toInt() ?: 0
                    val rotateSeq = (data["rotate_seq"] as? Number)?.toLong() ?: 0L

                    Log.i(TAG, "Key rotated: counter=$rotateCounter seq=$rotateSeq")
                    eventListener?.onKeyRotated(rotateCounter, rotateSeq)
                }

                else -> {
                    Log.d(TAG, "Unknown event type: $eventType data=$dataJson")
                }
            }
        } catch (e: Exception) {
            // Every exception from parsing or the handlers is caught here, so none propagates back
            // into the native caller.
            Log.e(TAG, "Exception in dispatchEvent(type=$eventType): ${e.message}", e)
        }
    }

    // ========================================================================
    // Public API — getCoreVersion / validateConfig / selfTestJa3
    // ========================================================================

    /**
     * Возвращает версию Rust ядра.
     */
    fun getCoreVersion(): String {
        return try {
            nativeMimoVersion()
        } catch (e: UnsatisfiedLinkError) {
            // Ядро не загружено — не крашимся
            Log.w(TAG, "getCoreVersion: JNI not implemented yet — ${e.message}")
            "JNI_NOT_IMPLEMENTED"
        }
    }

    /**
     * Валидирует config JSON через ядро: пробный mimo_create() с последующим destroy.
     */
    fun validateConfig(configJson: String): Boolean {
        return try {
            // This trial handle is never stored in handle, so validation does not disturb an
            // active session.
            val h = nativeMimoCreate(configJson)
            if (h == 0L) {
                false
            } else {
                nativeMimoDestroy(h)
                true
            }
        } catch (e: UnsatisfiedLinkError) {
            Log.w(TAG, "validateConfig: JNI not implemented yet — ${e.message}")
            false
        }
    }

    /**
     * Запускает self-test JA3 расчёта через Rust ядро.
     */
    fun selfTestJa3(): String {
        return try {
            nativeSelfTestJa3()
        } catch (e: UnsatisfiedLinkError) {
            // Ядро не загружено — self_test недоступен
            "SKIP: JNI not implemented yet (${e.message})"
        } catch (e: Throwable) {
            "SKIP: unexpected error (${e.message})"
        }
    }

    // ========================================================================
    // Public API — Data-plane
    // ========================================================================

    /**
     * Отправляет IP-пакет в ядро.
     *
     * @return результат ядра или MIMO_ERR_NULL_HANDLE, если handle не создан
     */
    fun sendPacket(packet: ByteArray): Int {
        // The volatile field is read once into a local, so the zero check and the native call use
        // the same value.
        val h = handle
        if (h == 0L) return MIMO_ERR_NULL_HANDLE
        return handleLock.read { if (handle == h) nativeMimoSendPacket(h, packet) else MIMO_ERR_NULL_HANDLE }
    }

    /**
     * Читает IP-пакет из ядра.
     *
     * @return полученный пакет или null, если пакета нет / ошибка
     */
    fun recvPacket(): ByteArray? {
        val h = handle
        if (h == 0L) return null
        // 65535 is the largest IPv4 packet the 16-bit total-length field allows, so one buffer
        // holds any single packet.
        val buf = ByteArray(65535)
        val len = handleLock.read { if (handle == h) nativeMimoRecvPacket(h, buf) else 0 }
        // Any result of 0 or less, including MIMO_ERR_NO_PACKET and other errors, becomes null.
        // For example, a result of 60 yields a 60-byte copy.
        return if (len > 0) buf.copyOf(len)
        else null
    }

    /**
     * Передаёт raw TUN fd в Rust ядро.
     */
    fun setTunFd(fd: Int) {
        val h = handle
        // With no handle the fd is silently ignored, and the native status is discarded.
        if (h == 0L) return
        handleLock.read { if (handle == h) nativeMimoSetTunFd(h, fd) }
    }

    /**
     * Читает пакет из ядра в предоставленный буфер.
     * Return: результат ядра, 0 если handle не создан
     */
    fun recvPacketInto(buf: ByteArray): Int {
        val h = handle
        // This returns 0 with no handle, not MIMO_ERR_NULL_HANDLE as sendPacket does, so callers
        // cannot tell this case from an empty read.
        if (h == 0L) return 0
        return handleLock.read { if (handle == h) nativeMimoRecvPacket(h, buf) else 0 }
    }

    /**
     * Устанавливает TLS fingerprint.
     */
    fun setFingerprint(profileJson: String): Int {
        val h = handle
        if (h == 0L) return MIMO_ERR_NULL_HANDLE
        return handleLock.read { if (handle == h) nativeMimoSetFingerprint(h, profileJson) else MIMO_ERR_NULL_HANDLE }
    }

    // ========================================================================
    // Lifecycle callbacks — вызываются из MimoVpnService
    // ========================================================================

    /**
     * Создаёт handle и запускает соединение.
     * JNI call: mimo_create(configJson) → handle; mimo_connect(handle, tunFd)
     */
    @Synchronized
    fun onTunFdReady(tunFd: Int, configJson: String) {
        Log.i(TAG, "onTunFdReady: fd=$tunFd")
        // This is stored before creation is attempted, so getLastConfigJson() returns this config
        // even when mimo_create() fails below.
        lastConfigJson = configJson
        // Всегда destroy предыдущий handle (идемпотентный вызов)
        destroyHandle()

        // mimo_create(json) → handle (0 = ошибка)
        val newHandle = nativeMimoCreate(configJson)
        // On creation failure the service is told DISCONNECTED with IDLE as the previous state,
        // and handle stays 0.
        if (newHandle == 0L) {
            // No handle exists yet, so the error text is requested with handle 0.
            val err = nativeMimoLastError(0L)
            Log.e(TAG, "mimo_create() failed: $err")
            MimoVpnService.onStateChanged("DISCONNECTED", "IDLE")
            return
        }
        handle = newHandle
        Log.d(TAG, "mimo_create() OK, handle=$newHandle")

        val connStatus = nativeMimoConnect(newHandle, tunFd)
        if (connStatus != MIMO_OK) {
            val err = nativeMimoLastError(newHandle)
            Log.e(TAG, "mimo_connect() failed ($connStatus): $err")
            // On connect failure the new handle is destroyed and reset to 0, so later data-plane
            // calls return early, and the service is told DISCONNECTED as on creation failure.
            destroyHandle()
            MimoVpnService.onStateChanged("DISCONNECTED", "CONNECTING")
            return
        }
        Log.i(TAG, "mimo_connect() started successfully")
    }

    /**
     * Разрывает соединение и освобождает handle.
     * JNI call: mimo_disconnect(handle)
     */
    @Synchronized
    fun requestDisconnect() {
        val h = handle
        if (h == 0L) {
            Log.d(TAG, "requestDisconnect: no active handle")
            return
        }
        Log.i(TAG, "mimo_disconnect() called")
        // The handle is destroyed whatever status disconnect returns.
        val status = nativeMimoDisconnect(h)
        if (status != MIMO_OK) {
            Log.w(TAG, "mimo_disconnect() returned $status")
        }
        destroyHandle()
    }

    // ========================================================================
    // Internal lifecycle helpers
    // ========================================================================

    private fun destroyHandle() = handleLock.write {
        // Under the write lock no other call is using the handle, and the field is reset to 0
        // before the lock is released, so a given handle is destroyed once.
        val h = handle
        if (h != 0L) {
            nativeMimoDestroy(h)
            handle = 0L
            Log.d(TAG, "handle destroyed")
        }
    }

    // ========================================================================
    // JSON parsing helper (internal)
    // ========================================================================

    private fun parseJson(dataJson: String?): Map<String, Any?>? {
        // Null or blank data yields null, and every event that needs a payload then returns
        // without notifying anyone.
        if (dataJson.isNullOrBlank()) return null
        return try {
            val json = JSONObject(dataJson)
            val map = mutableMapOf<String, Any?>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // org.json returns JSONObject.NULL for a JSON null, so the `as?` casts in
                // dispatchEvent fail and the field's default applies.
                map[key] = json.get(key)
            }
            map
        } catch (e: JSONException) {
            Log.w(TAG, "parseJson failed: ${e.message} for input: ${dataJson.take(200)}")
            null
        }
    }
}
