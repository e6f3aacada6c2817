package mlib;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps at most iMaxSize objects in existence, counting both idle ones and ones handed out. Idle
 * objects wait in iPool until they are acquired.
 */
public class MObjectPool extends MLogic
{
  private String                           iClassName;
  private String[]                         iClassArgs;
  private int                              iMaxSize;
  private ArrayList<MObjectPoolInterface>  iPool;
  private int                              iIndex;
  /**
   * Counts objects created and not yet destroyed, whether idle or handed out. iPool.size() counts
   * only the idle ones.
   */
  private int                              iExtantCount;

  private final static Logger v8Logger = LogManager.getLogger(MObjectPool.class);
  public ArrayList<MObjectPoolInterface> getPool() { return iPool; } 
  public MObjectPool(MO mo,String className, String[] args,int startSize,int maxSize) throws MException
  {
    super(mo);
    iClassName = className;
    iClassArgs = args;
    iMaxSize   = maxSize;
    initialize(startSize);
  }//MObjectPool()

  private void initialize(int startSize) throws MException
  { // first time - create a pool of objects and
    // then we just get and release them
    iPool = new ArrayList<MObjectPoolInterface>();
    iExtantCount = 0;
    while( iPool.size()<startSize )
    { if( v8Logger.isDebugEnabled() )
        v8Logger.debug("[MObjectPool] >>>>>> Initializing " + (iPool.size()+1) + " of " + startSize);
      iPool.add(create());
    }//while
  }//initialize()

  public int getTransientSize()
  { return iPool.size();
  }

  /**
   * When wait is true, polls every ms milliseconds until an object is free or can be created. An
   * interrupt only ends the current sleep, not the loop.
   */
  public MObjectPoolInterface acquire(boolean wait, int ms) throws MException
  {
    // loop until we get a pool member...
    while( true )
    { // get a pool member and return if not null...
      MObjectPoolInterface obj = managePool("Acquire",null);
      if( obj != null )
        return obj;
      
      // if not waiting - return...
      if( ! wait )
        return null;
      
      try
      { Thread.sleep(ms);
      }
      catch(InterruptedException ie)
      { }//try
    }
  }//acquire()

  public MObjectPoolInterface acquireNoCreate() throws MException
  { // get a pool member, or null if the pool is empty...
    return managePool("AcquireNoCreate",null);
  }//acquireNoCreate()
  
  public void release(MObjectPoolInterface obj) throws MException
  { managePool("Release",obj);
  }//release()
  
  public void destroy(MObjectPoolInterface obj) throws MException
  { managePool("Destroy",obj);
  }//destroy()
  
  /**
   * Every list and counter change goes through this one synchronized method, so acquire, release
   * and destroy never interleave.
   */
  private synchronized MObjectPoolInterface managePool(String cmd,MObjectPoolInterface obj) throws MException
  { // acquire - get the first object in the list and remove it from the list
    // if the pool is empty, a new object is created - this is null once the
    // maximum number of objects exists, so the caller may need to wait
    // until someone else is done using an object...
    if( cmd.equals("Acquire") )
    { MObjectPoolInterface result = null;
      if( iPool.size()>0)
        result=iPool.remove(0);
      else
        result = create();
      return result;
    }
    else if( cmd.equals("AcquireNoCreate") )
    { MObjectPoolInterface result = null;
      if( iPool.size()>0 )
        result = iPool.remove(0);
      return result;
    }
    
    // release - reset the object and put it back into the pool
    // destroy - clean up the object and throw it away
    if( cmd.equals("Release") && obj!=null )
    { obj.resetForReuse();
      // The count is left alone because the object still exists. Only destroy frees a slot for
      // create().
      iPool.add(obj);
    }
    else if( cmd.equals("Destroy") && obj!=null )
    { obj.destroy();
      iExtantCount--;
    }
    return null;
  }//managePool()

  private MObjectPoolInterface create() throws MException
  { if( iExtantCount>=iMaxSize )
      return null;
    // generate a unique object Id for debugging...
    MObjectPoolInterface obj = (MObjectPoolInterface)MRun.construct(mo(), iClassName,iClassArgs);
    // Ids run "i1", "i2", ... and are never reused, even after destroy.
    String id = "i" + (++iIndex);
    obj.setUniqueId(id);
    obj.initialize(mo());
    ++iExtantCount;
    return obj;
  }//create()

}//MObjectPool
