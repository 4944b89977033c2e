package org.mirerex.impl.persistence.selector;
// TEMP LOCAL STUB - NOT TO COMMIT
class LikeExp { static String toRegex(String s) { return s; } }
