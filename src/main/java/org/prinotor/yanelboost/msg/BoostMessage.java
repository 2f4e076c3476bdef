package org.prinotor.yanelboost.msg;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * The string properties of a message sent to the broker, kept in name order.
 */
public class BoostMessage {

    /**
     * The TreeMap keeps names sorted, which fixes the order hmac() feeds the Mac. Setting a name
     * again replaces its value.
     */
    private Map<String, String> properties = new TreeMap<>();

    /**
     * Take over the entries the map message already holds.
     * @param mm
     * @throws JMSException
     */
    public BoostMessage(MapMessage mm) throws JMSException {
        Enumeration<?> names = mm.getMapNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            properties.put(name, mm.getString(name));
        }
    }

    /**
     * @param name
     * @param value
     */
    public void setStringProperty(String name, String value) {
        properties.put(name, value);
    }

    /**
     * @param name
     * @return the value, or null if not set
     */
    public String getStringProperty(String name) {
        return properties.get(name);
    }

    /**
     * Set each property on the map message.
     * @param mm
     * @throws JMSException
     */
    public void writeMapMessage(MapMessage mm) throws JMSException {
        for (Map.Entry<String, String> property : properties.entrySet()) {
            mm.setString(property.getKey(), property.getValue());
        }
    }

    /**
     * HMAC over each property in name order, as 'name=value' and a newline, in UTF-8.
     * @param key the key, its algorithm naming the Mac
     * @return the HMAC bytes
     * @throws InvalidKeyException if the key can not be used for a Mac
     */
    public byte[] hmac(SecretKey key) throws InvalidKeyException {
        Mac mac;
        try {
            // The key's algorithm name picks the Mac, so the key must be built with a Mac
            // algorithm such as HmacSHA1.
            mac = Mac.getInstance(key.getAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm is reported as a bad key, so callers only handle
            // InvalidKeyException.
            throw new InvalidKeyException(e);
        }
        mac.init(key);
        for (Map.Entry<String, String> property : properties.entrySet()) {
            // Name and value are joined without escaping, e.g. 'n=1' plus a newline. A null value
            // is written as the text 'null'.
            mac.update((property.getKey() + "=" + property.getValue() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return mac.doFinal();
    }
}
