/*
 * Subclasses store both cursors; the setters let each fetched page say where the next and previous
 * requests start.
 */
package com.elmetia.core;

/**
 * A page of results that is walked with a next and a previous cursor.
 */
public abstract class Paginator {

	public abstract String getNextCursor();

	public abstract void setNextCursor(String nextCursor);

	public abstract String getPreviousCursor();

	public abstract void setPreviousCursor(String previousCursor);
}
