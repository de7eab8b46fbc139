/*
 * Stand-in for an ONVIF IP camera, which can't be had here: it answers WS-Discovery Probes on
 * UDP 127.0.0.1:3702 and, on HTTP_PORT, GetCapabilities, GetProfiles (two profiles) and
 * GetStreamUri; a request whose UsernameToken digest doesn't match USER and PW gets a SOAP fault.
 * Run: java stubs/servers/OnvifCamera.java HTTP_PORT USER PW
 */
package stubs.servers;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OnvifCamera implements Closeable {
    private final DatagramSocket discovery;
    private final HttpServer http;

    public static void main(String[] args) throws IOException {
        new OnvifCamera(Integer.parseInt(args[0]), args[1], args[2]);
    }

    public OnvifCamera(int httpPort, String user, String pw) throws IOException {
        String base = "http://127.0.0.1:" + httpPort + "/onvif/";
        discovery = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 3702));
        Thread probes = new Thread(() -> {
            byte[] buf = new byte[65536];
            while (!discovery.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    discovery.receive(packet);
                    String probe = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8);
                    byte[] match = envelope("<s:Header><a:RelatesTo>" + find(probe, "MessageID") + "</a:RelatesTo></s:Header>"
                            + "<s:Body><d:ProbeMatches><d:ProbeMatch><d:XAddrs>" + base
                            + "device_service</d:XAddrs></d:ProbeMatch></d:ProbeMatches></s:Body>");
                    // The ProbeMatch carries only XAddrs, without the EndpointReference, Types,
                    // Scopes and MetadataVersion that a real device sends.
                    if (probe.contains("Probe"))
                        discovery.send(new DatagramPacket(match, match.length, packet.getSocketAddress()));
                } catch (IOException e) {
                    // Closed, or one answer lost.
                }
            }
        });
        probes.setDaemon(true);
        probes.start();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/onvif/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean authorized = authorized(request, user, pw);
            String body = "<s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code><s:Reason><s:Text>Not authorized</s:Text></s:Reason></s:Fault>";
            // Picks the reply by substring alone: any authorized request that names neither
            // GetCapabilities nor GetProfiles gets a GetStreamUri answer, whereas a real device
            // answers according to the action that was requested.
            if (authorized && request.contains("GetCapabilities"))
                body = "<tds:GetCapabilitiesResponse><tds:Capabilities><tt:Media><tt:XAddr>" + base
                        + "media_service</tt:XAddr></tt:Media></tds:Capabilities></tds:GetCapabilitiesResponse>";
            else if (authorized && request.contains("GetProfiles"))
                body = "<trt:GetProfilesResponse><trt:Profiles token=\"main\"/><trt:Profiles token=\"sub\"/></trt:GetProfilesResponse>";
            else if (authorized)
                body = "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>rtsp://127.0.0.1:554/" + find(request, "ProfileToken")
                        + "</tt:Uri></trt:MediaUri></trt:GetStreamUriResponse>";
            byte[] response = envelope("<s:Body>" + body + "</s:Body>");
            exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            exchange.sendResponseHeaders(authorized ? 200 : 400, response.length);
            exchange.getResponseBody().write(response);
            exchange.close();
        });
        http.start();
    }

    /** PasswordDigest = Base64(SHA-1(nonce + created + password)). */
    static boolean authorized(String request, String user, String pw) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(Base64.getDecoder().decode(find(request, "Nonce")));
            sha1.update(find(request, "Created").getBytes(StandardCharsets.UTF_8));
            sha1.update(pw.getBytes(StandardCharsets.UTF_8));
            return user.equals(find(request, "Username"))
                    && Base64.getEncoder().encodeToString(sha1.digest()).equals(find(request, "Password"));
        } catch (Exception e) {
            return false;
        }
    }

    static String find(String xml, String tag) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + "\\b[^>]*>([^<]*)<").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    static byte[] envelope(String content) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
                + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
                + " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\""
                + " xmlns:tt=\"http://www.onvif.org/ver10/schema\">" + content + "</s:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        discovery.close();
        http.stop(0);
    }
}
