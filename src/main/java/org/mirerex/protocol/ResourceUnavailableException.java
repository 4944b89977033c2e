/*
 * Sets beforeDataSent to true, so wasThrownBeforeDataSent always reports true.
 */
package org.mirerex.protocol;

public class ResourceUnavailableException extends ProtocolException {
    public ResourceUnavailableException() {
        super(true);
    }
}
