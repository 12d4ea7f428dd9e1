// Stand-in for the JNBT library (org.jnbt.ByteArrayTag), written for this app's callers.
package org.jnbt;

public class ByteArrayTag extends Tag {
    ByteArrayTag(byte[] value) {
        super(value);
    }
}
