/*
 * Stand-in for the TUN device under Robolectric, part 2: android.system.Os.poll, read and write,
 * which do nothing there, do real I/O on the descriptors, so the service's TX/RX bridge runs as
 * written. Only readability is polled for, the one event the bridge asks about. Registered for
 * all tests in robolectric.properties.
 */
package com.pellario.client.tun;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(Os.class)
public class ShadowOs {

    @Implementation
    protected static int poll(StructPollfd[] fds, int timeoutMs) throws ErrnoException {
        int[] numbers = new int[fds.length];
        int[] ready = new int[fds.length];
        for (int i = 0; i < fds.length; i++) numbers[i] = number(fds[i].fd);
        int n = check("poll", TunDevice.poll(numbers, ready, timeoutMs));
        for (int i = 0; i < fds.length; i++) {
            fds[i].revents = (short) (ready[i] != 0 ? OsConstants.POLLIN : 0);
        }
        return n;
    }

    @Implementation
    protected static int read(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount)
            throws ErrnoException {
        return check("read", TunDevice.read(number(fd), bytes, byteOffset, byteCount));
    }

    @Implementation
    protected static int write(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount)
            throws ErrnoException {
        return check("write", TunDevice.write(number(fd), bytes, byteOffset, byteCount));
    }

    private static int number(FileDescriptor fd) {
        return ReflectionHelpers.getField(fd, "fd");
    }

    private static int check(String call, int result) throws ErrnoException {
        if (result >= 0) return result;
        int errno = result == TunDevice.AGAIN ? OsConstants.EAGAIN
                : result == TunDevice.BAD_FD ? OsConstants.EBADF : OsConstants.EIO;
        throw new ErrnoException(call, errno);
    }
}
