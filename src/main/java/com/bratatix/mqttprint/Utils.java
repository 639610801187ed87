/*
 * Static helpers with no shared state; GetMacAddress builds its result with GetHexString and then
 * removes the spaces.
 */
package com.bratatix.mqttprint;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;

public class Utils {

    public static byte[] ReadFileBytes(String fileName) throws IOException {
        return Files.readAllBytes(Paths.get(fileName));
    }

    public static byte[] EncodeBytesToBase64(byte[] data) {
        // The result is ASCII bytes, not a String, with no line breaks.
        return Base64.getEncoder().encode(data);
    }

    /**
     * The hex MAC of the first non-loopback interface that has one, or "" when there is none.
     */
    public static String GetMacAddress() throws SocketException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        // "First" follows the order in which the OS enumerates interfaces.
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            byte[] mac = networkInterface.getHardwareAddress();
            if (!networkInterface.isLoopback() && mac != null && mac.length > 0) {
                // The bytes 00 1A 2B give "00 1A 2B" and then "001A2B".
                return GetHexString(mac).replace(" ", "");
            }
        }
        return "";
    }

    /**
     * Local date and time to the millisecond. It goes into ticket IDs and status messages, so it
     * holds no ';'.
     */
    public static String GetTimestamp() {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    /**
     * The bytes as upper-case hex pairs separated by spaces, e.g. "1B 40".
     */
    public static String GetHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // The space goes before every byte except the first, so an empty array gives "".
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Masking gives 0 to 255, so the byte -1 prints as "FF".
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
