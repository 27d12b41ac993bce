/*
 * Contract for a component called with an XML element at startup and at shutdown.
 */
package com.valbetor.jraf.services;

import org.jdom.Element;

public interface Initializer {
    void onInit(Element initxml);

    void onDestroy(Element initxml);
}
