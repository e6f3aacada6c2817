package mlib;

public class MLogic {
	// --------------------------------------
	// Module Object
	// --------------------------------------
	private MO iMO;
	
	public MLogic(MO mo) {
		iMO = mo;
	}
	
	public MO mo() {
		return iMO;
	}
	
	public void setMO(MO mo) {
		iMO = mo;
	}
    
    // --------------------------------------
    // Memory functions
    // --------------------------------------
    private long iMalloc;
    private static final long SLEEP = 100;

    /**
     * Memory is measured as the drop in free memory around malloc(), so subclasses must allocate
     * there. Other threads allocating meanwhile skew the result, which may even be negative.
     */
    public MLogic(MO mo, String directives) {
    	this(mo);
    	
        // Measure required memory
        long m1 = MLogic.freeMemory();
        malloc();
        long m2 = MLogic.freeMemory();
        
        // Only this constructor sets iMalloc. Otherwise memoryUsed() is 0.
        iMalloc = m1 - m2;
    }

    /**
         This method will be called once to asses the memory
         requirements of the class. Any persistent arrays or
         dynamics member variables should be instantiated or
         their capacity needs to be increased.
    */
    public void malloc() {
    }

	public long memoryUsed() {
		return iMalloc;
	}

    public static long totalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    /**
     * Each call sleeps about 400 ms: two rounds, each with two 100 ms pauses.
     */
    public static long freeMemory() {
        gc();
        gc();
        return Runtime.getRuntime().freeMemory();
    }

    private static void gc() {
        try {
            System.gc();
            Thread.sleep(SLEEP);
            System.runFinalization();
            Thread.sleep(SLEEP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Percentage of free memory
    public static int memory() {
        // Measured against the currently committed heap, not the maximum. Example: 64 MB free of
        // 256 MB total gives 25.
        return (int) (freeMemory() * 100 / totalMemory());
    }
}
