/*
 * Contract for turning a request XML document into a response document.
 */
package com.valbetor.jraf.services;

import org.jdom.Document;

public interface ActionHandler {
    public Document doPost(Document hmPKG);
}
