/*
 * Writes the contents of a list or hash map to standard output, one " --> " line per element or
 * per key and value pair.
 */
package mlib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings ({"rawtypes"})
public class MUtil {

	// Only ArrayList and HashMap instances print anything; any other collection prints nothing.
	public static void printCollection (Collection zC)
	{
		if (zC instanceof ArrayList)
			printArrayList ((ArrayList) zC) ;
		if (zC instanceof HashMap)
			printHashMap ((HashMap) zC) ;
	}
	
	public static void printArrayList (ArrayList zM)
	{
		for (Object myKeyEntry : zM)
		{
			System.out.println (" --> " + myKeyEntry) ;
		}
	}

	// Entries come out in the map's iteration order, which is not the order they were inserted.
	public static void printHashMap (HashMap zM)
	{
		for (Object myKeyEntry : zM.entrySet())
		{
			System.out.println (" --> " + ((Map.Entry) myKeyEntry).getKey() + " -> " + ((Map.Entry) myKeyEntry).getValue()) ;
		}
	}
		
}
