/*
 * Stand-in for the TUN device under Robolectric, part 4: the system calls behind TunDevice.java.
 * A TUN descriptor is one end of an AF_UNIX datagram socket pair, so whole packets pass both ways.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdlib.h>
#include <sys/socket.h>
#include <unistd.h>

static jint failure(void) {
    return errno == EAGAIN || errno == EWOULDBLOCK ? -1 : errno == EBADF ? -2 : -3;
}

JNIEXPORT jint JNICALL
Java_com_pellario_client_tun_TunDevice_attach(JNIEnv *env, jclass cls, jint fd, jboolean blocking) {
    int sv[2];
    if (socketpair(AF_UNIX, SOCK_DGRAM, 0, sv) < 0) return failure();
    if (dup2(sv[0], fd) < 0) {
        close(sv[0]);
        close(sv[1]);
        return failure();
    }
    close(sv[0]);
    if (!blocking) fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
    return sv[1];
}

JNIEXPORT jint JNICALL
Java_com_pellario_client_tun_TunDevice_poll(JNIEnv *env, jclass cls, jintArray fds, jintArray ready,
                                            jint timeout_ms) {
    jsize n = (*env)->GetArrayLength(env, fds);
    jint *numbers = (*env)->GetIntArrayElements(env, fds, NULL);
    struct pollfd *p = calloc(n, sizeof *p);
    jint *flags = calloc(n, sizeof *flags);
    int count = 0;
    for (jsize i = 0; i < n; i++) {
        /* A closed descriptor reads as ready, as POLLNVAL would, so its reader sees EBADF. */
        if (numbers[i] < 0) { flags[i] = 1; count++; }
        p[i].fd = numbers[i];
        p[i].events = POLLIN;
    }
    int r = count;
    if (count == 0) {
        do r = poll(p, n, timeout_ms); while (r < 0 && errno == EINTR);
        for (jsize i = 0; r > 0 && i < n; i++) flags[i] = p[i].revents != 0;
    }
    (*env)->ReleaseIntArrayElements(env, fds, numbers, JNI_ABORT);
    (*env)->SetIntArrayRegion(env, ready, 0, n, flags);
    free(p);
    free(flags);
    return r < 0 ? failure() : r;
}

JNIEXPORT jint JNICALL
Java_com_pellario_client_tun_TunDevice_read(JNIEnv *env, jclass cls, jint fd, jbyteArray bytes,
                                            jint offset, jint count) {
    jbyte *buf = malloc(count > 0 ? count : 1);
    ssize_t r = read(fd, buf, count);
    if (r < 0) r = failure();
    else (*env)->SetByteArrayRegion(env, bytes, offset, r, buf);
    free(buf);
    return r;
}

JNIEXPORT jint JNICALL
Java_com_pellario_client_tun_TunDevice_write(JNIEnv *env, jclass cls, jint fd, jbyteArray bytes,
                                             jint offset, jint count) {
    jbyte *buf = malloc(count > 0 ? count : 1);
    (*env)->GetByteArrayRegion(env, bytes, offset, count, buf);
    ssize_t r = write(fd, buf, count);
    free(buf);
    return r < 0 ? failure() : r;
}
