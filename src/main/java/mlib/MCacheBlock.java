/*
 * Groups cache items in a map keyed by item id and tracks whether the group changed since its last
 * write. MCache fills and empties blocks, calls setModified after each change, and write stores
 * the block at the file path MCache derives from the block id.
 */
package mlib;

import java.io.Serializable;
import java.util.HashMap;

public class MCacheBlock
implements Serializable
{
	private static final long serialVersionUID = 1L ;

	// Properties
	private long						iCacheBlockId ;
	private HashMap<Long,MCacheItem>	iItemMap ;
	private boolean						iBlockIsModified ;
	
	// Constructor
	public MCacheBlock(long pCacheBlockId) {
		iCacheBlockId = pCacheBlockId ;
		iItemMap = new HashMap<Long,MCacheItem>() ;
	}

	// Access
	public long getCacheBlockId() { return(iCacheBlockId) ; }
	
	// Add an item
	public void add(MCacheItem pItem) {
		// Keyed by the item's own id, so adding an item whose id is already present replaces the
		// earlier one.
		iItemMap.put(pItem.getCacheItemId(), pItem) ;
	}
	
	// Get/remove
	public MCacheItem get(long pItemId) { return(iItemMap.get(pItemId)) ; }
	public MCacheItem remove(long pItemId) { return(iItemMap.remove(pItemId)) ; }
	
	// Count
	public int size() { return(iItemMap.size()) ; }
	
	// Set modified
	public void setModified() { iBlockIsModified = true ; }
	public boolean isModified() { return(iBlockIsModified) ; }
	
	// getItemMap
	public HashMap<Long,MCacheItem> getItemMap() { return(iItemMap) ; }

	// Write the item if it is modified
	public void write(MO pMO, MCache pCache, boolean pOnlyModified) {
		// With pOnlyModified false the block is written even when unchanged.
		if ( (pOnlyModified) && (!iBlockIsModified) )
			return ;
		iBlockIsModified = false ;
		String filespec = pCache.cacheBlockFileSpec(iCacheBlockId) ;
		serialize(pMO, filespec, this) ;
	}

	public static void serialize(MO pMO, String pFilespec, Object pObject) {
		MCacheSerialization.write(pMO, pFilespec, pObject) ;
	}

	public static MCacheBlock deserialize(MO pMO, String pFilespec, boolean pIgnoreExceptions) {
		return( (MCacheBlock)MCacheSerialization.read(pMO, pFilespec, pIgnoreExceptions) ) ;
	}
}
