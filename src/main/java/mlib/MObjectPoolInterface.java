package mlib;

/**
 * Implementations need a public constructor taking an MO and then one String per pool argument.
 */
public abstract interface MObjectPoolInterface
{
  // assigns a unique id to the pooled object
  public void setUniqueId(String id);
  // must initialize object
  public void initialize(MO mo) throws MException;
  // must reset class fields for reuse
  public void resetForReuse();
  // must CLEAN UP any non gc-able objects and prevent further use of object (set to null where appropriate)
  public void destroy();
}//MObjectPoolInterface
