/*
 * Lookup of option maps by name, either all options or only enabled ones.
 */
package com.valbetor.jraf.services;

import java.util.Map;

public interface Options {
	public Map getOptions(String fimName);
	public Map getEnableOptions(String fimName);
}
