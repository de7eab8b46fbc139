/*
 * Sends one Probe datagram, then collects replies on the same socket until WAIT_MS has passed in
 * total. Each XAddrs value is pulled out of a reply with a regex, not an XML parser. Every
 * space-separated address in it is parsed as a URL and kept if it passes the protocol and path
 * filters. Addresses are keyed by their text, so repeats collapse and first-seen order is kept.
 * The wait ends when a receive times out or the deadline passes, and the addresses gathered so far
 * are returned either way.
 */
package ru.tallevik.book;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WS-Discovery: a Probe sent over UDP, and the service addresses (XAddrs) of the devices that
 * answer.
 */
public class DeviceDiscovery {
    private static final int PORT = 3702;
    private static final int WAIT_MS = 3000;
    /**
     * The %s is filled with a new random UUID on each call, so every probe carries a fresh
     * MessageID.
     */
    private static final String PROBE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
            + " xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\">"
            + "<s:Header><a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</a:Action>"
            + "<a:MessageID>uuid:%s</a:MessageID>"
            + "<a:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To></s:Header>"
            + "<s:Body><Probe xmlns=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\"/></s:Body></s:Envelope>";
    private static final Pattern XADDRS = Pattern.compile("<(?:\\w+:)?XAddrs>([^<]*)<");

    /**
     * Probes the multicast group, or the address in the system property "ws.discovery.address",
     * and returns each distinct address whose protocol matches protocolRegex and whose path
     * contains a match of pathRegex.
     */
    public static Collection<URL> discoverWsDevicesAsUrls(String protocolRegex, String pathRegex) {
        // URL.equals resolves host names, so addresses are told apart as strings.
        LinkedHashMap<String, URL> found = new LinkedHashMap<String, URL>();
        Pattern path = Pattern.compile(pathRegex);
        try {
            DatagramSocket socket = new DatagramSocket();
            try {
                byte[] probe = String.format(PROBE, UUID.randomUUID()).getBytes("UTF-8");
                InetAddress group = InetAddress.getByName(System.getProperty("ws.discovery.address", "239.255.255.250"));
                socket.send(new DatagramPacket(probe, probe.length, group, PORT));
                long end = System.currentTimeMillis() + WAIT_MS;
                byte[] buf = new byte[65536];
                // left is recomputed from the fixed deadline after each packet, so all receives
                // together stay within WAIT_MS; the left > 0 guard keeps setSoTimeout from getting
                // 0, which means wait forever.
                for (long left = WAIT_MS; left > 0; left = end - System.currentTimeMillis()) {
                    socket.setSoTimeout((int) left);
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);
                    Matcher m = XADDRS.matcher(new String(buf, 0, packet.getLength(), "UTF-8"));
                    while (m.find()) {
                        // Trimming first stops leading whitespace from giving an empty first
                        // element; an empty XAddrs still yields one empty string, which fails as a
                        // URL and is skipped.
                        for (String address : m.group(1).trim().split("\\s+")) {
                            try {
                                URL url = new URL(address);
                                if (url.getProtocol().matches(protocolRegex)
                                        && path.matcher(url.getPath()).find())
                                    found.put(address, url);
                            } catch (MalformedURLException e) {
                                // Not an address this app can use.
                            }
                        }
                    }
                }
            } finally {
                socket.close();
            }
        } catch (SocketTimeoutException e) {
            // No more answers.
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ArrayList<URL>(found.values());
    }
}
