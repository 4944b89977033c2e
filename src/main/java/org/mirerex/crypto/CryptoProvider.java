package org.mirerex.crypto;

import java.util.Map;

import org.mirerex.proto.CryptoProtocol;
import org.mirerex.util.WorkerGroup;

/**
 * Serves crypto requests of one queue; created by name with a public no-arg constructor
 */
public interface CryptoProvider {
    void init(Map<String, String> config, int providerIndex);

    void start(WorkerGroup workerGroup, Callback callback);

    interface Callback {
        CryptoProtocol.Request[] takeRequests() throws InterruptedException;

        void putResponses(CryptoProtocol.Response[] responses, int count);
    }
}
