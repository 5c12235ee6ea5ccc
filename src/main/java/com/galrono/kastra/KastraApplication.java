/*
 * Entry point of the Kastra panel. Besides Boot's auto-configuration it switches on the timed jobs
 * (@Scheduled), the @Async executors of AsyncConfig and the binding of KastraProperties, which
 * carries no @Component of its own.
 */
package com.galrono.kastra;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/** Startklasse des Kastra-Panels. */
@SpringBootApplication
@EnableScheduling
@EnableAsync
@ConfigurationPropertiesScan
public class KastraApplication {

    public static void main(String[] args) {
        SpringApplication.run(KastraApplication.class, args);
    }
}
