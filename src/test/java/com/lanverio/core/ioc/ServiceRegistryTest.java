/*
 * Checks that the process-wide ServiceRegistry builds each registered type lazily from its
 * factory, only once per type, and lets a factory resolve its own dependency through the same
 * registry. Asking for a type with no factory must throw IllegalStateException.
 */
package com.lanverio.core.ioc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServiceRegistryTest {

    static final class Dep {
    }

    static final class Service {
        final Dep dep;

        Service(Dep dep) {
            this.dep = dep;
        }
    }

    @AfterEach
    void tearDown() {
        // The registry is a shared singleton, so without this reset its registrations would carry
        // into other tests.
        ServiceRegistry.getInstance().clear();
    }

    @Test
    void lazySingletonReentrantAndUnregisteredFails() {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        AtomicInteger depBuilds = new AtomicInteger();
        AtomicInteger serviceBuilds = new AtomicInteger();
        registry.register(Dep.class, () -> {
            depBuilds.incrementAndGet();
            return new Dep();
        });
        // The factory fetches its dependency from the registry on the same thread.
        registry.register(Service.class, () -> {
            serviceBuilds.incrementAndGet();
            return new Service(registry.get(Dep.class));
        });
        // Registering alone must not run any factory.
        assertEquals(0, serviceBuilds.get());

        Service first = registry.get(Service.class);
        assertSame(first, registry.get(Service.class));
        assertSame(first.dep, registry.get(Dep.class));
        // There are two gets of Service, one nested get of Dep inside the factory and one direct
        // get of Dep, yet each factory runs once. So the nested and direct gets share one cached
        // Dep.
        assertEquals(1, serviceBuilds.get());
        assertEquals(1, depBuilds.get());

        assertThrows(IllegalStateException.class, () -> registry.get(String.class));
    }
}
