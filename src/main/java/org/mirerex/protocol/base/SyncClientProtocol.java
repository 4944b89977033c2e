/*
 * Base for request/response client protocols: it supplies a ClientDispatcher with no message-id
 * getters, so responses match by correlation. Outgoing traffic is restrained and incoming is not,
 * and responseTimeout defaults to 120000.
 */
package org.mirerex.protocol.base;

import org.mirerex.protocol.Dispatcher;
import org.mirerex.protocol.Protocol;
import org.mirerex.util.Config;
import org.mirerex.util.SupplierEx;

public abstract class SyncClientProtocol<O, I, CO, CI> extends Protocol<I, O, CI, CO, Void> {

    public static final String RESPONSE_TIMEOUT = "responseTimeout";

    @Override
    public SupplierEx<? extends Dispatcher<I, O>, ?> getDispatcherSupplier() {
        return ClientDispatcher::new;
    }

    @Override
    public boolean restrainsIncoming() {
        return false;
    }

    @Override
    public boolean restrainsOutgoing() {
        return true;
    }

    @Override
    protected Config getDefaultConfig() {
        Config config = super.getDefaultConfig();
        config.put(RESPONSE_TIMEOUT, 120000);
        return config;
    }

}
