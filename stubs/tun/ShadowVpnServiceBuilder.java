/*
 * Stand-in for the TUN device under Robolectric, part 1: a shadow of VpnService.Builder, which
 * cannot run on the JVM. It keeps what the service sets, and establish() hands out a descriptor
 * that carries whole IP packets both ways; the other end, the kernel's side, is a Tun for the
 * harness. Registered for all tests in robolectric.properties.
 */
package com.pellario.client.tun;

import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** Every TUN that establish() handed out, oldest first. */
    public static final List<Tun> established = new CopyOnWriteArrayList<>();

    @RealObject private VpnService.Builder realBuilder;
    private final Tun tun = new Tun();

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        tun.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        tun.addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        tun.routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        tun.excludedRoutes.add(prefix.toString());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        tun.dnsServers.add(address);
        return realBuilder;
    }

    /** Like the device, refuses a package that is not installed. */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        tun.disallowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setBlocking(boolean blocking) {
        tun.blocking = blocking;
        return realBuilder;
    }

    /** Null while the app is not prepared as a VPN, as on a device. */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        File file = File.createTempFile("tun", null);
        file.deleteOnExit();
        ParcelFileDescriptor descriptor =
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        tun.kernelFd = TunDevice.attach(descriptor.getFd(), tun.blocking);
        if (tun.kernelFd < 0) throw new IOException("socketpair failed");
        established.add(tun);
        return descriptor;
    }

    /** One established TUN: what the service set, and the kernel's side of its descriptor. */
    public static final class Tun {
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> excludedRoutes = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();
        public final List<String> disallowedApps = new ArrayList<>();
        public int mtu;
        boolean blocking = true;
        int kernelFd = -1;

        /** A packet that an app sent: the service reads it from its descriptor. */
        public void kernelWrite(byte[] packet) throws IOException {
            if (TunDevice.write(kernelFd, packet, 0, packet.length) < 0) throw new IOException("write failed");
        }

        /** The next packet that the service wrote to its descriptor, or null after timeoutMs. */
        public byte[] kernelRead(int timeoutMs) throws IOException {
            int[] ready = new int[1];
            if (TunDevice.poll(new int[] {kernelFd}, ready, timeoutMs) <= 0) return null;
            byte[] buf = new byte[65535];
            int n = TunDevice.read(kernelFd, buf, 0, buf.length);
            if (n < 0) throw new IOException("read failed");
            return java.util.Arrays.copyOf(buf, n);
        }
    }
}
