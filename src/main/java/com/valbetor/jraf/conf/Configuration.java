/*
 * Flat key-to-value settings store, with string reads that can fall back to a default.
 */
package com.valbetor.jraf.conf;

public interface Configuration {

    public abstract void addProperty(String key, Object value);

    public abstract Object getProperty(String key);

    public abstract String getString(String key);

    public abstract String getString(String key, String defaultVal);
}
