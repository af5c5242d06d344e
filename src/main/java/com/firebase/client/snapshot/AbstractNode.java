/*
 * Multi-segment reads and writes recurse one segment at a time through each subclass's
 * getImmediateChild and updateImmediateChild. Identity (equals, hashCode) comes from getHash, and
 * toString from the export-format value.
 */
package com.firebase.client.snapshot;

import com.firebase.client.core.Path;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * What leaves and children nodes share: paths walked one immediate child at a time, and equality
 * by hash.
 */
abstract class AbstractNode implements Node {

    @Override
    public Node getChild(Path path) {
        if (path.isEmpty()) {
            return this;
        }
        // For "a/b" this calls getImmediateChild("a").getChild("b"), and that node's
        // getImmediateChild("b") is then asked for the empty path, which returns it.
        return getImmediateChild(path.getFront()).getChild(path.popFront());
    }

    @Override
    public Node updateChild(Path path, Node node) {
        if (path.isEmpty()) {
            return node;
        }
        String front = path.getFront();
        // Rebuilds bottom-up: for "a/b" the child "a" first gets "b" replaced, then this node gets
        // the new "a", so every node along the path is new.
        return updateImmediateChild(front, getImmediateChild(front).updateChild(path.popFront(), node));
    }

    static String sha1(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // Base64 of the SHA-1 digest of the UTF-8 bytes; every Java platform must provide
            // SHA-1, so the catch is not expected to run.
            return Base64.getEncoder().encodeToString(digest.digest(input.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Nodes of different classes or from different inputs are equal when their hashes match,
        // e.g. leaves built from 1L and from 1.0.
        return o instanceof Node && getHash().equals(((Node) o).getHash());
    }

    @Override
    public int hashCode() {
        return getHash().hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(getValue(true));
    }
}
