/*
 * Unchecked exception carrying a dispatch map entry; its message is the entry's text and its cause
 * is the given exception.
 */
package org.mirerex.impl.dispatch;

class DirtyMapItemException extends RuntimeException {
    private DispatchMapInstance.Entry entry;

    DirtyMapItemException(DispatchMapInstance.Entry entry, Exception stackTrace) {
        super(entry.toString(), stackTrace);
        this.entry = entry;
    }

    public DispatchMapInstance.Entry getEntry() {
        return entry;
    }
}
