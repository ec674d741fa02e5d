/*
 * An immutable name and id pair.
 */
package com.welvinor.network;

/**
 * A name and id pair, e.g. a game server.
 */
public class PairValue {
	public final String name;
	public final String id;

	public PairValue(String name, String id) {
		this.name = name;
		this.id = id;
	}

	@Override
	public String toString() {
		// Only the name shows wherever the object is turned into text.
		return name;
	}
}
