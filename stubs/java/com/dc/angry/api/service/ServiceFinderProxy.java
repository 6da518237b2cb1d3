package com.dc.angry.api.service;

import com.dc.angry.base.apt.ano.ServiceProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host SDK's service registry: provider instances keyed by their class's
 * ServiceProvider value and extra, filled by the host with one register call.
 */
public final class ServiceFinderProxy {
    private static final Map<String, Object> providers = new ConcurrentHashMap<>();

    public static void register(Object... instances) {
        for (Object instance : instances) {
            ServiceProvider provider = instance.getClass().getAnnotation(ServiceProvider.class);
            providers.put(provider.value().getName() + "#" + provider.extra(), instance);
        }
    }

    public static <T> T findService(Class<T> type) {
        return findService("", type);
    }

    public static <T> T findService(String extra, Class<T> type) {
        return type.cast(providers.get(type.getName() + "#" + extra));
    }
}
