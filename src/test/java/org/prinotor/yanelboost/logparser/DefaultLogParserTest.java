package org.prinotor.yanelboost.logparser;

import static org.junit.Assert.assertEquals;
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

    private static BoostMessage parse(String entry) throws Exception {
        BoostMessage bm = new BoostMessage(new ActiveMQMapMessage());
        new DefaultLogParser().parseLogEntry(new LoggingEvent("test", Logger.getLogger("test"), 42L, Level.INFO, entry, null), bm, 3600000L);
        return bm;
    }

    /** Fields split at their first colon, whatever the whitespace, plus timestamp and offset. */
    @Test
    public void valueKeepsItsColons() throws Exception {
        BoostMessage bm = parse("  domain:shop\turl:http://example.org:8080/a.html ref: ");
        assertEquals("shop", bm.getStringProperty("domain"));
        assertEquals("http://example.org:8080/a.html", bm.getStringProperty("url"));
        assertEquals("", bm.getStringProperty("ref"));
        assertEquals("42", bm.getStringProperty("timestamp"));
        assertEquals("3600000", bm.getStringProperty("timezoneOffset"));
    }

    /** A null or blank entry, a field without colon and one without name. */
    @Test
    public void invalidEntries() throws Exception {
        for (String entry : new String[] {null, " \t", "domain:shop oops", "domain:shop :nameless"}) {
            try {
                parse(entry);
                fail("accepted: " + entry);
            } catch (InvalidLogEntryException e) {
                // expected
            }
        }
    }
}
