package de.sysaria.minf.auth.spring.mvc.model;

import java.util.Set;

import lombok.Data;

/**
 * Sign-in state of the current user; the empty pojo stands for nobody signed in.
 */
@Data
public class AuthPojo {
    private boolean auth;
    private String displayName;
    private Set<String> roles;
    private int level;
    private String userId;
}
