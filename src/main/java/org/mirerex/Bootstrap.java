package org.mirerex;

import org.mirerex.impl.persistence.JournalTail;
import org.mirerex.protocol.ConnectorInstance;
import org.mirerex.protocol.Protocol;

/**
 * Base interface with few basic methods that developers do not need in a daily routine
 */
public interface Bootstrap {
    /**
     * Create a new instance of the connector for protocol
     * @param protocol connector should provide communication support for this protocol
     * @throws Exception
     */
    ConnectorInstance newConnectorInstance(Protocol protocol) throws Exception;

    /**
     * @return object used for communicating with database
     */
    Database getDatabase();

    /**
     * @return object used for reading and writing node journals
     */
    JournalTail getJournalTail();

    /**
     * Have a <code>consumer</code> iterate all registered application state items
     * @param consumer method should return <code>true</code> to continue iteration, <code>false</code> otherwise
     */
    void applyInitialAppState(AppStateItemSnapshotConsumer consumer);

    /**
     * Stops the bootstrap
     * @throws InterruptedException
     */
    void stop() throws InterruptedException;

    @FunctionalInterface
    interface AppStateItemSnapshotConsumer {
        boolean accept(AppStateItem.Snapshot itemSnapshot);
    }
}
