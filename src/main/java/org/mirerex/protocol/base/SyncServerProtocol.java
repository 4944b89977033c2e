/*
 * Base for request/response server protocols that restrain incoming but not outgoing traffic, and
 * default responseTimeout, the key ServerDispatcher.setConfig reads, to 120000.
 */
package org.mirerex.protocol.base;

import org.mirerex.protocol.Protocol;
import org.mirerex.util.Config;

public abstract class SyncServerProtocol<I, O, CI, CO, RC> extends Protocol<I, O, CI, CO, RC> {

    public static final String RESPONSE_TIMEOUT = "responseTimeout";

    @Override
    public boolean restrainsIncoming() {
        return true;
    }

    @Override
    public boolean restrainsOutgoing() {
        return false;
    }

    @Override
    protected Config getDefaultConfig() {
        Config config = super.getDefaultConfig();
        config.put(RESPONSE_TIMEOUT, 120000);
        return config;
    }

}
