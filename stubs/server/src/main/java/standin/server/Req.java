// Stand-in for the app's web server (the real one can't be had), for local runs and tests:
// one parsed HTTP request (query, UTF-8 form or multipart body, cookies, headers).
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

final class Req {
    final String method;
    final String path;
    final String host;
    final Map<String, String> params = new HashMap<>();
    /** File parts of a multipart body: name → bytes. */
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, List<String>> cookies = new HashMap<>();
    private final HttpExchange exchange;

    private Req(HttpExchange exchange) {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getPath();
        String h = exchange.getRequestHeaders().getFirst("Host");
        this.host = h == null || h.isEmpty() ? "www.podservice.example" : h;
    }

    static Req parse(HttpExchange exchange) throws IOException {
        Req req = new Req(exchange);
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, StandardCharsets.UTF_8, req.params);
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && body.length > 0) {
            String lower = contentType.toLowerCase();
            if (lower.startsWith("application/x-www-form-urlencoded")) {
                Charset cs = StandardCharsets.UTF_8;
                String charset = headerParam(contentType, "charset");
                if (charset != null) {
                    try {
                        cs = Charset.forName(charset);
                    } catch (RuntimeException e) {
                        // keep UTF-8
                    }
                }
                parseForm(new String(body, StandardCharsets.ISO_8859_1), cs, req.params);
            } else if (lower.startsWith("multipart/")) {
                String boundary = headerParam(contentType, "boundary");
                if (boundary != null) {
                    req.parseMultipart(body, boundary);
                }
            }
        }
        List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String line : cookieHeaders) {
                for (String pair : line.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        String name = pair.substring(0, eq).trim();
                        String value = pair.substring(eq + 1).trim();
                        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                            value = value.substring(1, value.length() - 1);
                        }
                        req.cookies.computeIfAbsent(name, k -> new java.util.ArrayList<>()).add(value);
                    }
                }
            }
        }
        return req;
    }

    String header(String name) {
        String v = exchange.getRequestHeaders().getFirst(name);
        return v == null || v.isEmpty() ? null : v;
    }

    String param(String name) {
        return params.get(name);
    }

    String required(String name) {
        String v = params.get(name);
        if (v == null) {
            throw new HttpError(400, "missing parameter " + name);
        }
        return v;
    }

    Integer intParam(String name) {
        return number(name, Integer::valueOf);
    }

    Long longParam(String name) {
        return number(name, Long::valueOf);
    }

    Double doubleParam(String name) {
        return number(name, Double::valueOf);
    }

    /** The parameter as a number, null when absent or empty; 400 when not a number. */
    private <T> T number(String name, Function<String, T> parse) {
        String v = params.get(name);
        if (v == null || v.isEmpty()) {
            return null;
        }
        try {
            return parse.apply(v.trim());
        } catch (NumberFormatException e) {
            throw new HttpError(400, "bad number " + name);
        }
    }

    private static void parseForm(String text, Charset cs, Map<String, String> into) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, cs), URLDecoder.decode(value, cs));
        }
    }

    private static String headerParam(String header, String name) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            if (start < body.length && body[start] == '\r') {
                start++;
            }
            if (start < body.length && body[start] == '\n') {
                start++;
            }
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end - 1 >= start && body[end - 1] == '\n') {
                end--;
            }
            if (end - 1 >= start && body[end - 1] == '\r') {
                end--;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int sepLen = 4;
            if (headerEnd < 0 || headerEnd > end) {
                headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                sepLen = 2;
            }
            if (headerEnd >= 0 && headerEnd <= end) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, Math.min(headerEnd + sepLen, end), end);
                String name = null;
                String fileName = null;
                String partType = null;
                for (String line : headers.split("\r?\n")) {
                    int colon = line.indexOf(':');
                    if (colon < 0) {
                        continue;
                    }
                    String hName = line.substring(0, colon).trim();
                    String hValue = line.substring(colon + 1).trim();
                    if (hName.equalsIgnoreCase("Content-Disposition")) {
                        name = headerParam(hValue, "name");
                        fileName = headerParam(hValue, "filename");
                    } else if (hName.equalsIgnoreCase("Content-Type")) {
                        partType = hValue;
                    }
                }
                if (name != null) {
                    if (fileName != null || (partType != null && !partType.toLowerCase().startsWith("text/"))) {
                        files.put(name, content);
                    } else {
                        Charset cs = StandardCharsets.UTF_8;
                        String charset = partType == null ? null : headerParam(partType, "charset");
                        if (charset != null) {
                            try {
                                cs = Charset.forName(charset);
                            } catch (RuntimeException e) {
                                // keep UTF-8
                            }
                        }
                        params.put(name, new String(content, cs));
                    }
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
