package de.sysaria.minf.registry.model.validation;

import am.ik.yavi.core.CustomConstraint;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ValidateUrlConstraint implements CustomConstraint<String> {

    @Override
    public boolean test(String url) {
        try {
            if (url != null && !url.isBlank()) {
                URL u;
                try {
                    u = new URL(url);
                } catch (MalformedURLException e) {
                    return false;
                }
                URLConnection connection = u.openConnection();
                // Only HTTP(S) resources can be checked with a HEAD request
                if (!(connection instanceof HttpURLConnection)) {
                    return false;
                }
                HttpURLConnection huc = (HttpURLConnection) connection;
                huc.setRequestMethod("HEAD");
                huc.setInstanceFollowRedirects(true);
                huc.connect();
                int code = huc.getResponseCode();
                return code >= 200 && code < 400;
            } else {
                return true;
            }
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String messageKey() {
        return "value.url_does_not_resolve";
    }

    @Override
    public String defaultMessageFormat() {
        return "The provided URL does not lead to a valid resource";
    }
}
