/*
 * Stores serialized objects in an embedded HSQLDB file database under the queue directory, so
 * undelivered log events survive a restart. The constructor opens the database, retrying in case
 * another process holds its lock, and creates the queue table when it is missing. Append writes
 * one object as a BLOB row and commits at once; retrieve opens an updatable cursor and hands it,
 * with the shared connection, to an iterator that reads and deletes rows. Both lock on the
 * connection object.
 */
package com.prinotor.yanelboost.log4jappender;

import java.io.File;
import java.io.ObjectOutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.hsqldb.jdbc.JDBCDriver;

/**
 * Provide a queue for log entry processing. Supports retrieval and removal
 * of elements _without_ needing to hold the connection. Using for-each
 * method with iterator has to run through fully, lest the connection
 * will not be closed properly. If uncertain, stop iteration using i.close().
 * 
 * @param <T>
 */
public class PersistentQueue<T> {
    
    private static Logger log = Logger.getLogger(PersistentQueue.class);
    
    /**
     * Null until activateDatabase connects and again after close; append and retrieve then fail at
     * their synchronized block and return 0 or an empty iterator.
     */
    private String queuedir=null;
    private Connection hsqldb = null;
    /**
     * Kept so close can look up the registered driver by the same URL.
     */
    private String url = null;
    
    /**
     * Three tries five seconds apart mean the constructor can block for about fifteen seconds
     * while the database stays locked.
     */
    private static final int RETRY_INTERVAL = 5000;
    private static final int MAX_RETRIES = 3;
    
    public PersistentQueue(String dir) {
        super();
        queuedir = dir;
        activateDatabase();
    }

    
    public synchronized void close() {
        if (hsqldb == null) {
            // already closed or never opened
            return;
        }
        try {
            log.info("Closing database session.");
            // SHUTDOWN makes HSQLDB write out its files and release its lock, so a later start can
            // open the same directory.
            PreparedStatement shutdown = hsqldb.prepareStatement("SHUTDOWN");
            shutdown.execute();
            hsqldb.close();
            log.info("Deregistering JDBC driver.");
            Driver jdbc_driver = DriverManager.getDriver(url);
            DriverManager.deregisterDriver(jdbc_driver);
        } catch (SQLException e) {
            log.error("Unable to close database session.");
        } finally {
            // Cleared even on failure, so a second close returns early.
            hsqldb = null;
        }
    }

    
    private void activateDatabase() {
        for(int i = 0 ; i < MAX_RETRIES ; i++ ) {
            try {
                try {
                    Class.forName("org.hsqldb.jdbc.JDBCDriver" );
                } catch (ClassNotFoundException e) {
                    log.warn("Unable to load JDBC driver dynamically.");                
                }
                File path = new File(queuedir,"queuedb");
                url = "jdbc:hsqldb:file:"+path.getAbsolutePath();
                log.debug("Database path: "+url);
                log.debug("Trying to open database connection.");
                Properties props = new Properties();
                props.put("user", "SA");
                props.put("password", "");
                JDBCDriver driver = new JDBCDriver();
                hsqldb = driver.connect(url,props);
                // Auto-commit is off, so each change must be committed explicitly, as append and
                // the iterator's remove do.
                hsqldb.setAutoCommit(false);
                verifyTable();
                log.info("Finished setting up database.");
                return;
            } catch (Exception ex) {
                log.error(ex);
                log.error("Unable to setup in-process database.");
                log.error("Will try again in case lock is stale.");
                try {
                    Thread.sleep(RETRY_INTERVAL);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }

        }
        log.error("Unable to open database (seems to be locked). Please make sure that no two processes are using the same database. If you have two instances, configure two different queue directories.");
    }

    /**
     * Make sure the table is available
     */
    private void verifyTable()throws SQLException {
        DatabaseMetaData metaData = hsqldb.getMetaData();
        String[] types = {"TABLE"};
        ResultSet tables = metaData.getTables(null, null, "%", types);
        boolean found = false;
        while (tables.next()) {
            String tableName = tables.getString("TABLE_NAME");
            // HSQLDB stores unquoted names in upper case, so the comparison ignores case in order
            // to match QUEUE.
            if ("queue".equalsIgnoreCase(tableName)) {
                found = true;
            } else {
                log.warn("Found unknown table: "+tableName);
            }
        }
        if (!found) {
            // CACHED keeps rows on disk rather than wholly in memory, and IDENTITY numbers rows
            // automatically, so inserts only supply data; the table is created only when missing,
            // so rows from an earlier run are kept.
            PreparedStatement createTableStmt = hsqldb.prepareStatement("CREATE CACHED TABLE queue (id BIGINT IDENTITY, data BLOB NOT NULL)");
            createTableStmt.execute();
        }
    }
    
    
    /**
     * Serialize object to BLOB and store in database.
     * @param obj
     */
    public int append(T obj) {
        try {
            synchronized(hsqldb) {
                Blob entryData = hsqldb.createBlob();
                // Uses Java serialization, so T must be serializable; otherwise the exception is
                // caught and 0 is returned.
                ObjectOutputStream os = new ObjectOutputStream(entryData.setBinaryStream(1L));
                os.writeObject(obj);
                os.flush();
                os.close();
                PreparedStatement newEventStmt = hsqldb.prepareStatement("INSERT INTO queue (data) VALUES (?)");
                newEventStmt.setBlob(1, entryData);
                int results = newEventStmt.executeUpdate();
                hsqldb.commit();
                return results;
            }
        } catch (Exception e) {
            log.error("Unable to append item to queue.");
            log.error(e);
        }
        return 0;
    }

    
    /**
     * Fetch db
     * @return
     */
    public PersistentQueueIterator<T> retrieve() {
        try {
            synchronized(hsqldb) {
                // Updatable, so the iterator can delete its current row through the cursor.
                PreparedStatement retStmt = hsqldb.prepareStatement("SELECT data FROM queue", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                ResultSet results = retStmt.executeQuery();
                // The statement and cursor stay open after this returns; the caller must run the
                // iterator to the end or close it.
                return new PersistentQueueIterator<>(log, hsqldb, results);
            }
        } catch (Exception e) {
            log.error("Unable to retrieve elements from queue.");
            if (hsqldb == null) {
                log.error("It seems we're not connected to the database?");
            }
            log.error(e,e);
            // An iterator without a connection catches its own setup failure and reports no
            // elements, so callers can loop over it as usual.
            return new PersistentQueueIterator<>(log, null, null);
        }
    }
}
