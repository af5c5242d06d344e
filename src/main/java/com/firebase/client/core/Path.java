/*
 * Stores a path as a list of non-empty keys, so parsing drops leading, trailing and repeated
 * slashes. Every derived path is a new Path. Equality and hashing compare the key lists, so paths
 * work as map keys. contains and getRelative are prefix checks on those lists.
 */
package com.firebase.client.core;

import java.util.ArrayList;
import java.util.List;

/**
 * An immutable list of keys. "/a/b", "a/b/" and "a//b" are the same path; "" is the root.
 */
public class Path {

    private final List<String> keys;

    public Path(String pathString) {
        keys = new ArrayList<String>();
        // split drops trailing empty strings but keeps leading and inner ones, which the length
        // check removes. Example: "/a//b" splits into "", "a", "", "b" and keeps a and b.
        for (String key : pathString.split("/")) {
            if (key.length() > 0) {
                keys.add(key);
            }
        }
    }

    private Path(List<String> keys) {
        this.keys = keys;
    }

    /**
     * The relative path of to below from, which must contain it. Example: ("/a", "/a/b/c")
     * gives "/b/c".
     */
    public static Path getRelative(Path from, Path to) {
        if (!from.contains(to)) {
            throw new IllegalArgumentException(to + " is not under " + from);
        }
        // Example: from /a (one key) to /a/b/c keeps the keys from index 1 on, which are b and c.
        return new Path(to.keys.subList(from.keys.size(), to.keys.size()));
    }

    /**
     * The child path may hold several keys separated by "/".
     */
    public Path child(String childPathString) {
        List<String> newKeys = new ArrayList<String>(keys);
        // The child string is parsed the same way, so child("b/c") adds two keys and child("")
        // adds none.
        newKeys.addAll(new Path(childPathString).keys);
        return new Path(newKeys);
    }

    /**
     * The first key; null for the root.
     */
    public String getFront() {
        return keys.isEmpty() ? null : keys.get(0);
    }

    /**
     * The path without its first key; the root stays the root.
     */
    public Path popFront() {
        // The merge walk uses this to step down one key at a time until the path is empty.
        return keys.isEmpty() ? this : new Path(keys.subList(1, keys.size()));
    }

    /**
     * The last key; null for the root.
     */
    public String getBack() {
        return keys.isEmpty() ? null : keys.get(keys.size() - 1);
    }

    /**
     * The root's parent is null.
     */
    public Path getParent() {
        return keys.isEmpty() ? null : new Path(keys.subList(0, keys.size() - 1));
    }

    public boolean isEmpty() {
        return keys.isEmpty();
    }

    /**
     * True when other is this path or below it.
     */
    public boolean contains(Path other) {
        // Example: /a contains /a and /a/b, but not /ab or the root. The root contains every path.
        return other.keys.size() >= keys.size() && other.keys.subList(0, keys.size()).equals(keys);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Path && keys.equals(((Path) o).keys);
    }

    @Override
    public int hashCode() {
        return keys.hashCode();
    }

    /**
     * "/" for the root, otherwise "/" before each key.
     */
    @Override
    public String toString() {
        if (keys.isEmpty()) {
            return "/";
        }
        StringBuilder builder = new StringBuilder();
        for (String key : keys) {
            builder.append("/").append(key);
        }
        return builder.toString();
    }
}
