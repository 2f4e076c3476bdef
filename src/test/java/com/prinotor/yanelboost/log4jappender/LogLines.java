package com.prinotor.yanelboost.log4jappender;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * The example's host: configures log4j from the properties file given as first
 * argument, logs each line of standard input at INFO to the logger 'boost',
 * that the example attaches the appender to, and shuts log4j down at the end of input.
 */
public class LogLines {

    /**
     * @param args the log4j properties file
     * @throws Exception on a failure to read standard input
     */
    public static void main(String[] args) throws Exception {
        // args[0] is required; with no arguments this throws ArrayIndexOutOfBoundsException.
        PropertyConfigurator.configure(args[0]);
        Logger boost = Logger.getLogger("boost");
        // Reads input in ActiveMQAppender.LOG_ENCODING instead of the platform default.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, ActiveMQAppender.LOG_ENCODING));
        String line;
        while ((line = in.readLine()) != null) {
            boost.info(line);
        }
        // Closes the appenders before main returns.
        LogManager.shutdown();
    }
}
