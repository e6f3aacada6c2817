/*
 * Contract for items MCache stores: ids, owning block, and lock/release.
 */
package mlib;

public interface MCacheItem
{
	public long getCacheItemId() ;
	public long getCacheBlockId() ;
	public void setCacheBlockId(long pCacheBlockId) ;
	public boolean lock(String pId) ;
	public void release() ;
}
