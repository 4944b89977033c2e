/*
 * Wraps Incoming and Outgoing interconnect messages in objects whose toString renders the message
 * id and any correlation, so the text is built only when toString is called. Both printers use the
 * same format.
 */
package org.mirerex.impl.cluster;

import org.mirerex.proto.InterconnectProtocol;

class LoggerUtil {

    public static class OutgoingPrinter {
        private InterconnectProtocol.Outgoing outgoing;

        OutgoingPrinter(InterconnectProtocol.Outgoing outgoing) {
            this.outgoing = outgoing;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            // The output is the id, then, only when a correlation exists, its id and, if set, a
            // dash and the front id; for example id 5, correlation 7 and front 2 give "5,
            // Correlation( 7-2 )".
            sb.append(outgoing.getId());
            if (outgoing.hasCorrelation()) {
                sb.append(", Correlation( ").append(outgoing.getCorrelation().getId());
                if (outgoing.getCorrelation().hasFrontId()) {
                    sb.append('-').append(outgoing.getCorrelation().getFrontId());
                }
                sb.append(" )");
            }

            return sb.toString();
        }
    }

    public static class IncomingPrinter {
        private InterconnectProtocol.Incoming incoming;

        IncomingPrinter(InterconnectProtocol.Incoming incoming) {
            this.incoming = incoming;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append(incoming.getId());
            // This uses the same layout as OutgoingPrinter, and without a correlation only the id
            // is printed.
            if (incoming.hasCorrelation()) {
                sb.append(", Correlation( ").append(incoming.getCorrelation().getId());
                if (incoming.getCorrelation().hasFrontId()) {
                    sb.append('-').append(incoming.getCorrelation().getFrontId());
                }
                sb.append(" )");
            }

            return sb.toString();
        }
    }

}
