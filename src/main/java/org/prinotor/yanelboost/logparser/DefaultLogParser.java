package org.prinotor.yanelboost.logparser;

import org.apache.log4j.spi.LoggingEvent;
import org.prinotor.yanelboost.exceptions.InvalidLogEntryException;
import org.prinotor.yanelboost.msg.BoostMessage;

/**
 * Parses log entries made of whitespace separated 'name:value' fields.
 * The value is everything after the first colon, so it may hold colons itself.
 */
public class DefaultLogParser implements LogParser {

    /**
     * Set each field of the entry as a string property, plus 'timestamp'
     * (the event's time in ms since the epoch) and 'timezoneOffset' (in ms).
     * @param le the logging event holding the log entry
     * @param bm the message receiving the fields
     * @param timezoneOffset the local timezone offset to UTC, in milliseconds
     * @throws InvalidLogEntryException on a blank entry or a field without a name
     */
    public void parseLogEntry(LoggingEvent le, BoostMessage bm, long timezoneOffset) throws InvalidLogEntryException {
        String entry = le.getRenderedMessage();
        // Null and whitespace-only entries are rejected here with their own message. Otherwise
        // they would be reported as a field without a name.
        if (entry == null || entry.trim().length() == 0) {
            throw new InvalidLogEntryException("Empty log entry: '" + entry + "'");
        }
        for (String field : entry.trim().split("\\s+")) {
            int colon = field.indexOf(':');
            if (colon <= 0) {
                throw new InvalidLogEntryException("Field '" + field + "' has no name in log entry: " + entry);
            }
            bm.setStringProperty(field.substring(0, colon), field.substring(colon + 1));
        }
        // Set after the fields, so this overwrites any field named 'timestamp' or
        // 'timezoneOffset'.
        bm.setStringProperty("timestamp", String.valueOf(le.getTimeStamp()));
        bm.setStringProperty("timezoneOffset", String.valueOf(timezoneOffset));
    }
}
