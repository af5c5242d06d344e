/*
 * Adds and removes listeners at a path. Each listener is wrapped in a ListenerContainer, and the
 * change is scheduled on the repo's run loop, where Repo registers the container together with
 * this query. Removal builds a fresh container and still finds the registered one, because
 * containers compare by the listener they wrap. A plain Query always reports the default params.
 */
package com.firebase.client;

import com.firebase.client.core.ChildListenerContainer;
import com.firebase.client.core.ListenerContainer;
import com.firebase.client.core.Path;
import com.firebase.client.core.Repo;
import com.firebase.client.core.ValueListenerContainer;
import com.firebase.client.core.view.QueryParams;

/**
 * A location to listen at. Every listener change is handed to the repo's run loop, so it takes
 * effect in call order.
 */
public class Query {

    protected final Repo repo;
    protected final Path path;

    Query(Repo repo, Path path) {
        this.repo = repo;
        this.path = path;
    }

    public Repo getRepo() {
        return repo;
    }

    public Path getPath() {
        return path;
    }

    public QueryParams getParams() {
        return QueryParams.DEFAULT_PARAMS;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        addEventCallback(new ValueListenerContainer(listener));
        return listener;
    }

    /**
     * The listener gets the first value event only, then removes itself.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        // The anonymous wrapper is what gets registered, so passing the caller's own listener to
        // removeEventListener does not remove it.
        addValueEventListener(new ValueEventListener() {
            private boolean fired = false;

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The flag stops a second event that arrives before the scheduled removal has run,
                // because removal takes effect only on the run loop.
                if (!fired) {
                    fired = true;
                    // Removal is queued before the caller is notified, so it runs ahead of
                    // anything the caller schedules from its callback.
                    removeEventListener(this);
                    listener.onDataChange(snapshot);
                }
            }

            @Override
            public void onCancelled() {
                listener.onCancelled();
            }
        });
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        addEventCallback(new ChildListenerContainer(listener));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        removeEventCallback(new ValueListenerContainer(listener));
    }

    public void removeEventListener(ChildEventListener listener) {
        removeEventCallback(new ChildListenerContainer(listener));
    }

    private void removeEventCallback(final ListenerContainer container) {
        repo.scheduleNow(new Runnable() {
            @Override
            public void run() {
                repo.removeEventCallback(Query.this, container);
            }
        });
    }

    private void addEventCallback(final ListenerContainer container) {
        repo.scheduleNow(new Runnable() {
            @Override
            public void run() {
                repo.addEventCallback(Query.this, container);
            }
        });
    }
}
