package com.brilenor.kaliasiska.skareggae;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host's part for services under Robolectric, which only records startService and
 * bindService: it creates each service the app starts or binds, once, hands it its start intents and
 * its binder to clients, and runs the main looper while work goes on in other threads.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** The start intents handed to services, in order. */
    final List<Intent> delivered = new ArrayList<>();
    private int startId;

    private ServiceController<? extends Service> controller(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
            ComponentName name = new ComponentName(app, serviceClass);
            Intent bindIntent = new Intent().setComponent(name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, name,
                    controller.get().onBind(bindIntent));
        }
        return controller;
    }

    /** The running service of the class: created, and bindable, on first use. */
    <T extends Service> T service(Class<T> serviceClass) {
        return serviceClass.cast(controller(serviceClass).get());
    }

    /**
     * Hands each intent the app started a service with to that service. Robolectric lists bindService
     * intents there too; in this app they alone carry neither an action nor extras, and a bind is no
     * start.
     */
    void deliverStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getAction() == null && intent.getExtras() == null) {
                continue;
            }
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                delivered.add(intent);
                controller(serviceClass).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the app until the condition holds; fails after ten seconds. */
    void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The last intent of the action handed to a service, or null. */
    Intent lastDelivered(String action) {
        for (int i = delivered.size() - 1; i >= 0; i--) {
            if (action.equals(delivered.get(i).getAction())) {
                return delivered.get(i);
            }
        }
        return null;
    }

    void destroyAll() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }
}
