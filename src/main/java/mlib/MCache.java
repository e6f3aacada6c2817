package mlib;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MCache
{
	// Properties
	protected String				iCachePath ;
	/**
	 * Mode words are matched as case-insensitive substrings, for example
	 * "VirtualCache,DeleteCacheOnStart". pModeSet must not be null.
	 */
	protected boolean				iVirtualCache ;			// Don't actually write blocks
	protected int					iBlockSize ;
	protected int					iBlockLimit ;			// Limit to memory blocks
	public long						iBlockCounter ;			// Increases by 1 for each new block
	private long					iOpenBlockId ;			// Cache block available for new items
	protected HashMap<Long,MCacheBlock>	iLoadedBlockMap ;	// Blocks kept in memory
	/**
	 * Recency list for eviction. Its size is kept at or below iBlockLimit by addBlock.
	 */
	protected ArrayList<MCacheBlock>	iLoadedBlockList ;	// Linked list of blocks, with most recent
															// at [0]
	public long						iBlockLoadCounter ;		// Increases as blocks are loaded

	// Constructor
	public MCache(MO pMO, String pCachePath, String pModeSet, int pBlockSize, int pBlockLimit)
	throws MException {
		iCachePath = pCachePath ;
		
		// Virtual cache will eliminate all file saving
		iVirtualCache = pModeSet.toLowerCase().contains("virtualcache") ;
		
		// Process some directives based on mode settings
		if (pCachePath != null) {
			// Make sure the cache directory exists
			File f = new File(pCachePath) ;
			if (!f.exists())
				f.mkdirs() ;

			// If requested, delete the specified cache.  This method is safe even when huge
			// multi-tiered directories exist
			if (pModeSet.toLowerCase().contains("deletecacheonstart"))
				deleteCache(pCachePath) ;
		}
		
		// Initialize the block size
		iBlockSize = pBlockSize ;
		iBlockLimit = pBlockLimit ;

		// Initialize
		reset(pMO) ;
	}
	
	// Delete an entire cache structure.  This method will handle multi-tiered directories and
	// shouldn't crash when loading huge directories
	public static void deleteCache(String pCachePath)
	throws MException {
		File file[] = MFileView.view(pCachePath) ;
		if ( (file==null) || (file.length == 0) )
			return ;
		System.out.println("[MCache][DeleteCache] Deleting Cache: "+pCachePath) ;
		MProgressLine p = new MProgressLine() ;
		p.setCount(file.length) ;
		for (File f : file) {
			MFileView.delete(f) ;
			p.print() ;
		}
	}

	// Reset the cache to an empty state
	public void reset(MO pMO) {
		iBlockCounter = 0 ;
		// -1 means no open block. Block ids start at 1 and id 0 makes load return null.
		iOpenBlockId = -1 ;
		// Loaded blocks are written out before the maps are replaced. The null test covers the
		// first call from the constructor, before the lists exist.
		if (iLoadedBlockList != null)
			removeAllBlocks(pMO) ;
		iLoadedBlockMap = new HashMap<Long, MCacheBlock>() ;
		iLoadedBlockList = new ArrayList<MCacheBlock>() ;
		iBlockLoadCounter = 0 ;
	}

	// Generate a block filespec from an id
	public String cacheBlockFileSpec(long pCacheBlockId) {
		// Example: path "c" and id 7 give "c/7.cache" where the separator is '/'.
		return(iCachePath+File.separatorChar+pCacheBlockId+".cache") ;
	}

	// Add a new cache item, moving to a new block if required
	public void add(MO pMO, MCacheItem pObject)
	throws MException {

		// Initialize or load a new block
		MCacheBlock c = null ;
		if (iOpenBlockId == -1)
			c = addNewBlock(pMO) ;
		else
			c = load(pMO, iOpenBlockId) ;
		
		// Add the item and mark its new storage location
		c.add(pObject) ;
		c.setModified() ;
		// This must run before close(), which resets iOpenBlockId to -1.
		pObject.setCacheBlockId(iOpenBlockId) ;
		
		// Close this block if limit is reached
		if (c.size() == iBlockSize)
			close() ;
	}

	// Add a new cache block into memory
	private MCacheBlock addNewBlock(MO pMO) {
		// Pre-increment makes the first block id 1, never 0 or -1.
		MCacheBlock c = new MCacheBlock(++iBlockCounter) ;
		iOpenBlockId = c.getCacheBlockId() ;
		addBlock(pMO,iOpenBlockId, c) ;
		return(c) ;
	}
	
	// Close the current block so the next add() creates a new block
	public void close() {
		iOpenBlockId = -1 ;
	}
	
	// Load a block
	public MCacheBlock getBlock(MO pMO, long pCacheBlockId)
	throws MException {
		return( load(pMO, pCacheBlockId) ) ;
	}
	
	// Retreive an item using the block id
	public MCacheItem get(MO pMO, long pItemId, long pBlockId)
	throws MException {
		MCacheBlock c = load(pMO, pBlockId) ;
		if (c==null)
			return(null) ;
		return( c.get(pItemId) ) ;
	}

	// Remove an item and mark the block as changed
	public MCacheItem remove(MO pMO, long pItemId, long pBlockId)
	throws MException {
		MCacheBlock c = load(pMO, pBlockId) ;
		if (c==null)
			return(null) ;
		MCacheItem item = c.remove(pItemId) ;
		c.setModified() ;
		return(item) ;
	}

	// Load a block into memory
	public MCacheBlock load(MO pMO, long pCacheBlockId)
	throws MException {
		if (pCacheBlockId == 0)
			return(null) ;

		// Lookup the object
		MCacheBlock c = iLoadedBlockMap.get(pCacheBlockId) ;
		
		// Manage things if found
		if (c != null) {

			// If not at [0], make it [0]
			if (iLoadedBlockList.get(0) != c) {
				// A block found in the map moves to the front of the list, so the least recently
				// used block is always last.
				iLoadedBlockList.remove(c) ;
				iLoadedBlockList.add(0,c) ;
			}

		// Otherwise, load from storage
		} else {

			// Load the object from storage
			String filespec = cacheBlockFileSpec(pCacheBlockId) ;
			c = MCacheBlock.deserialize(pMO,filespec,true) ;
			// A failed read returns null and does not count as a load.
			if (c == null)
				return(null) ;

			// Increment the load counter and add the block
			iBlockLoadCounter++ ;
			addBlock(pMO,pCacheBlockId, c) ;
		}
		
		return(c) ;
	}

	// Add a block to the maps.  If the limit is exceeded, remove the last block from memory,
	// writing it out if it is modified
	private void addBlock(MO pMO, long pCachBlockId, MCacheBlock pCacheBlock) {
		iLoadedBlockMap.put(pCachBlockId, pCacheBlock) ;
		iLoadedBlockList.add(0, pCacheBlock) ;
		int c = iLoadedBlockList.size() ;
		// Once the limit is exceeded, the last block in the list is evicted and, unless the cache
		// is virtual, written out.
		if (c > iBlockLimit)
			removeBlock(pMO,c-1) ;
	}

	// Check to see if a block is loaded
	public boolean isBlockLoaded(long pCacheBlockId) {
		MCacheBlock c = iLoadedBlockMap.get(pCacheBlockId) ;
		if (c != null)
			return(true) ;
		return(false) ;
	}
	
	// Set the block modified
	public void setBlockModified(MO pMO, long pCacheId)
	throws MException {
		// Precondition: the block must load. load returns null for id 0 or an unreadable file.
		MCacheBlock c = load(pMO, pCacheId) ;
		c.setModified() ;
	}
	
	// Check if a block is modified
	public boolean isBlockModified(MO pMO, long pCacheId)
	throws MException {
		MCacheBlock c = load(pMO, pCacheId) ;
		return(c.isModified()) ;
	}

	// Remove all blocks from memory, writing them to disk if necessary
	public void removeAllBlocks(MO pMO) {
		while(iLoadedBlockList.size() > 0)
			removeBlock(pMO,0) ;
	}
	
	// Remove a block from memory based on its position in the list
	public void removeBlock(MO pMO, int pPos) {
		MCacheBlock c = iLoadedBlockList.get(pPos) ;
		removeBlock(pMO,c) ;
	}
	
	public void removeBlock(MO pMO, MCacheBlock pBlock) {
		// Only modified blocks are written. A virtual cache drops the block unsaved.
		if (!iVirtualCache)
			pBlock.write(pMO,this,true) ;
		iLoadedBlockList.remove(pBlock) ;
		iLoadedBlockMap.remove(pBlock.getCacheBlockId()) ;
	}
	
	// Mark when all blocks are loaded
	public void loadCompleted() {
		// New block ids continue after the number of blocks loaded from storage. This lines up
		// only when the loaded ids were 1..n.
		iBlockCounter = iBlockLoadCounter ;
	}
	
	// Save everything
	public void save(MO pMO, boolean pOnlyModifiedBlocks) {
		for (MCacheBlock c : iLoadedBlockList) {
			// Mark as no longer modified and write
			if ( (pOnlyModifiedBlocks) && (!c.isModified()) )
				continue ;
			// With pOnlyModifiedBlocks false, every loaded block is written.
			c.write(pMO, this, pOnlyModifiedBlocks) ;
		}
	}

}
