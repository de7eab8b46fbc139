/*
 * Reaches a device's stream addresses in three SOAP steps. GetCapabilities on the device service
 * yields the Media service address. GetProfiles there lists the profile tokens. GetStreamUri asks
 * for an RTSP unicast URI per token. Every request goes through call, which builds the envelope,
 * adds the UsernameToken header when a user is set, and returns the raw response text. Responses
 * are read with regexes, not an XML parser.
 */
package ru.tallevik.vms;

import android.util.Base64;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The part of the recording program's ONVIF client that the camera search uses: SOAP 1.2 over
 * HTTP, with a WS-Security UsernameToken (PasswordDigest) when a user is given.
 */
public class Onvif {
    private static final String MEDIA_NS = "http://www.onvif.org/ver10/media/wsdl";
    /**
     * The first XAddr directly inside an opening Media element, with any namespace prefix;
     * whitespace around the address is skipped.
     */
    private static final Pattern MEDIA_XADDR = Pattern.compile("<(?:\\w+:)?Media\\b[^>]*>\\s*<(?:\\w+:)?XAddr>\\s*([^<\\s]+)");
    /**
     * The token attribute of each Profiles element; find() is looped, so every profile is matched
     * in document order.
     */
    private static final Pattern PROFILE_TOKEN = Pattern.compile("<(?:\\w+:)?Profiles\\b[^>]*\\stoken=\"([^\"]+)\"");
    /**
     * The first Uri element's text in a GetStreamUri response.
     */
    private static final Pattern URI = Pattern.compile("<(?:\\w+:)?Uri>\\s*([^<\\s]+)");

    /**
     * The RTSP stream addresses of the device's media profiles, in profile order; an empty array
     * on any failure.
     */
    public String[] naTest(String deviceServiceUrl, String user, String pw) {
        ArrayList<String> uris = new ArrayList<String>();
        try {
            Matcher media = MEDIA_XADDR.matcher(call(deviceServiceUrl, user, pw,
                    "<GetCapabilities xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><Category>Media</Category></GetCapabilities>"));
            // A device without a Media address gives no streams rather than an error.
            if (!media.find())
                return new String[0];
            Matcher profile = PROFILE_TOKEN.matcher(call(media.group(1), user, pw,
                    "<GetProfiles xmlns=\"" + MEDIA_NS + "\"/>"));
            while (profile.find()) {
                Matcher uri = URI.matcher(call(media.group(1), user, pw,
                        "<GetStreamUri xmlns=\"" + MEDIA_NS + "\"><StreamSetup>"
                                + "<Stream xmlns=\"http://www.onvif.org/ver10/schema\">RTP-Unicast</Stream>"
                                + "<Transport xmlns=\"http://www.onvif.org/ver10/schema\"><Protocol>RTSP</Protocol></Transport>"
                                + "</StreamSetup><ProfileToken>" + profile.group(1) + "</ProfileToken></GetStreamUri>"));
                // A profile whose answer has no Uri is skipped, so the result can be shorter than
                // the profile list.
                if (uri.find())
                    uris.add(uri.group(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new String[0];
        }
        return uris.toArray(new String[0]);
    }

    private static String call(String url, String user, String pw, String body) throws Exception {
        String header = "";
        // A null or empty user sends the request with no Security header.
        if (user != null && !user.isEmpty()) {
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            // Locale.US keeps the digits ASCII, and UTC with a literal Z matches the Created
            // format; the same string goes into both the digest and the header.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String created = format.format(new Date());
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // PasswordDigest is Base64(SHA-1(nonce bytes + Created + password)), hashed in exactly
            // this order; the raw nonce is hashed, and its Base64 form is sent.
            sha1.update(nonce);
            sha1.update(created.getBytes("UTF-8"));
            sha1.update(pw.getBytes("UTF-8"));
            String wss = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-";
            header = "<s:Header><Security xmlns=\"" + wss + "wssecurity-secext-1.0.xsd\"><UsernameToken>"
                    + "<Username>" + user + "</Username>"
                    + "<Password Type=\"" + wss + "username-token-profile-1.0#PasswordDigest\">"
                    + Base64.encodeToString(sha1.digest(), Base64.NO_WRAP) + "</Password>"
                    + "<Nonce EncodingType=\"" + wss + "soap-message-security-1.0#Base64Binary\">"
                    + Base64.encodeToString(nonce, Base64.NO_WRAP) + "</Nonce>"
                    + "<Created xmlns=\"" + wss + "wssecurity-utility-1.0.xsd\">" + created + "</Created>"
                    + "</UsernameToken></Security></s:Header>";
        }
        byte[] request = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\">" + header
                + "<s:Body>" + body + "</s:Body></s:Envelope>").getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Five seconds each for connect and read, so an unresponsive device fails naturally
        // instead of hanging the search.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
        OutputStream out = connection.getOutputStream();
        out.write(request);
        out.close();
        // A SOAP fault comes with an error status, and getInputStream throws.
        Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        String response = in.hasNext() ? in.next() : "";
        in.close();
        connection.disconnect();
        return response;
    }
}
