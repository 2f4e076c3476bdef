/*
 * Tests the ActiveMQ log4j appender end to end. Each test configures an appender through
 * PropertyConfigurator on a logger of its own with start(), may bring up an embedded
 * non-persistent broker on a port picked once per test instance, and then checks either what
 * reaches a consumer of the 'boost' queue or how many rows remain in the HSQLDB queue database
 * under queuedir. The broker, the consumer connection and log4j's configuration are fields shared
 * within one test and are released in tearDown. Several checks depend on timing: fixed sleeps,
 * 20-second receive timeouts and polling for a producer.
 */
package com.prinotor.yanelboost.log4jappender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.AuthorizationEntry;
import org.apache.activemq.security.AuthorizationPlugin;
import org.apache.activemq.security.DefaultAuthorizationMap;
import org.apache.activemq.security.SimpleAuthenticationPlugin;
import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.hsqldb.jdbc.JDBCDriver;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The appender's jobs, run inside log4j against an embedded ActiveMQ broker.
 */
public class ActiveMQAppenderTest {

    /**
     * Base64 strings that sign() decodes with Base64.decodeBase64 into HmacSHA1 keys; REALM_KEY is
     * written into the realms file for domain 'shop', and GLOBAL_KEY is passed as the messagekey
     * option.
     */
    private static final String REALM_KEY = "cmVhbG0ta2V5";
    private static final String GLOBAL_KEY = "Z2xvYmFsLWtleQ==";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Chosen when JUnit builds the instance, which it does once per test method; freePort() closes
     * its socket again, so the port is only likely to be free when the broker binds it.
     */
    private int port = freePort();
    private BrokerService broker;
    private javax.jms.Connection consumerConnection;

    @After
    public void tearDown() throws Exception {
        // Closes every appender the test configured; calling it again after a test has already
        // shut log4j down itself is harmless.
        LogManager.shutdown();
        // Null checks are needed because some tests never open a consumer or start a broker,
        // configureAndStart for one.
        if (consumerConnection != null) consumerConnection.close();
        if (broker != null) broker.stop();
    }

    /** Job 1: an empty url or channel starts nothing, and its events and close pass quietly; an ssl:// url sets the SSL properties; the queue directory is created. */
    @Test
    public void configureAndStart() throws Exception {
        // SimpleLayout writes 'LEVEL - message', which is the form the FATAL assertions below
        // match.
        StringWriter logged = new StringWriter();
        Logger.getLogger(ActiveMQAppender.class).addAppender(new WriterAppender(new SimpleLayout(), logged));
        // Snapshot of the appender's named threads, so that later checks only count threads this
        // test started.
        Set<Thread> before = threads();
        // Built directly rather than through log4j, so activateOptions() sees only the single
        // option that was set and reports the other one as missing.
        ActiveMQAppender noUrl = new ActiveMQAppender();
        noUrl.setChannel("boost");
        noUrl.activateOptions();
        ActiveMQAppender noChannel = new ActiveMQAppender();
        noChannel.setUrl("tcp://127.0.0.1:" + port);
        noChannel.activateOptions();
        assertTrue(logged.toString().contains("FATAL - It will not be possible to connect - no broker URL set!"));
        assertTrue(logged.toString().contains("FATAL - It will not be possible to connect - no message channel set!"));
        // The 'url=' option splits into key 'url' and an empty value, which overrides start()'s
        // default URL; logging must then not throw, and the next line checks that no
        // BrokerConnection or LocalQueueHandler thread was added.
        start("nourl", "url=").info("domain:shop n:1");
        assertTrue(threads().stream().allMatch(before::contains));

        // The truststore file only has to exist; the test checks only that its path is copied into
        // the JVM-wide SSL system properties.
        File truststore = tmp.newFile("truststore.jks");
        // Both 'missing' and 'queue' are absent, so the isDirectory() check shows the appender
        // created the parent directories as well.
        File queuedir = new File(tmp.getRoot(), "missing/queue");
        try {
            start("ssl", "url=ssl://127.0.0.1:" + port, "truststore=" + truststore, "keystorepassword=secret",
                    "queuedir=" + queuedir);
            assertEquals(truststore.toString(), System.getProperty("javax.net.ssl.trustStore"));
            assertEquals("secret", System.getProperty("javax.net.ssl.keyStorePassword"));
            assertTrue(queuedir.isDirectory());
        } finally {
            // System properties are global to the JVM, so they are cleared even on failure to keep
            // them out of later tests.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.keyStorePassword");
        }
    }

