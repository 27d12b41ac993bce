/*
 * Declares a lookup that returns a raw option map for a key.
 */
package com.valbetor.jraf.services;

import java.util.Map;

public interface Options {
    public abstract Map getOptions(String key);
}
