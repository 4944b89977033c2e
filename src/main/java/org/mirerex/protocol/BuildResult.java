/*
 * Holds the result of building an outgoing message: a connector message of type C with a text
 * string, a byte body and a remote address, all set in the constructor and exposed through getters
 * only.
 */
package org.mirerex.protocol;

public class BuildResult<C> {
    private C connectorMessage;
    private String text;
    private byte[] body;
    private String remoteAddress;

    public BuildResult(C connectorMessage, String text, byte[] body, String remoteAddress) {
        this.connectorMessage = connectorMessage;
        this.text = text;
        this.body = body;
        this.remoteAddress = remoteAddress;
    }

    /**
     * Leaves remoteAddress null; Builder.buildError uses this form with all three values null.
     */
    public BuildResult(C connectorMessage, String text, byte[] body) {
        this(connectorMessage, text, body, null);
    }

    public C getConnectorMessage() {
        return connectorMessage;
    }

    public String getText() {
        return text;
    }

    public byte[] getBody() {
        return body;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }
}
