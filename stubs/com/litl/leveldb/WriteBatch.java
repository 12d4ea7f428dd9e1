// Stand-in for the litl LevelDB binding's write batch (com.litl.leveldb.WriteBatch), written for this app's callers; the work is done by org.iq80.leveldb.
package com.litl.leveldb;

import org.iq80.leveldb.impl.WriteBatchImpl;

import java.nio.ByteBuffer;

public class WriteBatch {
    final WriteBatchImpl batch = new WriteBatchImpl();

    public void put(ByteBuffer key, ByteBuffer value) {
        batch.put(bytes(key), bytes(value));
    }

    public void close() {
        batch.close();
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] b = new byte[buffer.remaining()];
        buffer.duplicate().get(b);
        return b;
    }
}
