/*
 * A generic tree of values keyed by path segments. Each node knows its parent and its full path,
 * and keeps its children in insertion order. subTree walks down and creates missing nodes,
 * forEachChild and forEachDescendant walk down parent-first, and forEachAncestor walks up and can
 * stop early.
 */
package com.firebase.client.core.utilities;

import com.firebase.client.core.Path;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A tree of values keyed by path. subTree creates the nodes on the way as needed.
 */
public class Tree<T> {

    public interface TreeVisitor<T> {
        void visitTree(Tree<T> tree);
    }

    public interface TreeFilter<T> {
        /**
         * Returning true stops the walk.
         */
        boolean filterTreeNode(Tree<T> tree);
    }

    private final Tree<T> parent;
    private final Path path;
    private final Map<String, Tree<T>> children = new LinkedHashMap<String, Tree<T>>();
    private T value;

    public Tree() {
        // The root has no parent and an empty path.
        this(null, new Path(""));
    }

    private Tree(Tree<T> parent, Path path) {
        this.parent = parent;
        this.path = path;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public Path getPath() {
        return path;
    }

    public Tree<T> subTree(Path relativePath) {
        Tree<T> node = this;
        // From the root, subTree("a/b") creates "a" and then "a/b" where they are missing. An
        // empty path returns this node itself.
        for (Path rest = relativePath; !rest.isEmpty(); rest = rest.popFront()) {
            String key = rest.getFront();
            Tree<T> child = node.children.get(key);
            if (child == null) {
                // Each child's path is built from its parent's path, so getPath gives the full
                // path from the root.
                child = new Tree<T>(node, node.path.child(key));
                node.children.put(key, child);
            }
            node = child;
        }
        return node;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    /**
     * Visits a copy of the children, so the visitor may change the tree.
     */
    public void forEachChild(TreeVisitor<T> visitor) {
        List<Tree<T>> copy = new ArrayList<Tree<T>>(children.values());
        for (Tree<T> child : copy) {
            visitor.visitTree(child);
        }
    }

    /**
     * Every node below this one, each before its own children.
     */
    public void forEachDescendant(final TreeVisitor<T> visitor) {
        forEachChild(new TreeVisitor<T>() {
            @Override
            public void visitTree(Tree<T> tree) {
                visitor.visitTree(tree);
                // The recursion goes through forEachChild, so each level iterates a copy, and
                // children added at a level during the walk are not visited at that level.
                tree.forEachDescendant(visitor);
            }
        });
    }

    /**
     * Walks up from the parent to the root; returns true if the filter stopped the walk.
     */
    public boolean forEachAncestor(TreeFilter<T> filter) {
        // The walk starts at the parent, so this node is never passed to the filter, and the root
        // is passed last.
        for (Tree<T> node = parent; node != null; node = node.parent) {
            if (filter.filterTreeNode(node)) {
                return true;
            }
        }
        return false;
    }
}
