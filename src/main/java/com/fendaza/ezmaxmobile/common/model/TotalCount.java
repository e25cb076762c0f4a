/*
 * A mutable int holder starting at 0, so a count can be updated through a shared reference.
 */
package com.fendaza.ezmaxmobile.common.model;

public final class TotalCount {
	public int value = 0;
}
