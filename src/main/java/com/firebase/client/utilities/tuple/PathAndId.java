/*
 * Pairs a path with the long id of a write; DataRulesTest takes these from FirebaseData.set and
 * passes the id to clearPutIfMatching.
 */
package com.firebase.client.utilities.tuple;

import com.firebase.client.core.Path;

public class PathAndId {

    private final Path path;
    private final long id;

    public PathAndId(Path path, long id) {
        this.path = path;
        this.id = id;
    }

    public Path getPath() {
        return path;
    }

    public long getId() {
        return id;
    }
}
