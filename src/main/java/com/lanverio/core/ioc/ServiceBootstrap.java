/*
 * Configures service modules into the ServiceRegistry singleton in ascending priority order. A
 * Builder collects modules and rejects null. build() copies and sorts them, so modules added to
 * the Builder later never reach a bootstrap that is already built. start() then calls each
 * module's configure once and logs its name and priority.
 */
package com.lanverio.core.ioc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * IoC 启动器：按优先级升序配置各模块到 ServiceRegistry 单例
 */
@Slf4j
public class ServiceBootstrap {

    private final List<ServiceModule> modules;

    private ServiceBootstrap(List<ServiceModule> modules) {
        this.modules = modules;
    }

    /**
     * 创建构建器
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * 按优先级升序调用各模块的 configure
     */
    public void start() {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        for (ServiceModule module : modules) {
            log.info("Configuring module {} (priority {})", module.name(), module.priority());
            // If a module registers a class that is already registered, the registry's
            // IllegalStateException propagates out of start and the modules after it are not
            // configured. A second call to start fails the same way at its first repeated
            // registration.
            module.configure(registry);
        }
        log.info("{} service modules configured", modules.size());
    }

    /**
     * ServiceBootstrap 构建器
     */
    public static class Builder {

        private final List<ServiceModule> modules = new ArrayList<>();

        /**
         * 添加模块
         */
        public Builder addModule(ServiceModule module) {
            if (module == null) {
                throw new IllegalArgumentException("Module cannot be null");
            }
            modules.add(module);
            return this;
        }

        /**
         * 构建启动器，模块按优先级升序排列（同优先级保持添加顺序）
         */
        public ServiceBootstrap build() {
            List<ServiceModule> sorted = new ArrayList<>(modules);
            // Lower numbers come first, so a module with priority -1 runs before the core module's
            // 0.
            sorted.sort(Comparator.comparingInt(ServiceModule::priority));
            return new ServiceBootstrap(sorted);
        }
    }
}
