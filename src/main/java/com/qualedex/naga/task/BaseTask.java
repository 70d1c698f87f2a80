/*
 * Base for background jobs that each run on their own thread: a subclass implements execute, which
 * the final run method calls, and sends results back to the main thread through post. A Datastore
 * is created lazily on the first getDatastore call and disposed once execute returns or throws.
 * The client and user ID are fixed at construction.
 */
package com.qualedex.naga.task;

import android.os.Handler;
import android.os.Looper;

import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.DatastoreFactory;
import com.qualedex.babbage.net.Client;
import com.qualedex.naga.Factory;

abstract class BaseTask extends Thread {

    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private Client client;
    private long userId;
    private Datastore datastore;
    /**
     * Package-visible so a different factory can be set before the thread starts; getDatastore
     * reads it only once.
     */
    Factory<Datastore> datastoreFactory;

    public BaseTask(Client client) {
        this(client, -1);
    }

    public BaseTask(Client client, long userID) {
        this.client = client;
        this.userId = userID;

        this.datastoreFactory = new Factory<Datastore>() {
            @Override
            public Datastore create(Object... args) {
                return DatastoreFactory.create();
            }
        };

        setPriority(Thread.NORM_PRIORITY);
    }

    protected Client getClient() {
        return client;
    }

    protected Datastore getDatastore() {
        // Only the first call creates the store; later calls reuse it until run disposes it.
        if (datastore == null) {
            datastore = datastoreFactory.create();
        }
        return datastore;
    }

    protected long getUserId() {
        return userId;
    }

    @Override
    final public void run() {
        try {
            execute();
        } finally {
            if (datastore != null) {
                datastore.dispose();
            }
        }
    }

    protected void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    protected abstract void execute();
}
