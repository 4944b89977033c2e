/*
 * Base for turning a connector message CM into a ParseResult, with its raw bytes available
 * separately.
 */
package org.mirerex.protocol;

import org.mirerex.util.Config;

public abstract class Parser<CM, M, RC> {
    public void setConfig(Config config) {}

    public abstract byte[] getRawData(CM connectorMessage);

    public abstract ParseResult<M, RC> parse(CM connectorMessage) throws Exception;
}
