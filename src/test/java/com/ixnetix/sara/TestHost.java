/*
 * Stands in for the Android system around the app's services under Robolectric. Tests register
 * controllers with put or bind, record local broadcasts, then drive the app with until, which
 * alternates idling the main looper with delivering queued started-service intents. The services
 * map and created list are shared by put, runStartedServices and stop.
 */
package com.ixnetix.sara;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

// Plays the system's part in the tests: runs each started service intent through the service it
// names, idles the main looper, records local broadcasts, and serves stubs/audio over HTTP as the
// audio host. A path under /slow/ is answered after a second, one ending in .html as a web page,
// and one named in missing with 404.
final class TestHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts every HTTP exchange, including 404s and slow ones.
     */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * Paths as requested, including any /slow/ prefix, that answer 404 even when their stub file
     * exists.
     */
    final Set<String> missing = new HashSet<>();
    /**
     * Keyed by class name, the same name a started intent's component carries; a later put of the
     * same class replaces the entry.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final List<ServiceController<?>> created = new ArrayList<>();
    private final Set<String> bound = new HashSet<>();
    private HttpServer server;
    /**
     * Pre-incremented, so the first delivered start gets id 1.
     */
    private int startId;

    String serve(int port) throws IOException {
        // Port 0 lets the system pick a free port; the returned URL reads back the one actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // /slow/x.wav reads stubs/audio/x.wav, so slow and normal paths share stub files.
            File file = new File("stubs/audio", path.replace("/slow/", "/"));
            // An .html path gets this fixed page without touching the file system, even when
            // missing lists it.
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : null;
            if (path.startsWith("/slow/")) {
                sleep(1000);
            }
            if (body == null && file.isFile() && !missing.contains(path)) {
                body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            } else if (body != null) {
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            }
            // A length of -1 means no body, which the 404 branch relies on.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
            exchange.close();
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    // Destroys the services, so no receiver of theirs outlives the test in the shared broadcast manager
    void stop() {
        for (ServiceController<?> service : created) {
            service.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    // Robolectric lists a bind among the started services; this service's binds are answered here
    <S extends Service> S bind(ServiceController<S> controller) {
        put(controller);
        // Lets runStartedServices skip the action-less intent Robolectric queues for this bind.
        bound.add(controller.get().getClass().getName());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, controller.get().getClass()), controller.get().onBind(null));
        return controller.get();
    }

    <S extends Service> ServiceController<S> put(ServiceController<S> controller) {
        services.put(controller.get().getClass().getName(), controller);
        created.add(controller);
        return controller;
    }

    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // LocalBroadcastManager requires an intent's categories to be in the filter, so intents
        // carrying the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    void runStartedServices() {
        Intent intent;
        // Loops until the queue is empty, so intents queued by a startCommand in this loop are
        // delivered too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (intent.getAction() == null && bound.contains(name)) {
                continue;
            }
            // A service not given via put is built and created on its first start and kept, so
            // later intents reach the same instance.
            if (!services.containsKey(name)) {
                try {
                    put(Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
    }

    void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before and after delivering intents lets work posted by startCommand finish
            // before done is checked; checks repeat about every 10 ms for up to 10 seconds.
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("the app did not get there in time");
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        // Interruption becomes an AssertionError, so callers and the server handler need no
        // checked exception.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
