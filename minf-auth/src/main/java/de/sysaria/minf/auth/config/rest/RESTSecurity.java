package de.sysaria.minf.auth.config.rest;

import de.sysaria.minf.auth.config.BaseSecurity;

/**
 * REST access with a JWT; only enabled is read.
 */
public class RESTSecurity extends BaseSecurity {
}
