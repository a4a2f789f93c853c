package com.jalvedex.game;

/**
 * Describes a cache request for a remote resource.
 */
public class PPYGameCacheRequest {
	
	/**
	 * Key identifying the remote resource.
	 */
	public String key;
	
	/**
	 * Size of the locally cached copy.
	 */
	public int localSize;
	
	/**
	 * Time of the last check of this resource; starts at 0.
	 */
	public long checkTime;
	
	
	/**
	 * A new request has never been checked, so checkTime starts at 0.
	 */
	public PPYGameCacheRequest( String key, int localSize ) {
		this.key = key;
		this.localSize = localSize;
		this.checkTime = 0;
	}

	/**
	 * Hash and equality depend only on key, so localSize and checkTime do not take part. A null
	 * key throws.
	 */
	public int hash() {
		return key.hashCode();
	}
	
	/**
	 * This does not override Object.equals, so hashed collections still compare by identity.
	 */
	public boolean isEual( Object o ) {
		if ( this == o ) {
			return true;
		}
		
		if ( o instanceof PPYGameCacheRequest == false ) {
			return false;
		}
		
		return ((PPYGameCacheRequest)o).key.equals( key );
	}
}
