// Stand-in for the litl LevelDB binding (com.litl.leveldb), written for this app's callers; the work is done by org.iq80.leveldb.
package com.litl.leveldb;

import org.iq80.leveldb.CompressionType;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.impl.DbImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DB {
    private final File path;
    private DbImpl db;

    public DB(File path) {
        this.path = path;
    }

    /** Opens the existing database in the folder; a folder without one is an error. */
    public void open() throws IOException {
        // Checked first: iq80 leaves the folder locked when it fails to open a missing database.
        if (!new File(path, "CURRENT").isFile()) {
            throw new FileNotFoundException("No database in " + path);
        }
        db = new DbImpl(new Options().createIfMissing(false).compressionType(CompressionType.NONE), path);
    }

    /** The game's older storage: opened the same way here. */
    public void open_old() throws IOException {
        open();
    }

    /** The value stored under key, or null when there is none. */
    public byte[] get(byte[] key) {
        return db.get(key);
    }

    public void put(byte[] key, byte[] value) {
        db.put(key, value);
    }

    public void delete(byte[] key) {
        db.delete(key);
    }

    public void write(WriteBatch batch) {
        db.write(batch.batch);
    }

    public Iterator iterator() {
        return new Iterator(db.iterator());
    }

    /** Callers also close after a failed open, so closing an unopened database does nothing. */
    public void close() {
        if (db != null) {
            db.close();
        }
    }
}
