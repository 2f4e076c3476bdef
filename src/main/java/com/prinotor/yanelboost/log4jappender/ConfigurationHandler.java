/*
 * Turns appender settings into runtime values: Base64 strings become HMAC-SHA1 keys, a realms XML
 * file becomes a map from tracking domain to key, SSL settings go into JVM-wide system properties,
 * and the queue directory is resolved and created. Each method logs and falls back instead of
 * throwing, returning null, an empty map or the working directory, so the appender can start even
 * with bad configuration.
 */
package com.prinotor.yanelboost.log4jappender;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * handle all the parameter stuff and security management.
 */
public class ConfigurationHandler {
    
    private static Logger log = Logger.getLogger(ConfigurationHandler.class);

    /**
     * Parse in Base64 key or return null if not available.
     * @param messageKey
     * @return
     */
    public SecretKey getMessageKey(String messageKey) {
        if (messageKey != null) {
                // The algorithm is fixed to HmacSHA1 here, so realm keys and the global key sign
                // with the same algorithm.
                byte[] encoded = Base64.decodeBase64(messageKey);
                return new SecretKeySpec(encoded, "HmacSHA1");
        } else {
            log.warn("No global message auth key parameter 'messagekey' has been set inside log4j.properties!");
            return null;
        }
    }
    
    /**
     * Set trust store and check if it's valid.
     * @param truststore
     */
    public void setTruststore(String truststore) {
        if (truststore != null) {
            if (new File(truststore).isFile()) {
                // This is a JVM-wide property, so it affects every SSL connection in the process,
                // not only the broker's; a path that is not an existing file is only logged and
                // leaves any earlier value in place.
                System.setProperty("javax.net.ssl.trustStore", truststore);
            } else {
                log.error("No such truststore file: "+truststore);
            }
        } else {
            log.warn("No trustStore configured inside log4j properties.");
            if (System.getProperty("javax.net.ssl.trustStore") != null) {
                log.warn("trustStore has been set elsewhere: "+System.getProperty("javax.net.ssl.trustStore"));                
            } else {
                log.error("No trustStore configured at all!");
            }
        }
    }
    
    /**
     * Set keystore password.
     * @param password
     */
    public void setKeystorePassword(String password) {
        if (password != null) {
            // Also JVM-wide; a null argument keeps whatever value other code already set.
            System.setProperty("javax.net.ssl.keyStorePassword",password);
        } else {
            log.warn("No keyStorePassword configured inside log4j properties.");
            if (System.getProperty("javax.net.ssl.keyStorePassword") != null) {
                log.warn("keyStorePassword has been set elsewhere!");
            } else {
                log.error("No keyStorePassword configured at all!");
            }
        }
    }
    
    /**
     * Set Queuedir. If queue dir does not exist, creates the directory.
     * @param queuedir
     */
    public String getQueueDir(String queuedir) {
        if (queuedir == null) {
            queuedir = System.getProperty("user.dir");
            log.warn("Queue directory has not been set, using working directory: "+queuedir);
        }
        File path = new File(queuedir);
        if (!path.isDirectory()) {
            log.warn("Queue directory path is not actually a directory, fixing...");
            try {
                // mkdirs also creates missing parents; if it returns false, for example because a
                // regular file already has that path, the working directory is used instead.
                if (path.mkdirs()) {
                    log.warn("Created queue directory: "+queuedir);
                } else  {
                    log.error("Queue directory could not be created! Falling back to the working directory.");
                    queuedir = System.getProperty("user.dir");
                }
            } catch (Exception e) {
                log.error(e,e);
                log.error("Queue directory could not be created! Falling back to the working directory.");
                queuedir = System.getProperty("user.dir");
            }
        }
        if (!queuedir.endsWith("/")) {
            queuedir += File.separator;
        }
        log.info("Using queue directory: "+queuedir);
        // The result is absolute, e.g. a relative setting queue under working directory /srv/app
        // becomes /srv/app/queue.
        return new File(queuedir).getAbsolutePath();
    }

    /**
     * Parse in realms XML to get um-domain/key pairs.
     * @param realmsConfig the realms configuration filepath
     * @return
     */
    public Map<String, SecretKey> getRealmKeys(String realmsConfig) {
        if (realmsConfig == null) {
            log.warn("No realms configuration file set, hence message signing keys per realm won't be available!");
            // Empty maps rather than null, so the appender's realmKeys.get lookup needs no null
            // check.
            return new HashMap<>();
        }
        if (!new File(realmsConfig).isFile()) {
            log.error("No such realms configuration: "+realmsConfig);
            return new HashMap<String, SecretKey>();
        }
        DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
        try {
            Configuration config = builder.buildFromFile(realmsConfig);
            Map<String, SecretKey> realms = new HashMap<>();
            // Each realm element maps its user-tracking-domain-id attribute, or its id when that
            // attribute is absent, to the decoded authkey; realms without an authkey are left out,
            // so messages of their domain fall back to the global key.
            for (Configuration realm : config.getChildren("realm")) {
                 String name = realm.getAttribute("id");
                 String domain = realm.getAttribute("user-tracking-domain-id", name);
                 String enc_key = realm.getAttribute("authkey",null);
                 if (enc_key != null) {
                     SecretKey key = getMessageKey(enc_key);
                     if (key != null) {
                         log.info("Realm '"+name+"' ("+ domain +") has auth key.");
                         // The first realm that names a domain wins; later keys for the same
                         // domain are logged and dropped, e.g. of two realms that both default to
                         // domain d, only the first key is kept.
                         if (!realms.containsKey(domain)) {
                             realms.put(domain, key);
                         } else {
                             log.error("Key for domain '"+domain+"' already exists, hence ignore key for realm '"+name+"'.");
                         }
                     } else {
                        log.fatal("Realm has invalid auth key: " + domain);
                     }
                 } else {
                     log.warn("Realm '"+domain+"' has no auth key set, hence we will fallback to global auth key if set inside log4j.properties");    
                 }
            }
            return realms;
        } catch (Exception e) {
            log.fatal("The realms configuration file '"+realmsConfig+"' could not be parsed!");
            log.fatal(e,e);
            return new HashMap<String, SecretKey>();
        }
    }
}
