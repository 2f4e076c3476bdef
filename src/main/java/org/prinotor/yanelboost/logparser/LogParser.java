package org.prinotor.yanelboost.logparser;

import org.apache.log4j.spi.LoggingEvent;
import org.prinotor.yanelboost.exceptions.InvalidLogEntryException;
import org.prinotor.yanelboost.msg.BoostMessage;

/**
 * Turns a log entry into the properties of a BoostMessage.
 */
public interface LogParser {

    /**
     * Parse the log entry of an event into a message.
     * @param le the logging event holding the log entry
     * @param bm the message receiving the fields
     * @param timezoneOffset the local timezone offset to UTC, in milliseconds
     * @throws InvalidLogEntryException if the entry is not a valid log entry
     */
    void parseLogEntry(LoggingEvent le, BoostMessage bm, long timezoneOffset) throws InvalidLogEntryException;
}
