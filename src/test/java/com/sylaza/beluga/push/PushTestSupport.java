package com.sylaza.beluga.push;

import static com.sylaza.beluga.testing.BelugaTestSupport.app;
import static com.sylaza.beluga.testing.BelugaTestSupport.get;
import static com.sylaza.beluga.testing.BelugaTestSupport.succeed;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import com.sylaza.beluga.common.BelugaHttpClient;
import com.sylaza.beluga.contacts.ContactBuilder;
import com.sylaza.beluga.contacts.ContactEmailAddress;
import com.sylaza.beluga.contacts.ContactWithIdentifier;
import com.sylaza.beluga.contacts.PickedContactWithIdentifiers;
import com.sylaza.beluga.push.c2dm.C2DMReceiver;
import com.sylaza.beluga.push.mqtt.MqttPushService;
import com.sylaza.beluga.server.CreatePodParamsBuilder;
import com.sylaza.beluga.server.CreatePodResult;
import com.sylaza.beluga.server.OutgoingUpdateBuilder;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the host's and the other users' parts for the push tests.
 */
public final class PushTestSupport {
    private PushTestSupport() {
    }

    /**
     * The host's part for the app's own services: Robolectric records startService calls, so this
     * creates each service once (as Android would) and hands it the intents started for it. The
     * intents for other packages (C2DM's service) are returned. MqttPushService is destroyed when
     * it stops itself.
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
                ServiceController<? extends Service> controller = services.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService(type, intent).create();
                    services.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
                if (type == MqttPushService.class && shadowOf(controller.get()).isStoppedBySelf()) {
                    destroy(type);
                }
            }
            return others;
        }

        @SuppressWarnings("unchecked")
        public <T extends Service> T service(Class<T> type) {
            return services.containsKey(type) ? (T) services.get(type).get() : null;
        }

        public void destroy(Class<? extends Service> type) {
            ServiceController<? extends Service> controller = services.remove(type);
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    /** Records the requests the app's HTTP client sends, passing them on unchanged. */
    public static List<HttpUriRequest> recordRequests() {
        final List<HttpUriRequest> requests = Collections.synchronizedList(new ArrayList<HttpUriRequest>());
        try {
            BelugaHttpClient client = get(BelugaHttpClient.class);
            Field field = BelugaHttpClient.class.getDeclaredField("client");
            field.setAccessible(true);
            final HttpClient inner = (HttpClient) field.get(client);
            field.set(client, Proxy.newProxyInstance(HttpClient.class.getClassLoader(),
                    new Class<?>[] { HttpClient.class }, (proxy, method, args) -> {
                        if (args != null && args.length > 0 && args[0] instanceof HttpUriRequest) {
                            requests.add((HttpUriRequest) args[0]);
                        }
                        try {
                            return method.invoke(inner, args);
                        } catch (java.lang.reflect.InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return requests;
    }

    /** The logged-in user creates a pod with the (signed-up) friend and a first update; returns its id. */
    public static String createPodWith(String friendEmail, String text) {
        ContactEmailAddress address = new ContactEmailAddress(friendEmail, 0, true);
        ContactWithIdentifier picked = new ContactWithIdentifier(new ContactBuilder()
                .setDisplayName("Friend")
                .setEmailAddresses(ImmutableList.of(address))
                .build(), address);
        Bundle create = new Bundle();
        create.putParcelable("createPodParams", new CreatePodParamsBuilder()
                .setInvitees(ImmutableList.of(new PickedContactWithIdentifiers("Fran", "Friend", "Friend",
                        ImmutableList.of(picked), Collections.singletonList(address))))
                .setOutgoingUpdate(new OutgoingUpdateBuilder().setText(text).build())
                .build());
        CreatePodResult created = (CreatePodResult) succeed("create_pod", create).getResultDataParcelable();
        return created.getPodSummaryWithJson().getPodSummary().getId();
    }

    /** Another user of the service, on another device: talks to the stand-in server directly. */
    public static final class OtherUser {
        private final String cookie;

        public OtherUser(String email, String password) {
            HttpURLConnection c = post("/api/login", null, "ident", email, "password", password);
            String found = null;
            for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
                for (String h : header.getValue()) {
                    if ("Set-Cookie".equalsIgnoreCase(header.getKey()) && h.startsWith("user=")) {
                        found = h.substring(0, h.indexOf(';'));
                    }
                }
            }
            cookie = found;
        }

        /** Sends an update to the pod; returns the update as the server stores it. */
        public JSONObject sendUpdate(String podId, String text) {
            HttpURLConnection c = post("/api/sendUpdate", cookie, "podid", podId, "text", text);
            try {
                return new JSONObject(read(c)).getJSONObject("result");
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }

        private static HttpURLConnection post(String path, String cookie, String... params) {
            try {
                StringBuilder body = new StringBuilder();
                for (int i = 0; i < params.length; i += 2) {
                    body.append(i == 0 ? "" : "&").append(params[i]).append('=')
                            .append(URLEncoder.encode(params[i + 1], "UTF-8"));
                }
                HttpURLConnection c = (HttpURLConnection) new URL("http://www.podservice.example" + path)
                        .openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                if (cookie != null) {
                    c.setRequestProperty("Cookie", cookie);
                }
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (c.getResponseCode() != 200) {
                    throw new AssertionError(path + " -> " + c.getResponseCode());
                }
                return c;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        private static String read(HttpURLConnection c) {
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }
}
