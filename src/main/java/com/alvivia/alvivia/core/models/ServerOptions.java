/*
 * Holds a server's key, name and url; key starts at -1 rather than 0, and toString returns only
 * the name.
 */
package com.alvivia.alvivia.core.models;

public class ServerOptions {
	public long key;
	public String name;
	public String url;
		
	public ServerOptions () {
		this.key = -1;
	}
	
    @Override
    public String toString () {
            return this.name;
    }
}
