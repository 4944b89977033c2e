package org.mirerex.impl.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Can be useful to group common properties of similar MessageTypes
 * (e.g. at package-info.java).
 * In particular, the value of this annotation will be appended to
 * {@link org.mirerex.protocol.Participant#title()} of corresponding MessageTypes.
 *
 * <p>This annotation should be placed directly on the package/class.
 * It is not meant to be inherited or to be used for searching.
 *
 * @see org.mirerex.protocol.MessageType
 */
@Target({ElementType.PACKAGE, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageTypeGroup {

    /**
     * The message group value. This property is compulsory.
     */
    String value();

}
