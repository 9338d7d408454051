package com.zennobex.client.spcrypt;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network details of this computer.
 */
public class NetworkInfo {

    /**
     * The MAC address of the first network interface that has one, as hex pairs joined by "-"
     * (e.g. "02-42-AC-11-00-02"), or "" when no interface has one.
     */
    public static String getMacAddress() throws SocketException {
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = n.getHardwareAddress();
            if (mac != null && mac.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (int c = 0; c < mac.length; c++) {
                    sb.append(String.format("%02X%s", mac[c], (c < mac.length - 1) ? "-" : ""));
                }
                return sb.toString();
            }
        }
        return "";
    }
}
