/*
 * Caches one Repo per key, using the scheme-and-host string from RepoInfo.toString, and builds a
 * Repo with a new Context on the first request for a key. The method is synchronized, so
 * concurrent callers get the same instance for the same key.
 */
package com.firebase.client.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one Repo per host, each on its own Context.
 */
public class RepoManager {

    private static final Map<String, Repo> repos = new HashMap<String, Repo>();

    public static synchronized Repo getRepo(RepoInfo info) {
        Repo repo = repos.get(info.toString());
        if (repo == null) {
            repo = new Repo(info, new Context());
            repos.put(info.toString(), repo);
        }
        return repo;
    }
}
