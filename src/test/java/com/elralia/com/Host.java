/*
 * Stands in for the Android system in tests. It keeps one ServiceController per service class
 * name, creates each on first use, and feeds it every intent the app starts, with rising start
 * ids. A receiver registered with LocalBroadcastManager collects the broadcasts. Nothing is
 * delivered until a test calls await, which idles the main looper and drains the queue of started
 * services. close unregisters the receiver and destroys every running service, and a later service
 * call creates a new instance.
 */
package com.elralia.com;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of starting services, as Android does it: each intent that the app starts goes
 * to the running instance of the service it names, created on first use. It also records the local
 * broadcasts with the given actions.
 */
final class Host implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the filter lets through, oldest first; heard picks from it by action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by class name, so a service's instance lasts from its first use until close.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Every intent delivered to a service, oldest first.
     */
    final List<Intent> started = new ArrayList<>();
    /**
     * Shared by all services and never reset, so the first delivered intent gets start id 1.
     */
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    Host(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    <T extends Service> T service(Class<T> serviceClass) {
        // Calling this before any intent still creates the service, so tests can reach it early.
        return serviceClass.cast(controller(serviceClass.getName()).get());
    }

    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = running.get(className);
        if (controller == null) {
            try {
                // create runs only onCreate; onStartCommand comes later, when await delivers an
                // intent.
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(className, controller);
        }
        return controller;
    }

    /**
     * Runs the main thread and delivers the started services' intents until the condition holds.
     */
    void await(BooleanSupplier condition) throws InterruptedException {
        // Allows 10 seconds in all, not per pass.
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Pops the next intent the app started; intents that services start while handling one
            // are picked up by the same loop.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                started.add(intent);
                controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
                // Idles after each start, so work that a start posted to the main thread runs
                // before the next intent is delivered.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The condition is checked only after pending intents are delivered, so even an
            // already-true condition delivers them first.
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep lets background threads, such as server handlers and AsyncTasks,
            // make progress between passes.
            Thread.sleep(5);
        }
    }

    /**
     * The broadcasts heard so far with this action, oldest first.
     */
    List<Intent> heard(String action) {
        // Returns a new list, so later broadcasts do not change a list a test already holds.
        List<Intent> heard = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                heard.add(intent);
            }
        }
        return heard;
    }

    @Override
    public void close() {
        // Unregistering first keeps broadcasts sent while services are destroyed out of the
        // record.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        // Clearing means a later service or await creates new instances instead of reusing
        // destroyed ones.
        running.clear();
        // Runs work that the destroyed services posted to the main thread before close returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
