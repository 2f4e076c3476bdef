package com.prinotor.yanelboost.log4jappender;

import java.security.InvalidKeyException;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.SecretKey;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.prinotor.yanelboost.exceptions.InvalidLogEntryException;
import org.prinotor.yanelboost.logparser.DefaultLogParser;
import org.prinotor.yanelboost.logparser.LogParser;
import org.prinotor.yanelboost.msg.BoostMessage;

/**
 * The core of ActiveMQAppender which does some job setup,
 * delegating the rest (sending to broker, queuing, retrying) to the queue.
 *
 */
public class ActiveMQAppender extends AppenderSkeleton {

    private static Logger log = Logger.getLogger(ActiveMQAppender.class);
    
    public static final String LOG_ENCODING = "UTF-8";
    
    private String channel;
    private String password;
    private String username;
    private String truststore;
    private String keystorepassword;
    private String url;
    private String queuedirParam;
    private String queuedir;
    private String messageKeyParam;
    private SecretKey messageKey;
    private String realmsConfig;
    private Map<String, SecretKey> realmKeys;
    
    private Session jmsSession=null;
    private MessageProducer jmsProducer = null;
    private LogParser logParser = new DefaultLogParser();
    private LocalQueueHandler lqh = null;
    private BrokerConnection broker = null;
    private PersistentQueue<LoggingEvent> queue = null;
           
    /**
    * Called after set() calls, at the beginning of log4j configuration.
    * <p/>
    * Since all parameters are available here, it is the perfect place to set up:
    * <ul>
    *  <li>Configuration stuff (trustore, keystore, realms, ...)</li>
    *  <li>The broker connection and producer</li>
    *  <li>The local persistent queue</li>
    * </ul>
    * We need to start the broker connection (as a separate daemon thread) in order
    * to enable the immediate ability to send log entries. Independent from the queue.
    * <p/>
    * Once configuration is done, and connection to the broker has been initiated,
    * we set up the local queue and it's manager thread, which will keep a queue of
    * undelivered messages and also try to resend them.
     */
    public void activateOptions() {
        // If the URL or channel is missing, broker, queue and handler stay null. Every later
        // append is then dropped rather than queued, and close does nothing.
        super.activateOptions();
        if (url == null || url.length() == 0) {
            log.fatal("It will not be possible to connect - no broker URL set!");
            return;
        }
        if (channel == null || channel.length() == 0) {
            log.fatal("It will not be possible to connect - no message channel set!");
            return;
        }
        // This must run before the queue is built, because it resolves queuedir from queuedirParam
        // and PersistentQueue opens its database in that directory.
        configure();
        queue = new PersistentQueue<>(queuedir);
        // The constructor starts its own daemon thread, so connecting happens in the background.
        // Until it succeeds, append sees a null session and queues events.
        broker = new BrokerConnection(url, channel, username, password);
        // The handler takes this appender so it can reuse processLogEntry when replaying queued
        // events; it starts its own thread too.
        lqh = new LocalQueueHandler(broker, queue, this);
    }
    
    /**
     * Read system properties or, when undefined, set the passed in values.
     */
    private void configure() {
        ConfigurationHandler config = new ConfigurationHandler();

        if (url.indexOf("ssl://") < 0) {
            log.warn("Broker URL '" + url + "' does not contain any SSL connections, hence we do not have to read the properties 'trustStore' and 'keyStorePassword'. For privacy reasons it's strongly recommened to use SSL though.");
        } else {
            config.setTruststore(truststore);
            config.setKeystorePassword(keystorepassword);
        }
        // getRealmKeys returns an empty map on every failure path, so realmKeys is never null
        // after this. messageKey can be null.
        realmKeys = config.getRealmKeys(realmsConfig);
        messageKey = config.getMessageKey(messageKeyParam);
        queuedir = config.getQueueDir(queuedirParam);
    }
    
    /**
     * Called on an actual logging event.
     * @param le
     */
    protected void append(LoggingEvent le) {
        if (broker == null) {
            // not started, see activateOptions()
            return;
        }
        // Any failure is caught, including an entry the parser rejects or a producer lost
        // mid-send, and the raw event is queued. The queue handler later drops entries that fail
        // parsing.
        try {
            // The session is re-read on every call because the broker thread clears it when the
            // connection drops.
            jmsSession = broker.getSession();
            if (jmsSession == null) {
                // Queue the log entry, since we don't have a broker connection.
                queueEvent(le);
                return;
            }
            MapMessage mm = jmsSession.createMapMessage();
            processLogEntry(le, mm);
            jmsProducer = broker.getMessageProducer();
            jmsProducer.send(mm);
        } catch (Exception e) {
           // Fall back in case of any failure: queue message.
           log.error(e,e);
           queueEvent(le);
        } 
    }

