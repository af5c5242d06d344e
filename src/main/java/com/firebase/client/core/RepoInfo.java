/*
 * Splits a database URL into a host, a namespace and a secure flag, and separately gives its path.
 * fromUrl and pathOf both drop the scheme through afterScheme and then cut at the first slash:
 * what comes before it is the host, and what comes from it onward is the path. toString rebuilds
 * only the scheme and the host.
 */
package com.firebase.client.core;

/**
 * Where a database lives, from its URL: "https://namespace.host.tld/path".
 */
public class RepoInfo {

    private final String host;
    private final String namespace;
    private final boolean secure;

    public RepoInfo(String host, String namespace, boolean secure) {
        this.host = host;
        this.namespace = namespace;
        this.secure = secure;
    }

    /**
     * The host is lower-cased; its first label is the namespace. A URL without a scheme is taken
     * as https.
     */
    public static RepoInfo fromUrl(String url) {
        // schemeEnd is -1 when the URL has no "://". That makes the URL count as secure below, and
        // afterScheme then keeps the URL whole.
        int schemeEnd = url.indexOf("://");
        String rest = afterScheme(url);
        int slash = rest.indexOf('/');
        String host = (slash < 0 ? rest : rest.substring(0, slash)).toLowerCase();
        int dot = host.indexOf('.');
        boolean secure = schemeEnd < 0 || !url.substring(0, schemeEnd).equalsIgnoreCase("http");
        return new RepoInfo(host, dot < 0 ? host : host.substring(0, dot), secure);
    }

    /**
     * The path part of a URL: what follows the host, "" when nothing does.
     */
    public static String pathOf(String url) {
        String rest = afterScheme(url);
        int slash = rest.indexOf('/');
        // The path keeps its leading slash: "a.com/x/y" gives "/x/y".
        return slash < 0 ? "" : rest.substring(slash);
    }

    private static String afterScheme(String url) {
        int schemeEnd = url.indexOf("://");
        // The 3 skips the characters of "://" themselves.
        return schemeEnd < 0 ? url : url.substring(schemeEnd + 3);
    }

    public String getHost() {
        return host;
    }

    public String getNamespace() {
        return namespace;
    }

    public boolean isSecure() {
        return secure;
    }

    @Override
    public String toString() {
        return (secure ? "https" : "http") + "://" + host;
    }
}
