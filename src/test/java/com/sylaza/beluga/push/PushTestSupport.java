package com.sylaza.beluga.push;

import static com.sylaza.beluga.testing.BelugaTestSupport.app;
import static com.sylaza.beluga.testing.BelugaTestSupport.get;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.sylaza.beluga.common.BelugaHttpClient;
import com.sylaza.beluga.home.PodsTestSupport;
import com.sylaza.beluga.push.c2dm.C2DMReceiver;
import com.sylaza.beluga.push.mqtt.MqttPushService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Plays the host's and the other users' parts for the push, notification and settings tests. */
public final class PushTestSupport {
    private PushTestSupport() {
    }

    /**
     * The host's part for the app's own services: Robolectric only records startService, so this
     * creates each service once and hands it the intents started for it; the intents for other
     * packages (C2DM's service) are returned. MqttPushService is destroyed when it stops itself.
     */
    public static final class Host {
        private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
        private int startId;

        public List<Intent> deliverStartedServices() {
            List<Intent> others = new ArrayList<>();
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
                Class<? extends Service> type = name.equals(C2DMReceiver.class.getName()) ? C2DMReceiver.class
                        : name.equals(MqttPushService.class.getName()) ? MqttPushService.class : null;
                if (type == null) {
                    others.add(intent);
                    continue;
                }
                if (!services.containsKey(type)) {
                    services.put(type, Robolectric.buildService(type, intent).create());
                }
                services.get(type).withIntent(intent).startCommand(0, ++startId);
                if (type == MqttPushService.class && shadowOf(services.get(type).get()).isStoppedBySelf()) {
                    destroy(type);
                }
            }
            return others;
        }

        public void destroy(Class<? extends Service> type) {
            ServiceController<? extends Service> controller = services.remove(type);
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    public static Intent findAction(List<Intent> intents, String action) {
        for (Intent intent : intents) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** While set, requests recorded through recordRequests fail as with no network. */
    public static volatile boolean offline;

    /** Puts a proxy, made from the app's own HTTP client, in its place inside BelugaHttpClient. */
    public static void wrapHttpClient(Function<HttpClient, InvocationHandler> wrapper) {
        try {
            Field field = BelugaHttpClient.class.getDeclaredField("client");
            field.setAccessible(true);
            BelugaHttpClient client = get(BelugaHttpClient.class);
            field.set(client, Proxy.newProxyInstance(HttpClient.class.getClassLoader(),
                    new Class<?>[] { HttpClient.class }, wrapper.apply((HttpClient) field.get(client))));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Records the requests the app's HTTP client sends, passing them on unchanged. */
    public static List<HttpUriRequest> recordRequests() {
        offline = false;
        final List<HttpUriRequest> requests = Collections.synchronizedList(new ArrayList<HttpUriRequest>());
        wrapHttpClient(inner -> (proxy, method, args) -> {
            if (args != null && args[0] instanceof HttpUriRequest) {
                requests.add((HttpUriRequest) args[0]);
                if (offline) {
                    throw new IOException("offline");
                }
            }
            try {
                return method.invoke(inner, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
        return requests;
    }

    /** The value of the header on the first recorded request to the path that has it, or null. */
    public static String sent(List<HttpUriRequest> requests, String path, String header) {
        synchronized (requests) {
            for (HttpUriRequest request : requests) {
                if (request.getURI().getPath().equals(path) && request.getFirstHeader(header) != null) {
                    return request.getFirstHeader(header).getValue();
                }
            }
        }
        return null;
    }

    /** The logged-in user creates a pod with the (signed-up) friend and a first update; returns its id. */
    public static String createPodWith(String friendEmail, String text) {
        return PodsTestSupport.createPod(null, text, friendEmail);
    }

    /**
     * Another user on another device logs in and sends an update to the pod through the stand-in
     * server; returns the update as the server stores it.
     */
    public static JSONObject otherUserSends(String email, String password, String podId, String text) {
        // Plain HTTP only: Android's own copies of HttpClient's TLS classes don't fit HttpClient 4.5.
        HttpClient client = HttpClientBuilder.create().setConnectionManager(new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
        try {
            post(client, "/api/login", "ident", email, "password", password);
            return new JSONObject(post(client, "/api/sendUpdate", "podid", podId, "text", text))
                    .getJSONObject("result");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String post(HttpClient client, String path, String... params) throws Exception {
        List<BasicNameValuePair> form = new ArrayList<>();
        for (int i = 0; i < params.length; i += 2) {
            form.add(new BasicNameValuePair(params[i], params[i + 1]));
        }
        HttpPost post = new HttpPost("http://www.podservice.example" + path);
        post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
        return client.execute(post, new BasicResponseHandler());
    }
}
