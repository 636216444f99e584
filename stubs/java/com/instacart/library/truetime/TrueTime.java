package com.instacart.library.truetime;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for TrueTime of the truetime-android library (instacart), which no registry serves.
 * initialize() asks the configured NTP hosts in turn (plain SNTP over UDP port 123) for the time
 * and keeps the offset from the device clock; now() returns the device clock corrected by that
 * offset and throws IllegalStateException until initialize() has succeeded.
 */
public class TrueTime {

    private static final TrueTime INSTANCE = new TrueTime();
    /** Seconds from 1900-01-01 (NTP epoch) to 1970-01-01. */
    private static final long NTP_EPOCH_OFFSET_SECONDS = 2208988800L;

    private static volatile Long offsetMillis = null;

    private final List<String> ntpHosts = new ArrayList<>();
    private int connectionTimeoutMillis = 30_000;
    private float rootDelayMaxMillis = 100f;

    public static TrueTime build() {
        return INSTANCE;
    }

    public static Date now() {
        Long offset = offsetMillis;
        if (offset == null) {
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        }
        return new Date(System.currentTimeMillis() + offset);
    }

    public synchronized TrueTime withConnectionTimeout(int timeoutInMillis) {
        connectionTimeoutMillis = timeoutInMillis;
        return this;
    }

    public synchronized TrueTime withRootDelayMax(float rootDelayMax) {
        rootDelayMaxMillis = rootDelayMax;
        return this;
    }

    public synchronized TrueTime withNtpHost(String ntpHost) {
        ntpHosts.add(ntpHost);
        return this;
    }

    /**
     * Blocks while the hosts are asked; throws IOException when none of them answers usably.
     */
    public synchronized void initialize() throws IOException {
        IOException last = new IOException("No NTP host given");
        for (String host : ntpHosts) {
            try {
                offsetMillis = requestOffset(host);
                return;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    private long requestOffset(String host) throws IOException {
        if (host == null || host.isEmpty()) {
            throw new IOException("Empty NTP host");
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(connectionTimeoutMillis);
            byte[] buffer = new byte[48];
            buffer[0] = 0x1B; // version 3, client mode
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), 123);
            long sent = System.currentTimeMillis();
            socket.send(request);
            DatagramPacket response = new DatagramPacket(new byte[48], 48);
            socket.receive(response);
            long received = System.currentTimeMillis();
            byte[] data = response.getData();
            long rootDelay = readFixed(data, 4) * 1000 >> 16;
            if (rootDelay > rootDelayMaxMillis) {
                throw new IOException("NTP root delay too large: " + rootDelay + " ms");
            }
            long serverTime = readTimestamp(data, 40);
            // Server transmit time is taken to be half the round trip before reception.
            return serverTime + (received - sent) / 2 - received;
        }
    }

    private static long readFixed(byte[] data, int offset) {
        return ((data[offset] & 0xFFL) << 24) | ((data[offset + 1] & 0xFFL) << 16)
                | ((data[offset + 2] & 0xFFL) << 8) | (data[offset + 3] & 0xFFL);
    }

    private static long readTimestamp(byte[] data, int offset) {
        long seconds = readFixed(data, offset);
        long fraction = readFixed(data, offset + 4);
        return (seconds - NTP_EPOCH_OFFSET_SECONDS) * 1000 + fraction * 1000 / 0x100000000L;
    }
}
