package mlib;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A Runnable that constructs classes dynamically from a command line
 * of the form "className:arg1 arg2 ...". The class is constructed with
 * the MO followed by the arguments as strings. A command starting with
 * a '~' is not executed at construction time, but when run() is called.
 **/

public class MRun extends MLogic implements Runnable
{ private String iCommand;

  /**
   * A null command gives an object whose run() does nothing. A '~' prefix defers construction to
   * run(); otherwise the class is built right away and the result is dropped.
   */
  public MRun(MO mo,String command)
  { super(mo);
    
    if( command==null )
      return;
    
    if( command.charAt(0)=='~' ) 
      /* when the command starts with a '~' we don't execute 
         automatically */
      iCommand = command.substring(1);
    else
      execute(mo,command);
  }//MRun()

  /***
   * run the command line that was deferred with a leading '~'
   */
  public void run()
  { if( iCommand != null )
      execute(mo(),iCommand);
  }//run()

  /* this simple command allows for dynamic constructors to be called....
   * for example:
   *  classicalMusic.Beethoven:a b c
   * will call the constructor
   *  classicalMusic.Beethoven(mo,"a","b","c");
   * with the arguments for the constructor being the MO, "a", "b", and "c".
   * a command without a colon, like:
   *  classicalMusic.Resolution
   * calls the constructor that takes only the MO.
   **/
  public static Object execute(MO mo,String command)
  { 
    // For example, "pkg.Cls:a b" gives className "pkg.Cls" and args {"a","b"}. The class name is
    // trimmed only when there is no colon.
    String className = null;
    String[] args    = (String[])null;
    int split = command.indexOf(":");
    if( split==-1 )
      className = command.trim();
    else
    { className = command.substring(0,split);
      args      = getArgs(command.substring(split+1).trim());
    }
    return executeConstruct(mo,className,args);
  }//execute()


  /***
   * splits the argument line at spaces into arguments - "&nbsp;"
   * inside an argument stands for a space
   */
  private static String[] getArgs(String s)
  { String[] args = s.replaceAll("  "," ").split(" ");
    for( int i=0 ; i<args.length ; i++ )
      args[i] = args[i].replaceAll("\\&nbsp\\;", " ");
    return args;
  }//getArgs()

  /**
   * executes the constructor
   **/
  private static Object executeConstruct(MO mo,String className,String[] args)
  { try
    { return construct(mo,className,args);
    }
    catch(MException exception)
    { System.out.println(exception);
      /* any errors are just reported to the console **/
      return null;
    }
  }//executeConstruct()

  /**
   * create a class object with string arguments and pass it back
   **/
  public static Object construct(String className,String[] args) throws MException
  {
    try
    { Class theClass = Class.forName(className);
      // just in case, if the args array is null, we will just pass
      // a zero element array to getConstructor (java doesn't like nulls
      // in this context...)
      if( args==null )
        args = new String[0];
      
      // getConstructor matches exact parameter types, so the class needs a public constructor with
      // exactly args.length String parameters.
      Class[] parameterClasses = new Class[args.length];
      for( int i=0 ; i<args.length ; i++ )
      { parameterClasses[i] = String.class; 
      }
      // create a parameter object for each parameter...
      Object[] parameters = new Object[args.length];
      for( int i=0 ; i<args.length ; i++ )
      { parameters[i] = args[i];
      }
      // get the constructor method and then create an object
      Constructor constructor = theClass.getConstructor(parameterClasses);
      return constructor.newInstance(parameters);
    }
    catch(InvocationTargetException e)
    { // if the exception was thrown in using reflection, we may be
      // interested in the exception that was created on the target
      // method (i.e. - we need to remember to catch those exceptions
      // too).
      throw new MException(e.getTargetException().toString());
    }
    catch(Exception e)
    { // any other errors, like creation, are thrown with as sane
      // a message as possible...
      throw new MException(e.toString());
    }//try
  }//construct()

  /**
   * create a class object of an MLogic extension  and then pass it back
   **/
  public static Object construct(MO mo,String className,String[] args) throws MException
  {
    try
    { Class theClass = Class.forName(className);
      // just in case, if the args array is null, we will just pass
      // a zero element array to getConstructor (java doesn't like nulls
      // in this context...)
      if( args==null )
        args = new String[0];
      
      // the first arg is always the MO
      Class[] parameterClasses = new Class[args.length+1];
      // The MO slot must be declared exactly as MO. For example, args {"a","b"} looks up a
      // constructor (MO,String,String).
      parameterClasses[0] = MO.class;
      for( int i=0 ; i<args.length ; i++ )
      { parameterClasses[i+1] = String.class; 
      }
      // create a parameter object for each parameter...
      Object[] parameters = new Object[args.length+1];
      parameters[0] = mo;
      for( int i=0 ; i<args.length ; i++ )
      { parameters[i+1] = args[i];
      }
      // get the constructor method and then create an object
      Constructor constructor = theClass.getConstructor(parameterClasses);
      return constructor.newInstance(parameters);
    }
    catch(InvocationTargetException e)
    { // if the exception was thrown in using reflection, we may be
      // interested in the exception that was created on the target
      // method (i.e. - we need to remember to catch those exceptions
      // too).
      throw new MException(e.getTargetException().toString());
    }
    catch(Exception e)
    { // any other errors, like creation, are thrown with as sane
      // a message as possible...
      throw new MException(e.toString());
    }//try
  }//construct()

  
  /**
   * calls a method with strings as arguments.
   */
  public static void call(Object obj,String meth,String[] args) throws MException
  {
    try
    { if(args==null)
        args = new String[0];
      Class[] parameterClasses = new Class[args.length];

      for(int i=0;i<args.length;i++)
      { parameterClasses[i] = String.class; 
      }//for()

      // getMethod finds only public methods, inherited ones included, whose parameters are all
      // String.
      Method method = obj.getClass().getMethod(meth,parameterClasses);
      // The String array is passed as the argument list, one element per parameter.
      method.invoke(obj,(Object[])args);
      return;
    }//try
    catch(Exception e)
    { throw new MException(e.toString());
    }//try
  }//call()
  
  /**
   * calls the static main method of the given class
   */
  public static void main(String className,String[] args) throws MException
  {
    try
    { Class theClass = Class.forName(className);
      Method m = theClass.getMethod("main", new Class[] { String[].class });
      // The target is null because main is static. args is wrapped in an Object[] so the whole
      // String[] is passed as the single parameter and not spread out.
      m.invoke(null, new Object[] { args });
      return;
    }//try
    catch(Exception e)
    { throw new MException(e.toString());
    }//try
  }//main()

}//MRun
