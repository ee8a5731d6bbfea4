/*
 * Fetches the network time and hands it to a listener on the main thread. getDate starts a new
 * thread on each call. That thread runs queryTime, formats the result in the requested zone and
 * posts one callback through a main-looper Handler, carrying either the string and Date or the
 * exception. host, port and timeoutMs are public static and read when a query runs, so changing
 * them affects later requests only.
 */
package com.ixvetro.libdropometer.util;

import android.os.Handler;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Asks a time server for the time over SNTP (RFC 4330, one UDP request) on a thread of its own and
 * answers on the main thread: the time as "yyyy-MM-dd'T'HH:mm:ssZ" in the given zone and as a
 * Date, or a null rawDate and the exception when there is no answer.
 */
public class SNTPClient {
    /** The time server asked. */
    public static String host = "pool.ntp.org";
    public static int port = 123;
    public static int timeoutMs = 5000;
    /** Seconds from 1900 (NTP's epoch) to 1970 (Java's). */
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    public interface Listener {
        void onTimeResponse(String rawDate, Date date, Exception ex);
    }

    /**
     * The handler is bound to the main looper whatever thread calls getDate, so getDate may be
     * called from any thread.
     */
    public static void getDate(TimeZone timeZone, Listener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                Date date = new Date(queryTime());
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                format.setTimeZone(timeZone);
                String rawDate = format.format(date);
                main.post(() -> listener.onTimeResponse(rawDate, date, null));
            } catch (Exception e) {
                main.post(() -> listener.onTimeResponse(null, null, e));
            }
        }).start();
    }

    /** The server's transmit time in milliseconds since 1970. */
    static long queryTime() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMs);
            // One 48-byte buffer serves as the request and, overwritten by receive, as the answer.
            byte[] buffer = new byte[48];
            // Leap indicator 0, version 3, mode 3 (client).
            buffer[0] = 0x1B;
            InetAddress address = InetAddress.getByName(host);
            socket.send(new DatagramPacket(buffer, buffer.length, address, port));
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            // A short packet or a mode other than 4 (server) is rejected, so malformed answers,
            // like receive timeouts, end in the listener's exception.
            if (response.getLength() < 48 || (buffer[0] & 0x7) != 4) {
                throw new IllegalStateException("not an SNTP server answer");
            }
            long seconds = readUnsigned32(buffer, 40);
            long fraction = readUnsigned32(buffer, 44);
            if (seconds == 0) {
                throw new IllegalStateException("the server has no time");
            }
            // Bytes 40 to 47 are the transmit timestamp: whole seconds since 1900, then a 32-bit
            // fraction of a second; a fraction of 0x80000000 adds 500 ms.
            return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
        }
    }

    /**
     * Reads four bytes big-endian; masking each with 0xFFL stops sign extension, so bytes 0x80
     * 0x00 0x00 0x00 give 2147483648 rather than a negative number.
     */
    private static long readUnsigned32(byte[] b, int offset) {
        return ((b[offset] & 0xFFL) << 24) | ((b[offset + 1] & 0xFFL) << 16) | ((b[offset + 2] & 0xFFL) << 8) | (b[offset + 3] & 0xFFL);
    }
}
