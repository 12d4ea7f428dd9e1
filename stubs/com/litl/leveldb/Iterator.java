// Stand-in for the litl LevelDB binding's cursor (com.litl.leveldb.Iterator), written for this app's callers; the work is done by org.iq80.leveldb.
package com.litl.leveldb;

import org.iq80.leveldb.impl.SeekingIteratorAdapter;

import java.util.Map;
import java.util.NoSuchElementException;

public class Iterator {
    private final SeekingIteratorAdapter it;
    private Map.Entry<byte[], byte[]> entry;

    Iterator(SeekingIteratorAdapter it) {
        this.it = it;
    }

    /** Stands on the first entry. */
    public void seekToFirst() {
        it.seekToFirst();
        next();
    }

    /** Moves to the following entry, or past the end. */
    public void next() {
        entry = it.hasNext() ? it.next() : null;
    }

    /** The current entry's key; past the end it throws. */
    public byte[] getKey() {
        if (entry == null) {
            throw new NoSuchElementException("iterator is not on an entry");
        }
        return entry.getKey();
    }

    public void close() {
        it.close();
    }
}
