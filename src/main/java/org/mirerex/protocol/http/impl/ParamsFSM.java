/*
 * Splits an application/x-www-form-urlencoded byte range into ParsedElement entries, splitting on
 * '&' between parameters and '=' between name and value. A three-state loop marks name and value
 * bounds on each element and appends it to params when a separator or the end of input closes it.
 * Scanning stops early at the first space, control byte or non-ASCII byte. The returned index lets
 * the caller check whether the whole range was consumed.
 */
package org.mirerex.protocol.http.impl;

import java.util.List;

class ParamsFSM {

    private enum State {
        PARAM_START,
        PARAM_NAME,
        PARAM_VALUE
    }

    private ParamsFSM() { }

    public static int parseBytes(byte[] bytes, int begin, int end, List<ParsedElement> params) {
        State state = State.PARAM_START;

        int i;
        ParsedElement param = null;
        for (i = begin; i < end; i++) {
            byte b = bytes[i];

            // Bytes are signed, so 0x80 to 0xFF are negative and also take this branch.
            if (b <= 0x20 || b >= 127) {
                break;
            }

            switch (state) {
                case PARAM_START: {
                    // A leading '=' yields a parameter with a value but no name, e.g. "=x".
                    if (b == '=') {
                        param = new ParsedElement(bytes);
                        param.beginValue(i + 1);
                        state = State.PARAM_VALUE;
                    } else if (b != '&') {
                        param = new ParsedElement(bytes, false, true);
                        param.beginName(i);
                        state = State.PARAM_NAME;
                    }
                }
                break;

                case PARAM_NAME: {
                    if (b == '=') {
                        param.endName(i);
                        param.beginValue(i + 1);
                        state = State.PARAM_VALUE;
                    } else if (b == '&') {
                        param.endName(i);
                        params.add(param);
                        state  = State.PARAM_START;
                    }
                }
                break;

                case PARAM_VALUE: {
                    if (b == '&') {
                        param.endValue(i);
                        params.add(param);
                        state = State.PARAM_START;
                    }
                }
                break;
            }
        }

        // In PARAM_START a non-null param was already added, so only an unfinished name or value
        // is flushed here.
        if (param != null) {
            switch (state) {
                case PARAM_NAME:
                    // Example: "a=1&b" adds a (value 1) in the loop and b, with a name only, here,
                    // then returns end. For "a=1 b" the loop breaks at the space at index 3, a's
                    // value ends at 3, and 3 is returned.
                    param.endName(i);
                    params.add(param);
                    break;
                case PARAM_VALUE:
                    param.endValue(i);
                    params.add(param);
                    break;
            }
        }

        return i;
    }

}
