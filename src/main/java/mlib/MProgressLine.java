/*
 * Logs a text progress bar at debug level for a job of known count, plus a millisecond stopwatch
 * logged at info level. Callers set the count and optional title, then call print once per item or
 * print(n) with a running total; inc turns each new percentage into one print_inc step per percent
 * not yet shown.
 */
package mlib;

import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MProgressLine
{ private final static Logger v8Logger = LogManager.getLogger(MProgressLine.class);
  private int    iCount;
  private String iTitle;

  private int    iOutputCount;
  private int    iPercentComplete;
  private int    iProgress;

  private long   iTime;

  public MProgressLine()
  { reset();
  }

  public void reset()
  { iCount           = 0;
    iOutputCount     = 0;
    // Both start at -1 so that the first call, even at 0%, logs step 0 with the title.
    iPercentComplete = -1;
    iProgress        = -1;
  }

  public void setCount(int count)
  { iCount=count;
  }

  public void setTitle(String title)
  { iTitle = title;
  }

  public void print()
  { if( iCount==0 )
    { return;
    }
    // Pre-increments the item counter; e.g. the 3rd call with a count of 200 gives 3/200*100 =
    // 1.5, truncated to 1.
    int percent = (int) (((float)++iOutputCount/(float)iCount)*100F);
    inc(percent);
  }//print()

  public void print(int newCount)
  { if( iCount==0 )
    { return;
    }
    int percent = (int) (((float)newCount/(float)iCount)*100F);
    inc(percent);
  }//print()

  private void inc(int percent)
  { 
    if( percent==iPercentComplete )
      return;

    iPercentComplete = percent;

    // increment until we are caught up with our new percentage
    while( iProgress<iPercentComplete )
    { iProgress++;
      print_inc();
    }

  }//inc()

  private void print_inc()
  { if(iProgress==0)
      v8Logger.debug("    "+((iTitle==null)?"":iTitle+" - "));

    // Every tenth percent logs its number, other even percents log a dot, and odd ones log
    // nothing.
    if( iProgress%10==0 )
      v8Logger.debug(Integer.valueOf(iProgress));
    else if( iProgress%2==0 )
      v8Logger.debug(".");

    if(iProgress==100)
      v8Logger.debug("%");
  }//print_inc()


  public void start_stopWatch()
  { iTime = Calendar.getInstance().getTimeInMillis();
  }//start_stopWatch()

  public void stop_stopWatch()
  { v8Logger.info("    "+stop_stopWatch_getTime()+" milliseconds");
  }//stop_stopWatch()

  public long stop_stopWatch_getTime()
  { long stopTime = Calendar.getInstance().getTimeInMillis();
    return stopTime-iTime;
  }//stop_stopWatch_getTime()
}
