/*
 * Holds one process-wide map of service factories and one of built instances, both keyed by the
 * exact Class passed in. register stores a factory and registerSingleton stores a ready instance,
 * and each class may be entered only once. get returns a cached instance without locking.
 * Otherwise it builds the instance from its factory under the registry monitor and caches it, so a
 * factory runs once unless it fails. Writes, creation and the counting methods share that monitor,
 * while isRegistered and isInstantiated read the concurrent maps without it. clear empties both
 * maps so classes can be registered again.
 */
package com.lanverio.core.ioc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务容器 - 管理服务的注册与实例
 *
 * 特性：
 * 1. 单例模式管理
 * 2. 服务延迟初始化
 * 3. 同步保护的注册与创建
 * 4. 异常处理
 */
public class ServiceRegistry {

    private static final Logger logger = LoggerFactory.getLogger(ServiceRegistry.class);

    // 单例实例
    private static final ServiceRegistry INSTANCE = new ServiceRegistry();

    // 服务注册表：服务类 -> 创建函数（并发 Map：isRegistered 在锁外读取）
    private final Map<Class<?>, Supplier<?>> factories = new ConcurrentHashMap<>();

    // 已实例化的服务缓存：服务类 -> 实例（并发 Map：get 的快速路径在锁外读取）
    private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

    /**
     * 私有构造函数，防止外部实例化
     */
    private ServiceRegistry() {
        // Runs once, during class initialization, because INSTANCE is created eagerly in a static
        // final field.
        logger.info("ServiceRegistry initialized");
    }

    /**
     * 获取服务容器单例
     *
     * @return ServiceRegistry实例
     */
    public static ServiceRegistry getInstance() {
        // No locking is needed, because the JVM finishes static initialization of INSTANCE before
        // any thread can read it.
        return INSTANCE;
    }

    /**
     * 注册服务创建工厂
     *
     * @param serviceClass 服务类
     * @param factory 服务创建函数
     * @param <T> 服务类型
     */
    public <T> void register(Class<T> serviceClass, Supplier<? extends T> factory) {
        // Arguments are validated before taking the lock, so a bad call never blocks.
        if (serviceClass == null) {
            throw new IllegalArgumentException("Service class cannot be null");
        }
        if (factory == null) {
            throw new IllegalArgumentException("Factory cannot be null");
        }

        synchronized (this) {
            // A class may be registered only once across both maps. Once get() has built an
            // instance, the class sits in both maps and still counts as registered.
            if (factories.containsKey(serviceClass) || instances.containsKey(serviceClass)) {
                throw new IllegalStateException("Service already registered: " + serviceClass.getName());
            }

            // The key is the exact Class given, so a factory registered under an interface is
            // found only by get with that interface, not with its implementation class. Supplier<?
            // extends T> makes the compiler check that the product is a T, which the unchecked
            // cast in get relies on.
            factories.put(serviceClass, factory);
            logger.info("Registered service factory: {}", serviceClass.getSimpleName());
        }
    }

    /**
     * 注册已创建的服务实例
     *
     * @param serviceClass 服务类
     * @param instance 服务实例
     * @param <T> 服务类型
     */
    public <T> void registerSingleton(Class<T> serviceClass, T instance) {
        if (serviceClass == null) {
            throw new IllegalArgumentException("Service class cannot be null");
        }
        if (instance == null) {
            throw new IllegalArgumentException("Instance cannot be null");
        }

        synchronized (this) {
            if (factories.containsKey(serviceClass) || instances.containsKey(serviceClass)) {
                throw new IllegalStateException("Service already registered: " + serviceClass.getName());
            }

            // The instance goes only into instances, so get returns it from the lock-free fast
            // path and no factory is ever called for this class.
            instances.put(serviceClass, instance);
            logger.info("Registered singleton instance: {}", serviceClass.getSimpleName());
        }
    }

