/*
 * Stand-in for libmimo_core, the product's native VPN core (a TLS-mimicking tunnel and its
 * server), which is not in this repository. It implements the JNI functions that MimoBridge
 * declares so that the app's code runs: it parses the config, plays a session that assigns a
 * tunnel address from its own pool, answers ICMP echo requests as the far end of the tunnel
 * would, counts traffic and reports it through MimoBridge.dispatchEvent. There is no network
 * and no TLS here.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MIMO_OK                   0
#define MIMO_ERR_NULL_HANDLE     -1
#define MIMO_ERR_INVALID_JSON    -3
#define MIMO_ERR_ALREADY_CONN    -4
#define MIMO_ERR_NOT_CONN        -5
#define MIMO_ERR_BUFFER_TOO_SMALL -6
#define MIMO_ERR_NO_PACKET       -7
#define MIMO_ERR_AUTH_FAIL       -9

#define EVT_STATE_CHANGED        1
#define EVT_TUN_IP_ASSIGNED      2
#define EVT_STATS_UPDATE         3
#define EVT_FINGERPRINT_CHANGED  4
#define EVT_ERROR                6

typedef struct packet {
    struct packet *next;
    int len;
    unsigned char data[];
} packet;

typedef struct {
    pthread_mutex_t lock;
    char host[256];
    char token[512];
    char fp_id[128];
    int mtu;
    int tun_fd;
    int connected;
    time_t started;
    long long bytes_sent;
    long long bytes_recv;
    packet *head, *tail;
    char last_error[256];
} session;

static jclass g_bridge;
static jmethodID g_dispatch;
static jclass g_json;
static jmethodID g_json_new, g_json_opt_string, g_json_opt_int;
static char g_last_error[256] = "";
static int g_next_host = 0;

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    /* Cached here: a FindClass on another thread would not see the app's class loader. */
    jclass bridge = (*env)->FindClass(env, "com/pellario/client/MimoBridge");
    jclass json = (*env)->FindClass(env, "org/json/JSONObject");
    if (bridge == NULL || json == NULL) return JNI_ERR;
    g_bridge = (*env)->NewGlobalRef(env, bridge);
    g_json = (*env)->NewGlobalRef(env, json);
    g_dispatch = (*env)->GetStaticMethodID(env, g_bridge, "dispatchEvent", "(ILjava/lang/String;)V");
    g_json_new = (*env)->GetMethodID(env, g_json, "<init>", "(Ljava/lang/String;)V");
    g_json_opt_string = (*env)->GetMethodID(env, g_json, "optString",
                                            "(Ljava/lang/String;)Ljava/lang/String;");
    g_json_opt_int = (*env)->GetMethodID(env, g_json, "optInt", "(Ljava/lang/String;I)I");
    return JNI_VERSION_1_6;
}

static void dispatch(JNIEnv *env, int type, const char *json) {
    jstring data = (*env)->NewStringUTF(env, json);
    (*env)->CallStaticVoidMethod(env, g_bridge, g_dispatch, type, data);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, data);
}

/* Parses text with the platform's org.json; NULL when it is not a JSON object. */
static jobject parse_json(JNIEnv *env, jstring text) {
    if (text == NULL) return NULL;
    jobject obj = (*env)->NewObject(env, g_json, g_json_new, text);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return obj;
}

static void json_string(JNIEnv *env, jobject obj, const char *key, char *out, size_t size) {
    jstring k = (*env)->NewStringUTF(env, key);
    jstring v = (*env)->CallObjectMethod(env, obj, g_json_opt_string, k);
    const char *s = (*env)->GetStringUTFChars(env, v, NULL);
    snprintf(out, size, "%s", s);
    (*env)->ReleaseStringUTFChars(env, v, s);
    (*env)->DeleteLocalRef(env, v);
    (*env)->DeleteLocalRef(env, k);
}

/* Copies s into out as the inside of a JSON string. */
static void json_escape(const char *s, char *out, size_t size) {
    size_t n = 0;
    for (; *s && n + 7 < size; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') { out[n++] = '\\'; out[n++] = c; }
        else if (c < 0x20) n += snprintf(out + n, size - n, "\\u%04x", c);
        else out[n++] = c;
    }
    out[n] = 0;
}

/* The stand-in server takes a token that is base64 (standard or URL-safe alphabet). */
static int is_base64(const char *t) {
    size_t len = strlen(t), data = 0, pad = 0;
    for (size_t i = 0; i < len; i++) {
        char c = t[i];
        if (c == '=') { pad++; continue; }
        if (pad > 0) return 0;
        if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ||
              c == '+' || c == '/' || c == '-' || c == '_')) return 0;
        data++;
    }
    return data > 0 && pad <= 2 && data % 4 != 1 && (pad == 0 || (data + pad) % 4 == 0);
}

static void report_fingerprint(JNIEnv *env, session *s) {
    char fp[300], json[400];
    json_escape(s->fp_id, fp, sizeof fp);
    snprintf(json, sizeof json, "{\"fp_id\":\"%s\"}", fp);
    dispatch(env, EVT_FINGERPRINT_CHANGED, json);
}

