/*
 * Tests that DefaultLogParser rejects malformed entries with InvalidLogEntryException.
 */
package org.prinotor.yanelboost.logparser;

import static org.junit.Assert.fail;

import org.apache.activemq.command.ActiveMQMapMessage;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;
import org.prinotor.yanelboost.exceptions.InvalidLogEntryException;
import org.prinotor.yanelboost.msg.BoostMessage;

/**
 * The log entry format.
 */
public class DefaultLogParserTest {

    /**
     * Parses into a fresh ActiveMQMapMessage, using an event with timestamp 0 and a timezone
     * offset of 0.
     */
    private static BoostMessage parse(String entry) throws Exception {
        BoostMessage bm = new BoostMessage(new ActiveMQMapMessage());
        new DefaultLogParser().parseLogEntry(new LoggingEvent("test", Logger.getLogger("test"), 0L, Level.INFO, entry, null), bm, 0L);
        return bm;
    }

    /** A blank entry, and a field without a name before its colon. */
    @Test
    public void invalidEntries() throws Exception {
        // " \t" trims to an empty entry, and ":nameless" has its colon at index 0, so it has no
        // name; each must throw.
        for (String entry : new String[] {" \t", "domain:shop :nameless"}) {
            try {
                parse(entry);
                fail("accepted: " + entry);
            } catch (InvalidLogEntryException e) {
                // expected
            }
        }
    }
}
