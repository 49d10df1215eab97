package com.lanverio.core.ioc;

/**
 * 服务注册模块：向 ServiceRegistry 注册一组服务
 */
public interface ServiceModule {

    /**
     * 向注册表注册本模块的服务工厂
     *
     * @param registry 服务注册表
     */
    void configure(ServiceRegistry registry);

    /**
     * 模块优先级，数值小的先配置
     */
    int priority();

    /**
     * 模块名称，用于日志
     */
    String name();
}
