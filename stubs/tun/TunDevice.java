/*
 * Stand-in for the TUN device under Robolectric, part 3: the system calls behind the shadows,
 * in libtun_device (tun_device.c beside this file).
 */
package com.pellario.client.tun;

final class TunDevice {
    /** Results below zero: the call would block, the descriptor is closed, or any other error. */
    static final int AGAIN = -1;
    static final int BAD_FD = -2;

    static {
        System.loadLibrary("tun_device");
    }

    private TunDevice() {}

    /** Turns fd into one end of a datagram socket pair; returns the other end. */
    static native int attach(int fd, boolean blocking);

    /** Sets ready[i] when fds[i] can be read (or is closed); returns how many are set. */
    static native int poll(int[] fds, int[] ready, int timeoutMs);

    static native int read(int fd, byte[] bytes, int offset, int count);

    static native int write(int fd, byte[] bytes, int offset, int count);
}