    /** Job 2: entries arrive as MapMessages with their fields, timestamp and timezoneOffset, unsigned without keys. */
    @Test
    public void deliver() throws Exception {
        MessageConsumer consumer = consumer();
        Logger boost = start("deliver");
        // Without this wait, the first entries could be queued locally rather than sent directly.
        awaitProducer();
        // before and after bracket both log calls, so the sent timestamp must fall in [before,
        // after].
        long before = System.currentTimeMillis();
        boost.info("domain:shop url:http://example.org/a.html");
        boost.info("domain:blog page:2");
        long after = System.currentTimeMillis();
        List<MapMessage> received = receive(consumer, 2);
        // Arrival order is not assumed: if message 0 has domain 'shop', shop is index 0 and blog
        // is index 1, otherwise the other way round.
        MapMessage shop = received.get("shop".equals(received.get(0).getString("domain")) ? 0 : 1);
        MapMessage blog = received.get(shop == received.get(0) ? 1 : 0);
        assertEquals("http://example.org/a.html", shop.getString("url"));
        assertEquals("blog", blog.getString("domain"));
        assertEquals("2", blog.getString("page"));
        long timestamp = Long.parseLong(shop.getString("timestamp"));
        assertTrue(timestamp >= before && timestamp <= after);
        // The expected offset is taken at 'after', for example "3600000" in a zone one hour ahead
        // of UTC.
        assertEquals(String.valueOf(TimeZone.getDefault().getOffset(after)), blog.getString("timezoneOffset"));
        // No realmsconfig or messagekey is configured here, so no hmac property may be present.
        assertNull(shop.getString("hmac"));
    }