    private void queueEvent(LoggingEvent le) {
        queue.append(le);
    }

    /**
     * Process event from queue or directly from log4j producer. We're passing parameter variables,
     * SO WATCH OUT TO RESET AFTER RUNS!!!
     * @param le
     * @param mm
     * @throws JMSException
     * @throws org.prinotor.yanelboost.exceptions.InvalidLogEntryException
     */
    void processLogEntry(LoggingEvent le, MapMessage mm) throws JMSException, InvalidLogEntryException {
        // The offset is taken at processing time, not event time, so a queued event replayed later
        // gets the offset in force at dispatch. It is in milliseconds; UTC+2 gives 7200000.
        long current = new Date().getTime();
        long timezoneOffset = TimeZone.getDefault().getOffset(current);
        log.debug("Current local timezone offset to UTC is: "+timezoneOffset);
        BoostMessage bm = new BoostMessage(mm);
        logParser.parseLogEntry(le, bm, timezoneOffset);
        bm.writeMapMessage(mm);
        String domain = bm.getStringProperty("domain");
        // A realm key for the message's domain wins over the global key. With neither, the message
        // is sent without an "hmac" field.
        SecretKey realmKey = realmKeys.get(domain);
        if (realmKey == null) {
            if (messageKey == null) {
                // leave message unsigned
                return;
            } else {
                // use fallback global key
                realmKey = messageKey;
            }
        } 
        try {
            byte[] hmac = bm.hmac(realmKey);
            String encodedHmac = Base64.encodeBase64String(hmac);
            mm.setString("hmac", encodedHmac);
        } catch (InvalidKeyException e) {
            // The message is still sent, only unsigned, because this method returns normally.
            log.warn("Unable to sign messages for domain '" + domain + "', because key is invalid!");
            log.debug(e, e);
        }
    }
    
    /**
     * After closing the MOM connection, all taks are stopped immediateley.
     */
    public void close() {
        if (broker == null) {
            // not started, see activateOptions()
            return;
        }
        log.info("Closing JMS connection.");
        // Captured before stopping the threads, because the broker's exception listener may null
        // its field.
        Connection jmsConnection = broker.getConnection();
        // Stop requests only set flags. Each thread exits at its next loop check, after its
        // current sleep of up to 3 s.
        lqh.requestStop();
        broker.requestStop();
        lqh.requestStop();
        // The handler thread also calls queue.close when its loop ends; close returns early once
        // the connection is null.
        queue.close();
        try {
            if (jmsConnection != null) jmsConnection.close();
        } catch (JMSException e) {
            log.error("Unable to close the connection to the MOM; there might be stale sessions now!");
            log.error(e,e);
         } finally {
            jmsConnection = null;
            jmsSession = null;
            jmsProducer = null;
        }
    }

    /**
     * No layout is needed because the parser builds the message fields from the event itself.
     */
    public boolean requiresLayout() {
        return false;
    }

    /**
     * Setter for configuration channel string.
     * @param channel
     */
    public void setChannel(String channel) {
        this.channel = channel;
    }
    
    /**
     * Setter for configuration password string.
     * @param password
     */
    public void setPassword(String password) {
        this.password = password;
    }
    
    /**
     * Setter for configuration username string.
     * @param username
     */
    public void setUsername(String username) {
        this.username = username;
    }
    
    /**
     * Setter for configuration url string.
     * @param url
     */
    public void setUrl(String url) {
        this.url = url;
    }
    
    /**
     * Setter for realms XML file.
     * @param realmsconfig 
     */
    public void setRealmsconfig(String realmsconfig) {
        this.realmsConfig = realmsconfig;
    }
    
    /**
     * Setter for trustStore.
     * @param truststore
     */
    public void setTruststore(String truststore) {
        this.truststore = truststore;
    }

    /**
     * Setter for keystore password.
     * @param keystorepassword
     */
    public void setKeystorepassword(String keystorepassword) {
        this.keystorepassword = keystorepassword;
    }
    
    /**
     * Setter for global message auth key base64 string.
     * @param messagekey
     */
    public void setMessagekey(String messagekey) {
        this.messageKeyParam = messagekey;
    }

    /**
     * Setter for local queue directory.
     * @param queuedir
     */
    public void setQueuedir(String queuedir) {
        this.queuedirParam = queuedir;
    }
    
    
}
