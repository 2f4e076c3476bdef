/*
 * Keeps one ActiveMQ connection, session and queue producer open for the appender, on a daemon
 * thread that starts itself from the constructor. The thread loops until a stop is requested:
 * while disconnected it tries to connect every three seconds, and while connected it only polls a
 * flag every half second. When the broker drops, a JMS exception listener clears the shared fields
 * and the flag, which sends the loop back to reconnecting. Other threads read the session and
 * producer through the getters and must treat null as no connection.
 */
package com.prinotor.yanelboost.log4jappender;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

/**
 * This takes care of the broker connection, and reconnects in case it lost connection.
 */
public class BrokerConnection extends Thread {
    
    private static Logger log = Logger.getLogger(BrokerConnection.class);
    
    /**
     * Both flags are read by this thread and written from other threads (requestStop callers and
     * the JMS exception listener), hence atomic.
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    private final AtomicBoolean connected = new AtomicBoolean(false);

    private String channel;
    private String password;
    private String username;
    private String url;
    
    /**
     * Volatile so the appender and queue-handler threads see values set here or cleared by the
     * listener; they are null before the first connect and after a drop.
     */
    private volatile Connection jmsConnection=null;
    private volatile Session jmsSession=null;
    private volatile MessageProducer jmsProducer = null;
    
    public BrokerConnection(String bUrl, String bChannel, String bUsername, String bPassword) {
        super();
        setDaemon(true);
        setName("BrokerConnection");
        url = bUrl;
        channel = bChannel;
        username = bUsername;
        password = bPassword;
        // The thread starts here, so every field must be assigned above this call.
        start();
    }

    /**
     * Kick off looking for broker connection.
     */
    public void run() {
        getBrokerConnection();
    }
    
    public void requestStop() {
        // The loops check this flag only between attempts and sleeps, so the thread ends after the
        // current connection attempt or a sleep of up to three seconds.
        stopRequested.set(true);
    }

    /**
     * Connect and reconnect to broker. If connection is lost, reconnects. If 
     * connected, do idle loop.
     */
    private void getBrokerConnection() {
        while (!stopRequested.get()) {
            while (!connected.get() && !stopRequested.get()) {
                try {
                    initConnection();
                } catch (JMSException e) {
                    log.debug(e,e);
                    if (username != null && username.length() != 0) {
                        log.warn("Unable to connect to broker: "+url+" (Username: "+username+")");
                    } else {
                        log.warn("Unable to connect to broker: "+url+" (No username set)");
                    }
                    yield();
                    sleeper(3000);
                }
            }
            // Idles while connected; once the exception listener sets connected to false, this
            // loop ends and the outer loop goes back to reconnecting.
            while (connected.get() && !stopRequested.get()) {
                yield();
                sleeper(500);
            }
        }
    }

    /**
     * sleep some number of milliseconds.
     * @param howLong
     */
    private void sleeper(Integer howLong) {
        try {
            Thread.sleep(howLong);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error(e,e);
        }
    }
    
    public Connection getConnection() {
        return jmsConnection;
    }
    
    public MessageProducer getMessageProducer() {
        return jmsProducer;
    }
    
    public Session getSession() {
        return jmsSession;
    }

    /**
     * Connects to specified broker and activates a sender and listener.
     * @throws javax.jms.JMSException
     */
    private synchronized void initConnection() throws JMSException {
        log.info("Opening connection: "+url+" (channel "+channel+")");
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(url);
        jmsConnection = connectionFactory.createConnection(username, password);
        // On a broker failure the listener closes the connection and nulls the shared fields
        // before clearing connected, so readers see null rather than a dead session.
        jmsConnection.setExceptionListener(new ExceptionListener(){
            public void onException(JMSException e) {
                log.error("Broker connection exception: "+e);
                try {
                    jmsConnection.close();
                } catch (JMSException je) {
                    // the connection is dropped below either way
                } finally {
                    jmsConnection = null;
                    jmsSession = null;
                    jmsProducer = null;
                    connected.set(false);
                }
            }
        });
        try {
            jmsConnection.start();
            jmsSession = jmsConnection.createSession(false,Session.AUTO_ACKNOWLEDGE);
            jmsProducer = jmsSession.createProducer(jmsSession.createQueue(channel));
        } catch (JMSException e) {
            // don't leave the refused connection open; the next try opens a new one
            jmsConnection.close();
            throw e;
        }
        log.info("Connected to the message broker.");
        // Set last, only after the producer exists, so the idle loop never runs with a half-built
        // session.
        connected.set(true);
    }
    
}