    /**
     * 获取服务实例
     *
     * @param serviceClass 服务类
     * @param <T> 服务类型
     * @return 服务实例
     * @throws IllegalArgumentException 如果服务类为空
     * @throws IllegalStateException 如果服务未注册或实例化失败
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> serviceClass) {
        if (serviceClass == null) {
            throw new IllegalArgumentException("Service class cannot be null");
        }

        // 检查是否已实例化
        Object instance = instances.get(serviceClass);
        if (instance != null) {
            return (T) instance;
        }

        // 需要创建新实例
        synchronized (this) {
            // 双重检查，避免竞态条件
            instance = instances.get(serviceClass);
            if (instance != null) {
                return (T) instance;
            }

            // 获取创建工厂
            Supplier<?> factory = factories.get(serviceClass);
            // This check comes before the try block, so an unregistered class raises this message
            // directly and it is not wrapped as a creation failure.
            if (factory == null) {
                throw new IllegalStateException(
                    "Service not registered: " + serviceClass.getName() +
                    ". Please register it first using register() or registerSingleton()."
                );
            }

            try {
                logger.debug("Creating service instance: {}", serviceClass.getSimpleName());
                // The factory runs while the monitor is held. Because Java monitors are reentrant,
                // a factory may call get() for its own dependencies on the same thread. Other
                // threads wait until it returns.
                instance = factory.get();

                // This exception is thrown inside the try block. It is caught below and rethrown
                // wrapped as "Failed to create service", with this one as the cause.
                if (instance == null) {
                    throw new IllegalStateException(
                        "Factory returned null for service: " + serviceClass.getName()
                    );
                }

                // The instance is cached only after the factory succeeds. After a failure the
                // factory stays registered, and the next get() calls it again.
                instances.put(serviceClass, instance);
                logger.info("Created service instance: {}", serviceClass.getSimpleName());

                return (T) instance;
            } catch (Exception e) {
                logger.error("Failed to create service instance: {}", serviceClass.getName(), e);
                throw new IllegalStateException(
                    "Failed to create service: " + serviceClass.getName(), e
                );
            }
        }
    }

    /**
     * 检查服务是否已注册
     *
     * @param serviceClass 服务类
     * @return 是否已注册
     */
    public boolean isRegistered(Class<?> serviceClass) {
        if (serviceClass == null) {
            // Returns false for null instead of throwing, unlike register and get.
            return false;
        }
        // Reads without the monitor, so a register running on another thread at the same moment
        // may or may not be seen.
        return factories.containsKey(serviceClass) || instances.containsKey(serviceClass);
    }

    /**
     * 检查服务是否已实例化
     *
     * @param serviceClass 服务类
     * @return 是否已实例化
     */
    public boolean isInstantiated(Class<?> serviceClass) {
        if (serviceClass == null) {
            return false;
        }
        // A class registered with a factory but never fetched by get counts as registered but not
        // instantiated.
        return instances.containsKey(serviceClass);
    }

    /**
     * 清除所有服务
     */
    public synchronized void clear() {
        logger.info("Clearing service container...");
        int factoryCount = factories.size();
        int instanceCount = instances.size();

        // Afterwards every class can be registered again. Callers that already hold an instance
        // keep it, and only the registry forgets it, so a later get for a class registered again
        // builds a new one.
        instances.clear();
        factories.clear();

        logger.info("Service container cleared. Removed {} factories and {} instances",
                   factoryCount, instanceCount);
    }

    /**
     * 获取所有已实例化的服务
     *
     * @return 服务实例映射
     */
    public Map<String, Object> getAllInstances() {
        // Returns a new map keyed by simple name. Classes from different packages that share a
        // simple name overwrite each other here.
        Map<String, Object> result = new HashMap<>();
        synchronized (this) {
            // The copy is made under the monitor, so it reflects a single moment, and changes to
            // the returned map do not touch the registry.
            instances.forEach((key, value) -> result.put(key.getSimpleName(), value));
        }
        return result;
    }

    /**
     * 获取已注册服务数量
     *
     * @return 服务数量
     */
    public int getRegisteredCount() {
        // Example: factory A already fetched, factory B not yet fetched, singleton C. Then
        // instances holds A and C and factories holds A and B. Only C passes the filter, giving 1
        // + 2 = 3.
        synchronized (this) {
            // 已实例化的服务同时在两个 Map 中，只计一次
            return (int) instances.keySet().stream().filter(c -> !factories.containsKey(c)).count()
                + factories.size();
        }
    }

    /**
     * 获取已实例化服务数量
     *
     * @return 实例化服务数量
     */
    public int getInstantiatedCount() {
        synchronized (this) {
            return instances.size();
        }
    }

    /**
     * 获取服务状态信息
     *
     * @return 状态描述
     */
    public String getStatus() {
        // The count methods called below lock the same monitor again. That nests safely because
        // the monitor is reentrant.
        synchronized (this) {
            StringBuilder sb = new StringBuilder();
            sb.append("ServiceRegistry Status:\n");
            sb.append("  Registered services: ").append(getRegisteredCount()).append("\n");
            sb.append("  Instantiated services: ").append(getInstantiatedCount()).append("\n");
            sb.append("  Pending services: ").append(factories.size()).append("\n");

            if (!instances.isEmpty()) {
                sb.append("  Instantiated list:\n");
                instances.keySet().forEach(clazz ->
                    sb.append("    - ").append(clazz.getSimpleName()).append("\n"));
            }

            return sb.toString();
        }
    }

    /**
     * 打印状态信息到日志
     */
    public void printStatus() {
        // The leading newline puts the multi-line status text on its own lines in the log.
        logger.info("\n{}", getStatus());
    }
}
