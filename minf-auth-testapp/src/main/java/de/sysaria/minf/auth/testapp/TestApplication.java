/*
 * Spring Boot entry point; the annotation turns on component scanning and auto-configuration from
 * this package down.
 */
package de.sysaria.minf.auth.testapp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the test app.
 */
@SpringBootApplication
public class TestApplication
{
	public static void main(String[] args)
	{
		SpringApplication.run(TestApplication.class, args);
	}
}
