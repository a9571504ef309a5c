package com.bravavo.tuljidev;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host's part for the services the app starts: each started intent goes to the running
 * instance of its service (created on its first start, one instance per class as on a device), the
 * IntentServices' threads are waited for and the main looper is idled, until no started intent is
 * left. AudioService intents are kept for the test to hand on.
 */
final class ServiceHost {

    final Application application;
    final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    final List<Intent> audioIntents = new ArrayList<>();
    private int startId;

    ServiceHost(Application application) {
        this.application = application;
        // LocalBroadcastManager is a singleton: bind a fresh one to this test's application, so no
        // receiver of an earlier test hears this one's broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Hands each started intent to its service, without waiting for the service's thread. */
    void deliver() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (cls == AudioService.class) {
                audioIntents.add(intent);
                continue;
            }
            ServiceController<? extends Service> controller = running.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                running.put(cls, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Delivers, waits for the IntentServices' threads, then idles the main looper, until nothing is started. */
    ServiceHost drain() throws Exception {
        do {
            deliver();
            for (ServiceController<? extends Service> controller : running.values()) {
                if (controller.get() instanceof IntentService) {
                    // the service's thread has handled all it was given once this runs
                    CountDownLatch done = new CountDownLatch(1);
                    new Handler((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).post(done::countDown);
                    assertTrue(done.await(10, TimeUnit.SECONDS));
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(application).peekNextStartedService() != null);
        return this;
    }
}
