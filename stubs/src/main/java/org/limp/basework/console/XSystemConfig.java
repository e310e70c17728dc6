/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework.console;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** The global string settings, read from the class-path file xsystem.config (UTF-8). */
public class XSystemConfig {

    /** Name of the settings file on the class path. */
    private static final String FILE_NAME = "xsystem.config";

    private static XSystemConfig instance;

    private final Map<String, Object> values = new HashMap<String, Object>();

    private boolean locked;

    private XSystemConfig() {
        load();
    }

    /** The settings, loaded on first use. */
    public static synchronized XSystemConfig config() {
        if (instance == null) {
            instance = new XSystemConfig();
        }
        return instance;
    }

    /** The value, or null when unset. */
    public synchronized Object getProperty(String key) {
        return values.get(key);
    }

    /** Stores a value (null allowed); refused after lock(). */
    public synchronized void setProperty(String key, Object value) throws XSystemConfigException {
        if (locked) {
            throw new XSystemConfigException("XSystemConfig is locked, can't set '" + key + "'.");
        }
        values.put(key, value);
    }

    /** Freezes the settings. */
    public synchronized void lock() {
        locked = true;
    }

    private void load() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null || loader.getResource(FILE_NAME) == null) {
            loader = XSystemConfig.class.getClassLoader();
        }
        InputStream in = loader == null ? null : loader.getResourceAsStream(FILE_NAME);
        if (in == null) {
            System.err.println("XSystemConfig: class-path file '" + FILE_NAME + "' not found, settings are empty.");
            return;
        }
        try {
            Properties prop = new Properties();
            prop.load(new InputStreamReader(in, "UTF-8"));
            for (String key : prop.stringPropertyNames()) {
                values.put(key, prop.getProperty(key).trim());
            }
        } catch (Exception ex) {
            System.err.println("XSystemConfig: can't read '" + FILE_NAME + "': " + ex);
        } finally {
            try {
                in.close();
            } catch (Exception ex) {
                // nothing to do
            }
        }
    }
}
