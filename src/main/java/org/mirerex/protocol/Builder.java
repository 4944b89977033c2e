/*
 * Base for turning a protocol message M, its target resource R and a request context RC into a
 * BuildResult that carries the connector message CM.
 */
package org.mirerex.protocol;

import javax.naming.ConfigurationException;

import org.mirerex.util.Config;

public abstract class Builder<M, CM, RC, R extends Resource<?, M>> {
    public void setConfig(Config config) throws ConfigurationException {}

    public abstract BuildResult<CM> build(M message, R resource, RC requestContext)
        throws Exception;

    /**
     * The default error result has every field null, including the connector message.
     */
    public BuildResult<CM> buildError(RC requestContext) {
        return new BuildResult<>(null, null, null);
    }
}
