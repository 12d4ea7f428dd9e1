// Stand-in for the JNBT library (org.jnbt.ListTag), written for this app's callers.
package org.jnbt;

import java.util.List;

public class ListTag extends Tag {
    ListTag(List<Tag> value) {
        super(value);
    }
}
