/*
 * Registers a factory for IBackendAPI that builds a CNCBackendService with a fresh connection
 * service, file service and event dispatcher. Because it is a factory, nothing is built until the
 * first ServiceRegistry.get(IBackendAPI.class), and later calls return that same cached instance.
 */
package com.lanverio.core.ioc;

import com.lanverio.core.interfaces.IBackendAPI;
import com.lanverio.core.service.CNCBackendService;
import com.lanverio.core.service.CNCConnectionService;
import com.lanverio.core.service.CNCEventDispatcher;
import com.lanverio.core.service.GCodeFileService;

/**
 * Registers the machine backend that the driver layer fetches.
 */
public class CoreServiceModule implements ServiceModule {

    @Override
    public void configure(ServiceRegistry registry) {
        registry.register(IBackendAPI.class, () -> new CNCBackendService(
                new CNCConnectionService(), new GCodeFileService(), new CNCEventDispatcher()));
    }

    @Override
    public int priority() {
        // Modules with lower numbers are configured before this one.
        return 0;
    }

    @Override
    public String name() {
        return "core";
    }
}
