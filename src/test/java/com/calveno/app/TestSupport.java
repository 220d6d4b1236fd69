package com.calveno.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.qlogin.LoginActivity;
import com.calveno.app.service.InternetIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubserver.StubServer;

/** Shared by the tests: the backend stand-in, waiting for the app's worker threads, the demo login. */
public final class TestSupport {

    public static final String DEMO_EMAIL = "demo@calveno.local";
    public static final String DEMO_PASSWORD = "demo1234";

    private TestSupport() {
    }

    /**
     * Starts the backend stand-in with a fresh data folder under target/. What an earlier test class
     * left in the JVM goes first: the process-wide cookie handler (its store may belong to another
     * Robolectric sandbox) and the sync service's static CalvenoFunction (an earlier application).
     */
    public static StubServer startServer(String name) throws Exception {
        CookieHandler.setDefault(null);
        Field qf = InternetIntentService.class.getDeclaredField("qf");
        qf.setAccessible(true);
        qf.set(null, null);
        return StubServer.start(new File("target/stub-server-data/" + name));
    }

    /** Runs the main looper until the condition holds, while the app's threads work (30 s at most). */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The next activity the app started whose class is the given one, passing over the others. */
    public static Intent nextStarted(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Runs the step and returns each request the app made meanwhile, as "thread path", as the
     * process-wide cookie handler, which every request consults, sees them (the step sees the list
     * grow).
     */
    public static List<String> requests(Consumer<List<String>> step) {
        CookieHandler app = CookieHandler.getDefault();
        List<String> paths = Collections.synchronizedList(new ArrayList<>());
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
                paths.add(Thread.currentThread().getName() + " " + uri.getPath());
                return app.get(uri, headers);
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) throws IOException {
                app.put(uri, headers);
            }
        });
        try {
            step.accept(paths);
        } finally {
            CookieHandler.setDefault(app);
        }
        return paths;
    }

    /** Signs in with the demo account through LoginActivity, as its email/password extras do. */
    public static CalvenoFunction loginDemo() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        intent.putExtra("email", DEMO_EMAIL);
        intent.putExtra("password", DEMO_PASSWORD);
        Robolectric.buildActivity(LoginActivity.class, intent).setup();
        CalvenoFunction qf = new CalvenoFunction(RuntimeEnvironment.getApplication());
        await("the demo login", qf::isLoggedin);
        return qf;
    }
}
