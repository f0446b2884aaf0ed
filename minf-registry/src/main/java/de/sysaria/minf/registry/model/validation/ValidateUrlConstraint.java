package de.sysaria.minf.registry.model.validation;

import am.ik.yavi.core.CustomConstraint;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ValidateUrlConstraint implements CustomConstraint<String> {

    /** Milliseconds to connect and to wait for the answer */
    private static final int TIMEOUT = 5000;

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
                // Only public hosts are asked, so values cannot probe this server or its network
                InetAddress address = InetAddress.getByName(u.getHost());
                if (address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress()
                        || address.isSiteLocalAddress()) {
                    return false;
                }
                URLConnection connection = u.openConnection();
                // Only HTTP(S) resources can be checked with a HEAD request
                if (!(connection instanceof HttpURLConnection)) {
                    return false;
                }
                HttpURLConnection huc = (HttpURLConnection) connection;
                huc.setRequestMethod("HEAD");
                // A redirect counts as resolving; following it could lead to a host not checked above
                huc.setInstanceFollowRedirects(false);
                huc.setConnectTimeout(TIMEOUT);
                huc.setReadTimeout(TIMEOUT);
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
