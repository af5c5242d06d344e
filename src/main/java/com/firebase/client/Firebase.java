/*
 * A Query that can also make references and write. The URL constructor gets the shared Repo
 * through RepoManager and reads the path from the URL. child and getRoot keep that Repo and change
 * only the path. setValue converts the value to a Node on the caller's thread, so bad input fails
 * at once, and only then hands the write to the repo's run loop.
 */
package com.firebase.client;

import com.firebase.client.core.Path;
import com.firebase.client.core.Repo;
import com.firebase.client.core.RepoInfo;
import com.firebase.client.core.RepoManager;
import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodeUtilities;

/**
 * A reference to one location of the database, made from its URL
 * ("https://namespace.host/path"). All references to one host share one Repo.
 */
public class Firebase extends Query {

    public interface CompletionListener {
        void onComplete(FirebaseError error, Firebase ref);
    }

    public interface AuthListener {
        void onAuthError(FirebaseError error);

        void onAuthSuccess(Object authData);

        void onAuthRevoked(FirebaseError error);
    }

    public Firebase(String url) {
        this(RepoManager.getRepo(RepoInfo.fromUrl(url)), new Path(RepoInfo.pathOf(url)));
    }

    public Firebase(Repo repo, Path path) {
        super(repo, path);
    }

    /**
     * The path may hold several keys separated by "/".
     */
    public Firebase child(String pathString) {
        return new Firebase(repo, path.child(pathString));
    }

    public Firebase getRoot() {
        return new Firebase(repo, new Path(""));
    }

    /**
     * Writes a JSON-like value (Map, String, Number, Boolean or null) here.
     */
    public void setValue(Object value) {
        final Node node;
        try {
            node = NodeUtilities.NodeFromJSON(value);
        } catch (FirebaseException e) {
            // A conversion failure reaches the caller as an unchecked IllegalArgumentException,
            // with the FirebaseException kept as its cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        repo.scheduleNow(new Runnable() {
            @Override
            public void run() {
                // The completion listener passed is null, so the caller is not told when the write
                // completes.
                repo.setValue(path, node, null);
            }
        });
    }

    @Override
    public String toString() {
        return repo.toString() + path.toString();
    }
}
