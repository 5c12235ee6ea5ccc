/*
 * Sets up the application's thread pools for asynchronous work: a default pool handed to Spring
 * through AsyncConfigurer, plus named pools for node commands, manual search runs and alert
 * delivery. Each pool is built and initialised by hand, then wrapped in
 * DelegatingSecurityContextAsyncTaskExecutor so that its tasks run with the Spring Security
 * context of the thread that submitted them. The pools differ mainly in how they treat overload:
 * they queue first, reject at once, or run the task on the caller.
 */
package com.galrono.kastra.config;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.aop.interceptor.SimpleAsyncUncaughtExceptionHandler;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.security.task.DelegatingSecurityContextAsyncTaskExecutor;

@Configuration
public class AsyncConfig implements AsyncConfigurer {

    @Bean(name = "taskExecutor")
    @Override
    public Executor getAsyncExecutor() {
        ThreadPoolTaskExecutor exec = new ThreadPoolTaskExecutor();
        exec.setThreadNamePrefix("kastra-async-");
        exec.setCorePoolSize(4);
        exec.setMaxPoolSize(16);
        exec.setQueueCapacity(200);
        // initialize() must run here because only the wrapper becomes the bean, so Spring's
        // lifecycle never reaches this inner executor.
        exec.initialize();
        return new DelegatingSecurityContextAsyncTaskExecutor(exec);
    }

    /** Pool für Kommandos an Nodes. */
    @Bean(name = "nodeCommandExecutor")
    public Executor nodeCommandExecutor() {
        ThreadPoolTaskExecutor exec = new ThreadPoolTaskExecutor();
        exec.setThreadNamePrefix("kastra-node-");
        exec.setCorePoolSize(8);
        exec.setMaxPoolSize(32);
        exec.setQueueCapacity(500);
        exec.initialize();
        return new DelegatingSecurityContextAsyncTaskExecutor(exec);
    }

    /** Wie viele von Hand gestartete Suchläufe zugleich laufen dürfen. */
    public static final int VON_HAND_ZUGLEICH = 2;

    @Bean(name = "suchlaufExecutor")
    public Executor suchlaufExecutor() {
        return new DelegatingSecurityContextAsyncTaskExecutor(suchlaufPool());
    }

    /**
     * Fester Pool ohne Warteschlange: Aufträge, die keinen freien Thread finden, werden abgelehnt.
     */
    static ThreadPoolTaskExecutor suchlaufPool() {
        ThreadPoolTaskExecutor exec = new ThreadPoolTaskExecutor();
        exec.setThreadNamePrefix("kastra-suchlauf-");
        exec.setCorePoolSize(VON_HAND_ZUGLEICH);
        exec.setMaxPoolSize(VON_HAND_ZUGLEICH);
        // With both threads busy, a third submit is refused at once by the default abort policy,
        // as a TaskRejectedException.
        exec.setQueueCapacity(0);   // startet nur, was sofort Platz findet, statt still zu warten
        exec.initialize();
        return exec;
    }

    /**
     * Pool für die Alarmzustellung. Ist die Warteschlange voll, läuft der Auftrag im aufrufenden Thread.
     */
    @Bean(name = "alertExecutor")
    public Executor alertExecutor() {
        ThreadPoolTaskExecutor exec = new ThreadPoolTaskExecutor();
        exec.setThreadNamePrefix("kastra-alarm-");
        exec.setCorePoolSize(2);
        exec.setMaxPoolSize(4);
        exec.setQueueCapacity(1000);
        // Threads beyond the first two start only after 1000 alerts are waiting. When 4 threads
        // are busy and the queue is full, the submitting thread delivers the alert itself and is
        // held up until it finishes.
        exec.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        exec.initialize();
        return new DelegatingSecurityContextAsyncTaskExecutor(exec);
    }

    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        return new SimpleAsyncUncaughtExceptionHandler();
    }
}
