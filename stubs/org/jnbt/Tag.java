// Stand-in for the JNBT library (org.jnbt.Tag), written for this app's callers; tag types without a class of their own are kept as plain Tags.
package org.jnbt;

public class Tag {
    private final Object value;

    Tag(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
