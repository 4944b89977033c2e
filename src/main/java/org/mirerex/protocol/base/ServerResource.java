/*
 * Identifies a server-side resource by its protocol class plus any number of serializable
 * identities, all passed to Resource.
 */
package org.mirerex.protocol.base;

import java.io.Serializable;

import org.mirerex.protocol.Protocol;
import org.mirerex.protocol.Resource;

public class ServerResource<I, O> extends Resource<I, O> {

    public ServerResource(Class<? extends Protocol<I, O, ?, ?, ?>> protocolClass, Serializable... identities) {
        super(protocolClass, identities);
    }

}
