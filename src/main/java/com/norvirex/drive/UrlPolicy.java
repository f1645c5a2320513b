/*
 * Static checks for URLs and filenames. trusted accepts only https URLs on the fixed host with no
 * user info and the default or 443 port, and download also requires one of two exact raw paths.
 * safeFilename makes a server-supplied name usable as a local file, and utf8Filename pulls the
 * filename* parameter out of a Content-Disposition value.
 */
package com.norvirex.drive;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Strict URL policy: only HTTPS URLs for this exact host are trusted, and only the drive's
 * download paths count as downloads.
 */
public final class UrlPolicy {
    public static final String ORIGIN = "https://drive.example";
    public static final String LOGIN_URL = ORIGIN + "/_ui/login.html";
    private UrlPolicy() {}

    public static boolean trusted(String raw) {
        try {
            URI u = new URI(raw);
            // The host comparison is exact and case-sensitive, so subdomains are rejected. A null
            // input causes a NullPointerException that is caught and returns false.
            return "https".equals(u.getScheme()) && "drive.example".equals(u.getHost()) && u.getRawUserInfo() == null && (u.getPort() == -1 || u.getPort() == 443);
        } catch (URISyntaxException | NullPointerException ignored) { return false; }
    }

    public static boolean download(String raw) {
        if (!trusted(raw)) return false;
        try {
            String p = new URI(raw).getRawPath();
            // Compares the raw path exactly and ignores the query string, so a trailing slash or
            // percent-encoded form does not match.
            return "/_drive_api/download".equals(p) || "/_drive_api/archive-download".equals(p);
        } catch (URISyntaxException ignored) { return false; }
    }

    /** Replaces separators and control characters and limits the name to 180 UTF-8 bytes. */
    public static String safeFilename(String name) {
        String s = name == null ? "" : name.replaceAll("[\\\\/\\p{Cntrl}]", "_").trim();
        // A fixed fallback name replaces empty, "." and "..".
        if (s.isEmpty() || s.equals(".") || s.equals("..")) s = "网盘文件";
        while (s.getBytes(StandardCharsets.UTF_8).length > 180) s = s.substring(0, s.offsetByCodePoints(s.length(), -1));
        // The loop drops whole code points, never half a surrogate pair. For example, 61
        // three-byte characters (183 bytes) lose one and end at 180 bytes.
        return s;
    }

    /** Returns a decoded RFC 5987 UTF-8 filename when present, otherwise null. */
    public static String utf8Filename(String value) {
        if (value == null) return null;
        // Finds filename* at the start or after a semicolon, with a value that is either quoted or
        // runs to the next semicolon.
        Matcher m = Pattern.compile("(?i)(?:^|;)\\s*filename\\*\\s*=\\s*(?:\"([^\"]*)\"|([^;]*))").matcher(value);
        if (!m.find()) return null;
        String ext = m.group(m.group(1) == null ? 2 : 1).trim();
        int first = ext.indexOf('\'');
        int second = first < 0 ? -1 : ext.indexOf('\'', first + 1);
        // Needs the charset'language'value form with a UTF-8 charset. For UTF-8''a%20b.txt, first
        // is 5, second is 6, and the result is "a b.txt".
        if (second < 0 || !ext.substring(0, first).equalsIgnoreCase("UTF-8")) return null;
        // Escaping + keeps URLDecoder from turning it into a space. A malformed percent escape
        // gives null.
        try { return URLDecoder.decode(ext.substring(second + 1).replace("+", "%2B"), "UTF-8"); }
        catch (IllegalArgumentException | UnsupportedEncodingException ignored) { return null; }
    }
}
