package com.almevel.qdlcsns.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.almevel.qdlcsns.util.Config;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part of a run under Robolectric, which Android does on a phone: it keeps one external
 * storage, starts the update server stand-in that Config.BASE_URL points at, creates and starts the
 * services the app asks for, and lets the main thread's time pass.
 */
public final class Host {

    private static UpdateServer updateServer;
    private static Path storage;
    private static Application application;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private Host() {
    }

    /**
     * Readies the device before each run, and before the app first reads Config: one external
     * storage for all runs, as a phone has, and the update server, started once and emptied.
     */
    public static synchronized UpdateServer start() throws IOException {
        if (updateServer == null) {
            storage = Files.createTempDirectory("storage");
            updateServer = new UpdateServer(Config.APP_SECRET);
            System.setProperty("qdlcsns.base_url", updateServer.baseUrl());
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        updateServer.reset();
        return updateServer;
    }

    /**
     * Runs the main looper in 10 ms steps, starting the services that were asked for, until done
     * or after timeoutMillis of real time; returns done.
     */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            startServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        return true;
    }

    /**
     * Creates each started service once and hands every start to it.
     */
    public static void startServices() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            services.clear();
        }
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }
}
