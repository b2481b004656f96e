/*
 * Finds the device's Wi-Fi network interface and reports its IP addresses as text.
 * `getWlanAddresses` turns the MAC reported by `WifiManager` into bytes. It then scans the network
 * interfaces and returns the addresses of the first one that is named "wlan0" or has that hardware
 * address. `getAddressText` writes the non-loopback addresses one per line and returns "" when no
 * interface matched.
 */
package com.example.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class WifiAddresses {

    public static Enumeration<InetAddress> getWlanAddresses(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String macAddress = wifiInfo.getMacAddress();

        Log.v("WIFIIP", "WiFi MAC Address " + macAddress);

        // Each hex pair becomes one byte; for "0a:ff", the parts 10 and 255 become the bytes 10
        // and -1, matching the signed bytes from `getHardwareAddress`.
        String[] macAddressParts = macAddress.split(":");
        byte[] wifiMacAddress = new byte[macAddressParts.length];

        // convert hex string to byte values
        for(int i = 0; i < macAddressParts.length; i++){
            Integer hex = Integer.parseInt(macAddressParts[i], 16);
            wifiMacAddress[i] = hex.byteValue();
        }


        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {

                // For each interface the name is checked before the hardware address, and
                // interfaces are taken in list order; the first one passing either test is used.
                if (networkInterface.getName().equals("wlan0")) {
                    return networkInterface.getInetAddresses();
                }

                byte[] hardwareAddress =  networkInterface.getHardwareAddress();
                if (Arrays.equals(hardwareAddress, wifiMacAddress)) {
                    return networkInterface.getInetAddresses();

                }
            }
        } catch (SocketException e) {
            Log.e("WIFIIP","Unable to NetworkInterface.getNetworkInterfaces()");
        }
        // Null means no matching interface was found or the interfaces could not be listed.
        return null;
    }

    public static String getAddressText(Context context) {
        Enumeration<InetAddress> addresses = WifiAddresses.getWlanAddresses(context);
        String text = "";
        if(addresses != null) {
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                // Loopback addresses are skipped, but IPv4 and IPv6 addresses of the interface are
                // both listed.
                if (!address.isLoopbackAddress()) {
                    text += address.getHostAddress() + "\n";
                }
            }
        }
        return text;
    }
}
