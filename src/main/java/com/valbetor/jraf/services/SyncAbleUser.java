/*
 * Contract for users that support add, delete and update, each of which may throw BimisException.
 */
package com.valbetor.jraf.services;

import com.valbetor.jraf.BimisException;

public interface SyncAbleUser {
	public void add() throws BimisException;

	public void delete() throws BimisException;

	public void update() throws BimisException;
}
