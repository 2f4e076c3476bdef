package com.prinotor.yanelboost.log4jappender;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.prinotor.yanelboost.exceptions.InvalidLogEntryException;

/**
 * Handles the local queue (the transmission). Manages timeout itself.
 * Can only work if we have appender and a broker connection available.
 */
public class LocalQueueHandler extends Thread {
    
    private static Logger log = Logger.getLogger(LocalQueueHandler.class);
    
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    
    private Session jmsSession=null;
    private MessageProducer jmsProducer = null;
    private BrokerConnection broker = null;
    private ActiveMQAppender appender = null;
    private PersistentQueue<LoggingEvent> queue = null;

    public LocalQueueHandler(BrokerConnection b, PersistentQueue<LoggingEvent> pq, ActiveMQAppender app) {
        super();
        // As a daemon thread, it does not block JVM exit.
        setDaemon(true);
        setName("LocalQueueHandler");
        queue = pq;
        broker = b;
        appender = app;
        start();
    }

    public void run() {
        while (!stopRequested.get()) {
            // It sleeps before working, so the first replay comes 2.5 s after startup. Cycles are
            // at least 2.5 s apart.
            sleeper(2500);
            work();
            yield();
        }
        // This is a no-op if the appender already closed the queue.
        queue.close();
    }

    class Filter implements FileFilter {
        public boolean accept(File file) {
            return file.isFile();
        }
    }

    public void requestStop() {
        stopRequested.set(true);
    }

    /**
     * Safely removes one queued element at a time. This means we have to 
     * take it out once we have successfully sent it. On errors, we have to log
     * hard and stop, waiting for next cycle (2.5 secs). In order to utilise
     * HSQLDB as queue, we have to operate on proper iterators, which is a
     * bit awckward here.
     */
    private void work() {
        // The iterator holds a cursor on the queue's shared connection and must be closed below,
        // including after a break.
        PersistentQueueIterator<LoggingEvent> iterator = queue.retrieve();
        for (LoggingEvent le : iterator) {
            if (stopRequested.get()) {
                // immediate break
                break;
            }
            boolean dispatched=false;
            try {
                dispatched = dispatch(le);
            } catch (InvalidLogEntryException e) {
                try {
                    // Invalid entries are removed so they cannot block the queue forever.
                    // dispatched stays false, so the cycle ends here.
                    iterator.remove();
                    log.error("Found invalid log entry, removing from queue!");
                } catch (Exception er) {
                    log.error(er,er);
                }
            } catch (Exception e) {
                log.fatal(e,e);
                // Something went terribly wrong, stop this cycle.
                break;
            }
            // Stopping at the first failure means later entries are never sent ahead of one still
            // waiting.
            if (!dispatched) {
                // We ran into an error. Stop here
                break;
            }
            try {
                // Removal happens only after a successful send. If it fails, the entry stays and
                // is sent again next cycle, giving a duplicate.
                iterator.remove();
            } catch (Exception e) {
                log.error(e,e);
            }
            yield();
            // The 100 ms pause caps replay at about 10 messages per second.
            sleeper(100);
        }
        iterator.close();
    }

    /**
     * sleep some milliseconds.
     * @param howLong
     */
    private void sleeper(Integer howLong) {
        try {
            Thread.sleep(howLong);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Reuses internal methods of ActiveMQAppender to process a log entry.
     * @param le
     * @return true if the event was sent, false on any kind of error
     * @throws InvalidLogEntryException
     *                          In case the event cannot be turned into a valid
     *                          BoostMessage. This method does not log it,
     *                          therefore the caller has to log something!
     */
    protected boolean dispatch(LoggingEvent le) throws InvalidLogEntryException {
        try {
            jmsSession = broker.getSession();
            // A null session or producer means no connection. Returning false keeps the entry
            // queued.
            if (jmsSession == null) {
                return false;
            }
            MapMessage mm = jmsSession.createMapMessage();
            // An InvalidLogEntryException from parsing propagates to work, which removes the
            // entry.
            appender.processLogEntry(le, mm);
            jmsProducer = broker.getMessageProducer();
            if (jmsProducer == null) {
                return false;
            }
            jmsProducer.send(mm);
            return true;
        } catch (JMSException jmse) {
            log.error(jmse, jmse);
            return false;
        }
    }

}
