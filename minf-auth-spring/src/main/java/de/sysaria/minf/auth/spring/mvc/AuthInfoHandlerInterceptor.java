/*
 * Runs after each MVC handler and before its view renders, asking the helper for the current
 * user's sign-in state and adding it to the model as _auth.
 */
package de.sysaria.minf.auth.spring.mvc;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * Puts the sign-in state of the current user into every view model as {@code _auth}.
 */
public class AuthInfoHandlerInterceptor implements HandlerInterceptor {

    private final AuthInfoHelper authInfoHelper;

    public AuthInfoHandlerInterceptor(AuthInfoHelper authInfoHelper) {
        this.authInfoHelper = authInfoHelper;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
            ModelAndView modelAndView) {
        // Handlers that write the response body themselves return no ModelAndView, so nothing is
        // added then.
        if (modelAndView != null) {
            modelAndView.addObject("_auth", authInfoHelper.getAuth());
        }
    }
}
