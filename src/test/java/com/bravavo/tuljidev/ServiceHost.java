package com.bravavo.tuljidev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the host's part for the services the app starts: each started intent goes to the running
 * instance of its service (created on its first start), an IntentService's work is waited for, and
 * the main looper is idled, until no started intent is left. AudioService intents are kept for the
 * test to hand on.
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

    @SuppressWarnings("unchecked")
    ServiceHost drain() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            Class<? extends Service> cls;
            try {
                cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (cls == AudioService.class) {
                audioIntents.add(intent);
                continue;
            }
            start(cls, intent);
        }
        return this;
    }

    <T extends Service> T start(Class<T> cls, Intent intent) {
        @SuppressWarnings("unchecked")
        ServiceController<T> controller = (ServiceController<T>) running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            running.put(cls, controller);
        }
        T service = controller.withIntent(intent).startCommand(0, ++startId).get();
        if (service instanceof IntentService) {
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }
}