    /** Job 3: the realm key signs its domain, the global key any other. */
    @Test
    public void sign() throws Exception {
        MessageConsumer consumer = consumer();
        File realms = tmp.newFile("realms.xml");
        // Realm 'webshop' ties tracking domain 'shop' to REALM_KEY; 'blog' has no realm, so the
        // global key must sign it.
        Files.write(realms.toPath(), ("<realms><realm id=\"webshop\" user-tracking-domain-id=\"shop\" authkey=\""
                + REALM_KEY + "\"/></realms>").getBytes(StandardCharsets.UTF_8));
        Logger boost = start("sign", "realmsconfig=" + realms, "messagekey=" + GLOBAL_KEY);
        boost.info("domain:shop url:/a.html");
        boost.info("domain:blog url:/b.html");
        for (MapMessage mm : receive(consumer, 2)) {
            String key = "shop".equals(mm.getString("domain")) ? REALM_KEY : GLOBAL_KEY;
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(Base64.decodeBase64(key), "HmacSHA1"));
            List<String> names = new ArrayList<>();
            // Every property except hmac itself goes into the digest, sorted by name with String's
            // natural order, which is the same order BoostMessage.hmac gets from its TreeMap.
            for (Object name : Collections.list(mm.getMapNames())) {
                if (!"hmac".equals(name)) names.add((String) name);
            }
            Collections.sort(names);
            for (String name : names) {
                // Each property is fed in as 'name=value' plus a newline in UTF-8; the result is
                // Base64-encoded and must match exactly.
                mac.update((name + "=" + mm.getString(name) + "\n").getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(Base64.encodeBase64String(mac.doFinal()), mm.getString("hmac"));
        }
    }

    /** Jobs 4 and 5: without a broker entries are queued across a restart, then sent; an invalid one is dropped. */
    @Test
    public void queueAndResend() throws Exception {
        File queuedir = tmp.newFolder("queue");
        // No broker is running yet, so all three entries can only be queued in the database under
        // queuedir.
        Logger boost = start("queue", "queuedir=" + queuedir);
        boost.info("domain:shop n:1");
        boost.info("oops");
        boost.info("domain:shop n:2");
        LogManager.shutdown();
        // The count is 3 and not 2, so the invalid entry "oops" is stored too and only dropped
        // when the queue is processed.
        assertEquals(3, queued(queuedir));

        // The appender starts before consumer() brings up the broker, so the queued entries are
        // sent only after a successful connection.
        start("queue", "queuedir=" + queuedir);
        MessageConsumer consumer = consumer();
        Set<String> sent = new HashSet<>();
        for (MapMessage mm : receive(consumer, 2)) {
            sent.add(mm.getString("n"));
        }
        // Only n 1 and 2 arrive; the invalid entry is not delivered.
        assertEquals(new HashSet<>(List.of("1", "2")), sent);
        // the queue handler removes an entry just after sending it
        Thread.sleep(1000);
        // log4j is shut down before queued() opens the same database files, so the appender's
        // handle on them is released first.
        LogManager.shutdown();
        assertEquals(0, queued(queuedir));
    }

    /** Job 5: a cycle that can't send closes its cursor on the queue. */
    @Test
    public void unsentCycleClosesCursor() throws Exception {
        List<PersistentQueueIterator<LoggingEvent>> retrieved = new ArrayList<>();
        // The anonymous subclass records each iterator that retrieve() returns, so the test can
        // inspect its cursor afterwards.
        PersistentQueue<LoggingEvent> queue = new PersistentQueue<LoggingEvent>(tmp.getRoot().toString()) {
            public PersistentQueueIterator<LoggingEvent> retrieve() {
                PersistentQueueIterator<LoggingEvent> iterator = super.retrieve();
                retrieved.add(iterator);
                return iterator;
            }
        };
        queue.append(new LoggingEvent(null, Logger.getLogger("queue"), Level.INFO, "domain:shop n:1", null));
        // No broker is started in this test, so this connection cannot send and each cycle of the
        // handler must give up.
        BrokerConnection connection = new BrokerConnection("tcp://127.0.0.1:" + port, "boost", null, null);
        // No start() call follows: the test relies on the handler running from construction, and
        // join() below waits for it as a Thread.
        LocalQueueHandler handler = new LocalQueueHandler(connection, queue, null);
        // Three seconds give the handler time for at least one retrieve(); retrieved.get(0) throws
        // if it had none.
        Thread.sleep(3000);
        connection.requestStop();
        handler.requestStop();
        handler.join(10000);
        // Reads the private field 'results' by reflection, so renaming that field breaks this
        // test.
        Field results = PersistentQueueIterator.class.getDeclaredField("results");
        results.setAccessible(true);
        assertTrue(((ResultSet) results.get(retrieved.get(0))).isClosed());
    }

    /** Job 6: after the broker restarts, delivery resumes. */
    @Test
    public void reconnect() throws Exception {
        MessageConsumer consumer = consumer();
        Logger boost = start("reconnect");
        boost.info("domain:shop n:1");
        receive(consumer, 1);
        // After the broker stops, consumer() starts a new broker on the same port, and the
        // appender has to find it again by itself.
        broker.stop();
        broker.waitUntilStopped();
        consumer = consumer();
        boost.info("domain:shop n:2");
        // The second entry must arrive within receive()'s 20-second timeout after the restart.
        assertEquals("2", receive(consumer, 1).get(0).getString("n"));
    }

    /** Job 6: a connection whose producer is refused is closed before the next try. */
    @Test
    public void refusedProducer() throws Exception {
        AuthorizationEntry queues = new AuthorizationEntry();
        queues.setQueue(">");
        // Only 'admins' may write to queues, and the logger user is in 'users', so its producer is
        // refused; admin rights on queues and advisory topics still let the connection itself be
        // set up.
        queues.setWrite("admins");
        queues.setAdmin("users");
        AuthorizationEntry advisories = new AuthorizationEntry();
        advisories.setTopic("ActiveMQ.Advisory.>");
        advisories.setAdmin("users");
        broker(new SimpleAuthenticationPlugin(List.of(new AuthenticationUser("logger", "secret", "users"))),
                new AuthorizationPlugin(new DefaultAuthorizationMap(List.of(queues, advisories))));
        start("refused", "username=logger", "password=secret");
        Thread.sleep(6500);
        // After 6.5 seconds of retries, at most one connection may be open, which shows each
        // refused connection was closed before the next attempt.
        assertTrue(broker.getTransportConnectors().get(0).getConnections().size() <= 1);
    }

    /** Job 7: shutdown stops both threads and releases the queue database. */
    @Test
    public void close() throws Exception {
        MessageConsumer consumer = consumer();
        File queuedir = tmp.newFolder("queue");
        Set<Thread> before = threads();
        start("close", "queuedir=" + queuedir).info("domain:shop n:1");
        receive(consumer, 1);
        // The pause gives the queue handler time to remove the sent entry before threads are
        // counted and the queue is checked.
        Thread.sleep(1000);
        Set<Thread> started = threads();
        started.removeAll(before);
        // Exactly two new threads are expected, one named BrokerConnection and one named
        // LocalQueueHandler.
        assertEquals(2, started.size());
        LogManager.shutdown();
        for (Thread thread : started) {
            thread.join(10000);
            assertFalse(thread.isAlive());
        }
        assertEquals(0, queued(queuedir));
    }

    /**
     * Configure an appender the way log4j does, on a logger of its own, and return that logger.
     */
    private Logger start(String name, String... options) {
        Properties props = new Properties();
        // With additivity off, events reach only this appender and not those on the root logger.
        props.setProperty("log4j.logger." + name, "INFO, " + name);
        props.setProperty("log4j.additivity." + name, "false");
        props.setProperty("log4j.appender." + name, ActiveMQAppender.class.getName());
        props.setProperty("log4j.appender." + name + ".url", "tcp://127.0.0.1:" + port);
        props.setProperty("log4j.appender." + name + ".channel", "boost");
        // The default queuedir is named after the logger, so tests with different names do not
        // share a queue database.
        props.setProperty("log4j.appender." + name + ".queuedir", new File(tmp.getRoot(), name).toString());
        for (String option : options) {
            // The split limit of 2 cuts at the first '=', so values may contain '=' and "url="
            // yields an empty value.
            String[] pair = option.split("=", 2);
            props.setProperty("log4j.appender." + name + "." + pair[0], pair[1]);
        }
        PropertyConfigurator.configure(props);
        return Logger.getLogger(name);
    }

    /**
     * Wait until the appender is connected, so that append() sends directly instead of queuing.
     */
    private void awaitProducer() throws Exception {
        // Polls up to 200 times at 50 ms, about 10 seconds, and returns quietly if no producer
        // appears by then.
        for (int i = 0; i < 200 && broker.getDestination(new ActiveMQQueue("boost")).getDestinationStatistics()
                .getProducers().getCount() == 0; i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Start a broker on the test's port, and a consumer of the channel's queue on it.
     */
    private MessageConsumer consumer() throws Exception {
        broker();
        consumerConnection = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + port).createConnection();
        consumerConnection.start();
        // The session is non-transacted and auto-acknowledged, so each receive() consumes its
        // message at once.
        Session session = consumerConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        return session.createConsumer(session.createQueue("boost"));
    }

    private void broker(BrokerPlugin... plugins) throws Exception {
        broker = new BrokerService();
        // An in-memory broker without JMX; nothing survives a stop, and the plugins are only used
        // for the authorization test.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setPlugins(plugins);
        broker.addConnector("tcp://127.0.0.1:" + port);
        broker.start();
    }

    private static List<MapMessage> receive(MessageConsumer consumer, int count) throws Exception {
        List<MapMessage> received = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each message gets up to 20 seconds; a timeout fails the test with the position of
            // the missing message.
            MapMessage mm = (MapMessage) consumer.receive(20000);
            assertNotNull("message " + (i + 1) + " of " + count + " did not arrive", mm);
            received.add(mm);
        }
        return received;
    }

    /**
     * Opens the queue database as the appender does, and counts the queued events.
     */
    private static int queued(File queuedir) throws Exception {
        Properties props = new Properties();
        props.put("user", "SA");
        props.put("password", "");
        // Opens the appender's database file 'queuedb' inside queuedir as user SA with an empty
        // password and counts the rows of table 'queue'.
        Connection db = new JDBCDriver().connect("jdbc:hsqldb:file:" + queuedir.getAbsolutePath() + "/queuedb", props);
        try {
            ResultSet count = db.createStatement().executeQuery("SELECT COUNT(*) FROM queue");
            count.next();
            return count.getInt(1);
        } finally {
            // SHUTDOWN closes the HSQLDB database and releases its files, so a later start() or
            // queued() call can open it again.
            db.createStatement().execute("SHUTDOWN");
            db.close();
        }
    }

    private static Set<Thread> threads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads are recognised only by these two names.
            if (thread.getName().equals("BrokerConnection") || thread.getName().equals("LocalQueueHandler")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    private static int freePort() {
        // Port 0 lets the operating system pick a free port, which is read back before the socket
        // closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
