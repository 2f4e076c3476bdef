/*
 * Tests how ConfigurationHandler.getRealmKeys turns a realms XML file into a map from tracking
 * domain to SecretKey. A realm without an authkey gets no entry, a realm without
 * user-tracking-domain-id is keyed by its id, the first key wins when two realms name the same
 * domain, and a missing file yields an empty map.
 */
package com.prinotor.yanelboost.log4jappender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.crypto.SecretKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The realms configuration.
 */
public class ConfigurationHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Missing file, realm without key, a domain's second key, domain defaulting to the id. */
    @Test
    public void realmKeys() throws Exception {
        File realms = tmp.newFile("realms.xml");
        // Realms 'webshop' and 'oldshop' both claim domain 'shop', 'blog' has no domain attribute,
        // and 'wiki' has no key.
        Files.write(realms.toPath(), ("<realms>"
                + "<realm id=\"webshop\" user-tracking-domain-id=\"shop\" authkey=\"AQI=\"/>"
                + "<realm id=\"oldshop\" user-tracking-domain-id=\"shop\" authkey=\"AwQ=\"/>"
                + "<realm id=\"blog\" authkey=\"BQY=\"/>"
                + "<realm id=\"wiki\"/>"
                + "</realms>").getBytes(StandardCharsets.UTF_8));
        ConfigurationHandler config = new ConfigurationHandler();
        Map<String, SecretKey> keys = config.getRealmKeys(realms.toString());
        // The two entries are 'shop' and 'blog', so the key-less realm 'wiki' is skipped and the
        // duplicate 'shop' counts once.
        assertEquals(2, keys.size());
        // {1, 2} is the key of the first realm, webshop, so the later realm for the same domain
        // does not replace it.
        assertArrayEquals(new byte[] {1, 2}, keys.get("shop").getEncoded());
        assertArrayEquals(new byte[] {5, 6}, keys.get("blog").getEncoded());
        assertTrue(config.getRealmKeys(new File(tmp.getRoot(), "missing.xml").toString()).isEmpty());
    }
}
