// Stand-in for the JNBT library (org.jnbt.CompoundTag), written for this app's callers; the value maps child names to tags.
package org.jnbt;

import java.util.Map;

public class CompoundTag extends Tag {
    CompoundTag(Map<String, Tag> value) {
        super(value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Tag> getValue() {
        return (Map<String, Tag>) super.getValue();
    }
}
