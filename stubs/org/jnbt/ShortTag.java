// Stand-in for the JNBT library (org.jnbt.ShortTag), written for this app's callers.
package org.jnbt;

public class ShortTag extends Tag {
    ShortTag(short value) {
        super(value);
    }
}
