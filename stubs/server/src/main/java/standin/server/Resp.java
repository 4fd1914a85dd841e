// Stand-in for the app's web server (the real one can't be had), for local runs and tests:
// one answer (status, body, content type, extra headers).
package standin.server;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Resp {
    int status = 200;
    byte[] body = new byte[0];
    String contentType = "application/json; charset=utf-8";
    final List<String[]> headers = new ArrayList<>();

    static Resp result(Object result) {
        Resp r = new Resp();
        JSONObject o = new JSONObject();
        o.put("result", result);
        r.body = o.toString().getBytes(StandardCharsets.UTF_8);
        return r;
    }

    static Resp bytes(byte[] data, String contentType) {
        Resp r = new Resp();
        r.body = data;
        r.contentType = contentType;
        return r;
    }

    static Resp text(int status, String text, String contentType) {
        Resp r = new Resp();
        r.status = status;
        r.body = text.getBytes(StandardCharsets.UTF_8);
        r.contentType = contentType;
        return r;
    }

    Resp header(String name, String value) {
        headers.add(new String[] {name, value});
        return this;
    }
}