static session *of(jlong handle) { return (session *) (intptr_t) handle; }

static void clear_queue(session *s) {
    while (s->head) {
        packet *p = s->head;
        s->head = p->next;
        free(p);
    }
    s->tail = NULL;
}

JNIEXPORT jlong JNICALL
Java_com_pellario_client_MimoBridge_nativeMimoCreate(JNIEnv *env, jobject thiz, jstring config) {
    jobject obj = parse_json(env, config);
    if (obj == NULL) {
        snprintf(g_last_error, sizeof g_last_error, "config is not a JSON object");
        return 0;
    }
    session *s = calloc(1, sizeof *s);
    json_string(env, obj, "server_host", s->host, sizeof s->host);
    json_string(env, obj, "token_b64", s->token, sizeof s->token);
    json_string(env, obj, "fingerprint_id", s->fp_id, sizeof s->fp_id);
    jstring key = (*env)->NewStringUTF(env, "tun_mtu");
    s->mtu = (*env)->CallIntMethod(env, obj, g_json_opt_int, key, 1380);
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, obj);
    if (s->host[0] == 0 || s->token[0] == 0) {
        snprintf(g_last_error, sizeof g_last_error, "config has no %s",
                 s->host[0] == 0 ? "server_host" : "token_b64");
        free(s);
        return 0;
    }
    pthread_mutex_init(&s->lock, NULL);
    s->tun_fd = -1;
    return (jlong) (intptr_t) s;
}

JNIEXPORT jint JNICALL
Java_com_pellario_client_MimoBridge_nativeMimoConnect(JNIEnv *env, jobject thiz, jlong handle, jint fd) {
    session *s = of(handle);
    if (s == NULL) return MIMO_ERR_NULL_HANDLE;
    if (s->connected) return MIMO_ERR_ALREADY_CONN;
    s->tun_fd = fd;
    dispatch(env, EVT_STATE_CHANGED,
             "{\"state_name\":\"CONNECTING\",\"prev_state_name\":\"IDLE\"}");
    if (!is_base64(s->token)) {
        snprintf(s->last_error, sizeof s->last_error, "server refused the token");
        dispatch(env, EVT_ERROR, "{\"code\":-9,\"name\":\"AUTH_FAIL\","
                                 "\"message\":\"server refused the token\",\"fatal\":true}");
        return MIMO_ERR_AUTH_FAIL;
    }
    report_fingerprint(env, s);
    char host[520], json[1024];
    json_escape(s->host, host, sizeof host);

    int n = g_next_host++ % 250;
    snprintf(json, sizeof json,
             "{\"tun_ip\":\"10.77.1.%d\",\"prefix_len\":16,\"dns_primary\":\"10.77.0.1\","
             "\"mtu\":%d,\"session_id_hex\":\"%08x\",\"exit_ip\":\"%s\"}",
             n + 2, s->mtu, (unsigned) (intptr_t) s, host);
    pthread_mutex_lock(&s->lock);
    s->connected = 1;
    s->started = time(NULL);
    s->bytes_sent = s->bytes_recv = 0;
    pthread_mutex_unlock(&s->lock);
    dispatch(env, EVT_TUN_IP_ASSIGNED, json);
    dispatch(env, EVT_STATE_CHANGED,
             "{\"state_name\":\"ACTIVE\",\"prev_state_name\":\"CONNECTING\"}");
    return MIMO_OK;
}

JNIEXPORT jint JNICALL
Java_com_pellario_client_MimoBridge_nativeMimoDisconnect(JNIEnv *env, jobject thiz, jlong handle) {
    session *s = of(handle);
    if (s == NULL) return MIMO_ERR_NULL_HANDLE;
    pthread_mutex_lock(&s->lock);
    int was = s->connected;
    s->connected = 0;
    clear_queue(s);
    pthread_mutex_unlock(&s->lock);
    return was ? MIMO_OK : MIMO_ERR_NOT_CONN;
}

JNIEXPORT void JNICALL
Java_com_pellario_client_MimoBridge_nativeMimoDestroy(JNIEnv *env, jobject thiz, jlong handle) {
    session *s = of(handle);
    if (s == NULL) return;
    clear_queue(s);
    pthread_mutex_destroy(&s->lock);
    free(s);
}

JNIEXPORT jstring JNICALL
Java_com_pellario_client_MimoBridge_nativeMimoLastError(JNIEnv *env, jobject thiz, jlong handle) {
    session *s = of(handle);
    return (*env)->NewStringUTF(env, s == NULL ? g_last_error : s->last_error);
}

static unsigned short checksum(const unsigned char *p, int len) {
    unsigned long sum = 0;
    for (int i = 0; i + 1 < len; i += 2) sum += (p[i] << 8) | p[i + 1];
    if (len & 1) sum += p[len - 1] << 8;
    while (sum >> 16) sum = (sum & 0xffff) + (sum >> 16);
    return (unsigned short) ~sum;
}

static void put16(unsigned char *p, unsigned short v) { p[0] = v >> 8; p[1] = v & 0xff; }

