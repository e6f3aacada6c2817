/*
 * Marks an optimistic lock conflict as a distinct MException subtype that callers can catch
 * separately; every constructor forwards its arguments unchanged to MException.
 */
package mlib;

public class MOptimisticLockException extends MException
{ private static final long serialVersionUID = -8983919002313483735L;
  public MOptimisticLockException(Exception exception)
  { super(exception);
  }
  public MOptimisticLockException(String message)
  { super(message);
  }
  public MOptimisticLockException(String message, String logLevel)
  { super(message,logLevel);
  }
  public MOptimisticLockException(MResultSet resultSet,String message)
  { super(resultSet,message);
  }
}
