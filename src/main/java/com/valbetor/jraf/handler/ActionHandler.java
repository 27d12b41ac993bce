/*
 * Empty interface that declares no methods, so implementing it adds no members.
 */
package com.valbetor.jraf.handler;

public interface ActionHandler {
}