/* The far end's answer to an IPv4 ICMP echo request, or NULL for any other packet. */
static packet *echo_reply(const unsigned char *in, int len) {
    if (len < 20 || (in[0] >> 4) != 4) return NULL;
    int ihl = (in[0] & 0x0f) * 4;
    int total = (in[2] << 8) | in[3];
    if (total > len) total = len;
    if (ihl < 20 || total < ihl + 8 || in[9] != 1 || in[ihl] != 8) return NULL;
    packet *p = malloc(sizeof *p + total);
    p->next = NULL;
    p->len = total;
    unsigned char *out = p->data;
    memcpy(out, in, total);
    memcpy(out + 12, in + 16, 4);
    memcpy(out + 16, in + 12, 4);
    out[8] = 64;
    put16(out + 10, 0);
    put16(out + 10, checksum(out, ihl));
    out[ihl] = 0;
    put16(out + ihl + 2, 0);
    put16(out + ihl + 2, checksum(out + ihl, total - ihl));
    return p;
}

JNIEXPORT jint JNICALL
Java_com_pellario_client_MimoBridge_nativeMimoSendPacket(JNIEnv *env, jobject thiz, jlong handle,
                                                         jbyteArray packet_bytes) {
    session *s = of(handle);
    if (s == NULL) return MIMO_ERR_NULL_HANDLE;
    jsize len = (*env)->GetArrayLength(env, packet_bytes);
    jbyte *bytes = (*env)->GetByteArrayElements(env, packet_bytes, NULL);
    packet *reply = echo_reply((unsigned char *) bytes, len);
    (*env)->ReleaseByteArrayElements(env, packet_bytes, bytes, JNI_ABORT);

    char json[200];
    pthread_mutex_lock(&s->lock);
    int connected = s->connected;
    if (connected) {
        s->bytes_sent += len;
        if (reply != NULL) s->bytes_recv += reply->len;
        snprintf(json, sizeof json,
                 "{\"bytes_sent_session\":%lld,\"bytes_recv_session\":%lld,\"session_age_sec\":%ld}",
                 s->bytes_sent, s->bytes_recv, (long) (time(NULL) - s->started));
    }
    pthread_mutex_unlock(&s->lock);
    if (!connected) {
        free(reply);
        return MIMO_ERR_NOT_CONN;
    }
    /* Reported before the answer can be received. */
    dispatch(env, EVT_STATS_UPDATE, json);
    if (reply != NULL) {
        pthread_mutex_lock(&s->lock);
        if (s->tail) s->tail->next = reply; else s->head = reply;
        s->tail = reply;
        pthread_mutex_unlock(&s->lock);
    }
    return MIMO_OK;
}

JNIEXPORT jint JNICALL
Java_com_pellario_client_MimoBridge_nativeMimoRecvPacket(JNIEnv *env, jobject thiz, jlong handle,
                                                         jbyteArray buf) {
    session *s = of(handle);
    if (s == NULL) return MIMO_ERR_NULL_HANDLE;
    pthread_mutex_lock(&s->lock);
    packet *p = s->head;
    if (p == NULL) {
        pthread_mutex_unlock(&s->lock);
        return MIMO_ERR_NO_PACKET;
    }
    if (p->len > (*env)->GetArrayLength(env, buf)) {
        pthread_mutex_unlock(&s->lock);
        return MIMO_ERR_BUFFER_TOO_SMALL;
    }
    s->head = p->next;
    if (s->head == NULL) s->tail = NULL;
    pthread_mutex_unlock(&s->lock);
    int len = p->len;
    (*env)->SetByteArrayRegion(env, buf, 0, len, (jbyte *) p->data);
    free(p);
    return len;
}

JNIEXPORT jint JNICALL
Java_com_pellario_client_MimoBridge_nativeMimoSetFingerprint(JNIEnv *env, jobject thiz, jlong handle,
                                                             jstring profile) {
    session *s = of(handle);
    if (s == NULL) return MIMO_ERR_NULL_HANDLE;
    jobject obj = parse_json(env, profile);
    if (obj == NULL) return MIMO_ERR_INVALID_JSON;
    json_string(env, obj, "fp_id", s->fp_id, sizeof s->fp_id);
    (*env)->DeleteLocalRef(env, obj);
    report_fingerprint(env, s);
    return MIMO_OK;
}

JNIEXPORT jint JNICALL
Java_com_pellario_client_MimoBridge_nativeMimoSetTunFd(JNIEnv *env, jobject thiz, jlong handle, jint fd) {
    session *s = of(handle);
    if (s == NULL) return MIMO_ERR_NULL_HANDLE;
    s->tun_fd = fd;
    return MIMO_OK;
}

JNIEXPORT jstring JNICALL
Java_com_pellario_client_MimoBridge_nativeMimoVersion(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "0.0.0-stand-in");
}

JNIEXPORT jstring JNICALL
Java_com_pellario_client_MimoBridge_nativeSelfTestJa3(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "SKIP: the stand-in core has no TLS stack");
}
