package com.qualedex.babbage.net;

import android.content.Context;

import com.qualedex.babbage.model.internal.FileBlobUtility;

import java.lang.ref.WeakReference;

/** Singleton for managing the underlying client implementation used to talk to the server */
public class ClientFactory {

  /** Shared instance */
  private static ClientFactory instance;

  /** Provides a singleton instance for public use */
  public static synchronized ClientFactory getInstance() {
    // Lazily created under the class lock. getClient itself is not synchronized.
    if (instance == null)
      instance = new ClientFactory(new DemoDataSource());
    return instance;
  }

  /** Weak reference to the client (can be garbage collected if no one else uses it) */
  private WeakReference<Client> client;

  /** The underlying data source used to serve demo accounts */
  private DemoDataSource dataSource;

  /** Instantiates the factory with the supplied data source. */
  ClientFactory(DemoDataSource dataSource) {
    this.dataSource = dataSource;
  }

  /**
   * Returns the client implementation of the given type, reusing the current one if it has that
   * type.
   */
  public Client getClient(Client.ClientType clientType) {
    Client instance = null;
    // The client is held only weakly. If it has been collected, or has a different type, a new
    // client of the requested type is built.
    if (client != null) {
      instance = client.get();
      if (instance != null)
        // switched out to another type, so reset the instance var
        if (instance.getClientType() != clientType) {
          instance = null;
          client = null;
        } else
          // it was still there, and the type was identical
          return instance;
    }

    // It's time to make a new client
    switch (clientType) {
      case HYBRID:
        instance = new HybridClient();
        break;
      case NETWORK:
        instance = new NetworkClient();
        break;
      case OFFLINE:
        instance = new OfflineClient();
        break;
      case DEMO:
      // DEMO, and any type without its own case, produces a DemoClient with a fresh
      // FileBlobUtility.
      default:
        instance = new DemoClient(dataSource, new FileBlobUtility());
        break;
    }

    // Only a weak reference is kept. Unless a caller holds the client strongly, a later call may
    // build a new one and lose state such as the logged-in demo account.
    client = new WeakReference<Client>(instance);

    // Returns the instance that was newly constructed
    return instance;
  }

  /**
   * Checks whether or not a username is a demo account.
   * 
   * @param context
   *          the context used by the demo data source to access assets.
   */
  public boolean hasDemoAccount(Context context, String username) {
    // Assets are read with the context set here, which the data source retains for later reads.
    // The accounts list is loaded on the first lookup only.
    this.dataSource.setContext(context);
    return this.dataSource.findAccount(username) != null;
  }
}
