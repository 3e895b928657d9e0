/*
 * An AspectJ aspect, marked deprecated, whose pointcut matches every method of the cache service
 * implementation, the two cache utility classes and the Redis cache manager. When any matched
 * method throws, the after-throwing advice prints one fixed line to standard output instead of
 * writing to the class logger.
 */
package com.wellebex.jrescloud.cache.core.aspect;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
@Deprecated
public class TraceLogAspect {

    private static final Logger LOGGER = LoggerFactory.getLogger(TraceLogAspect.class);

    private final static String CONNECTOR = "-";

    /**
     * 定义切点Pointcut
     */
    @Pointcut("execution(* com.wellebex.jrescloud.cache.core.service.CacheServiceImpl.*(..)) || " +
            "execution(* com.wellebex.jrescloud.cache.core.HSCacheUtils.*(..)) || " +
            "execution(* com.wellebex.jrescloud.cache.core.HSShardingCacheUtils.*(..)) || " +
            "execution(* com.wellebex.jrescloud.cache.redis.manager.HSRedisCacheManager.*(..))")
    public void pointcutMethod() {
    }

    @Around("pointcutMethod()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        return null;

    }

    @AfterThrowing("pointcutMethod()")
    public void afterThrowing() {
        // Takes neither the join point nor the exception as a parameter, so the printed text is
        // the same whichever matched method failed.
        System.out.println("==@AfterThrowing== sample blog logger : after throwing");
    }

}
