package com.prinotor.yanelboost.log4jappender;

import java.io.ObjectInputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * An iterator suitable for the LocalQueueHandler. Implements delete, close,
 * and iterable. It wraps around a queue and a cursor. The underlying
 * connection is shared by the queue object. Any iterator needs to be closed
 * if used solely, in order to avoid leaking the open DB connection.
 *
 * @param <T>
 */
public class PersistentQueueIterator<T> implements Iterator<T>, Iterable<T> {

    private T current=null;
    private ResultSet results = null;
    private boolean hasNext = false;
    private Logger log = null;
    private Connection hsqldb = null;

    /**
     * Rows are read lazily from this cursor, and each remove deletes the row last returned by
     * next.
     */
    PersistentQueueIterator(Logger logger, Connection db, ResultSet res) {
        super();
        results = res;
        log = logger;
        hsqldb = db;
        try {
            synchronized(hsqldb) {
                // isBeforeFirst is true only when the result set has at least one row.
                hasNext = results.isBeforeFirst();
            }
        } catch (Exception e) {
            results = null;
            current = null;
            hasNext = false;
        }
    }


    /**
     * Fetch the next item. Blocks the queue object!
     */
    private void fetch() {
        try {
            boolean next;
            synchronized(hsqldb) {
                next = results.next();
            }
            if (!next) {
                results = null;
                current = null;
                hasNext = false;
            } else {
                synchronized(hsqldb) {
                    Blob data = results.getBlob("data");
                    ObjectInputStream inputStream = new ObjectInputStream(data.getBinaryStream());
                    // This cast is unchecked; a stored object of another type fails only where it
                    // is used.
                    current = (T)inputStream.readObject();
                    // Looking ahead with isLast lets hasNext answer without moving the cursor.
                    hasNext = !results.isLast();
                }
            }
        } catch (Exception e) {
            // Any read error ends the iteration; next then returns null.
            log.error("PersistentQueueIterator: Error on fetching of item.");
            log.error(e);
            results = null;
            current = null;
            hasNext = false;
        }
    }

    /**
     * @return true if we have another element to look at.
     */
    public boolean hasNext() {
        return hasNext;
    }

    /**
     * @return the next element
     */
    public T next() {
        fetch();
        return current;
    }

    /**
     * Close result set. Frees connection
     */
    public void close() {
        // results is null after an error or after next found no row, and nothing is left to close.
        if (hsqldb == null || results == null) {
            // nothing open to close
            return;
        }
        try {
            synchronized(hsqldb) {
                results.close();
            }
        } catch (SQLException e) {
            log.error(e,e);
        }
    }

    /**
     * Delete in database. Blocks the queue object!
     */
    public void remove() throws IllegalStateException {
        try {
            synchronized(hsqldb) {
                // Deletes the row last returned by next; the commit makes the deletion durable at
                // once.
                results.deleteRow();
                hsqldb.commit();
            }
        } catch (Exception e) {
            log.error("PersistentQueueIterator: Error on deletion of object.");
            log.error(e,e);
            // Callers see any failure as IllegalStateException and must catch it.
            throw new IllegalStateException("Unable to remove row.");
        }
    }

    /**
     * @return this iterator, for use in foreach loops.
     */
    public PersistentQueueIterator<T> iterator() {
        // It returns itself, so one instance supports only a single for-each pass.
        return this;
    }

}
