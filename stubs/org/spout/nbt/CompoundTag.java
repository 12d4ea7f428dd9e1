// Stand-in for the Spout NBT library (org.spout.nbt.CompoundTag), written for this app's callers; the value is the child tags in order.
package org.spout.nbt;

import java.util.List;

public class CompoundTag extends Tag<List<Tag>> {
    public CompoundTag(String name, List<Tag> value) {
        super(10, name, value);
    }
}
