/*
 * Names a client-side resource by its protocol class and optionally a server URL, which is passed
 * to Resource and kept in serverUrl (null when not given).
 */
package org.mirerex.protocol.base;

import org.mirerex.protocol.Protocol;
import org.mirerex.protocol.Resource;

public class ClientResource<O, I> extends Resource<I, O> {

    public final String serverUrl;

    public ClientResource(Class<? extends Protocol<I, O, ?, ?, ?>> protocolClass) {
        super(protocolClass);
        this.serverUrl = null;
    }

    public ClientResource(Class<? extends Protocol<I, O, ?, ?, ?>> protocolClass, String serverUrl) {
        super(protocolClass, serverUrl);
        this.serverUrl = serverUrl;
    }

}
