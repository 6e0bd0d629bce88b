/*
 * Reads the "Max Input Delay" counter for every instance of the "User Input Delay per Session"
 * performance object through EgPerfInstrumentation and returns each reading as an "instance=value"
 * string. One lazily created shared instance serves all callers, and every fetch holds the
 * syncString lock. Results sit in static fields and are reused for 10 seconds, so calls inside
 * that window get the same list object. The returned list has two entries: index 0 holds the
 * readings and index 1 an error list that this class leaves empty.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class UserSessionInputDelay {
	/**
	 * Built with new String so the lock object is distinct from any interned literal other code
	 * might synchronize on.
	 */
	public static String syncString=new String("UserSessionInputDelay");
	private static UserSessionInputDelay userSessionInputDelayObj=null;
	private static String object="User Input Delay per Session";
	private static String[] counters={"Max Input Delay"};	
	private ArrayList outputList=new ArrayList();
	private ArrayList outList=new ArrayList();
	private ArrayList errList=new ArrayList();
	private static String[] instances=null;
	private double [][] values=null;
	private EgPerfInstrumentation egPerfUtil=null;

	//for caching
	private static long lastRunTime=0;
	/**
	 * Cache lifetime in milliseconds.
	 */
	private static long cachePeriod=10000;
	private static ArrayList lastResults=new ArrayList();
	
	private UserSessionInputDelay() {

	}

	public static UserSessionInputDelay getInstance() {
		// Double-checked creation: the outer test avoids locking once the instance exists, and the
		// inner test keeps two racing threads from each creating one.
		if (userSessionInputDelayObj==null) {
			synchronized(syncString) {
				if(userSessionInputDelayObj==null) {
					userSessionInputDelayObj = new UserSessionInputDelay();
				}
			}
		}
		return userSessionInputDelayObj;
	}

	public ArrayList getUserSessionInputDelayData() {
		synchronized(syncString) {
			long timeSinceLastRun=System.currentTimeMillis()-lastRunTime;
			// With lastRunTime starting at 0 the first call always fetches; a call made 4000 ms
			// after a fetch returns the cached list.
			if ((timeSinceLastRun < cachePeriod) && (lastResults!=null)) return lastResults;
			outputList=new ArrayList();
			outList=new ArrayList();
			errList=new ArrayList();
			outputList.add(outList);
			outputList.add(errList);
			
			instances= EgPerfInstrumentation.discoverInstances(object);
			if ((instances==null) || (instances.length==0)) { 
				// An empty discovery is cached as well, so it is retried only after the cache
				// period.
				lastResults=outputList; 
				lastRunTime=System.currentTimeMillis();
				return outputList;
			}	
			if(egPerfUtil == null){
				egPerfUtil = new EgPerfInstrumentation();
			}
			values=egPerfUtil.getCounterValue(object,instances,counters);
			if ((values==null) || (values.length==0)) {
				// On a failed read the instrumentation is released, and the next uncached call
				// creates a new one.
				stopTest();
				instances=null;
				lastResults=outputList; 
				lastRunTime=System.currentTimeMillis();
				return outputList;
			}

			int len = instances.length;
			System.out.println(len);
			for(int i=0; i<len; i++) {
				// Row i of values matches instances[i], and only counter column 0 exists; an
				// instance s with value 7 gives "s=7.0".
				String m=instances[i]+"="+values[i][0];
				outList.add(m);
			}
			outputList.set(0,outList);
			lastResults=outputList; 
			lastRunTime=System.currentTimeMillis();
			return outputList;
		}
	}
	private void stopTest(){
		if(egPerfUtil != null){
			egPerfUtil.stop();
		}
		egPerfUtil = null;
	}

	public static void main(String args[]) {
		UserSessionInputDelay userSessionInputDelayObj=UserSessionInputDelay.getInstance();
		// The install directory comes from the first argument, otherwise from a non-blank
		// EGVMAGENT_INSTALL_DIR, and is set before the first fetch.
		if (args.length==0) {
			try {
				String envPath=System.getenv("EGVMAGENT_INSTALL_DIR");
				if (envPath!=null && envPath.trim().length()>0) EgInstallInfo.setInstallDir(envPath);
			}catch (Exception ne) {
				
			}
		} else
		EgInstallInfo.setInstallDir(args[0]);
		
		ArrayList list=userSessionInputDelayObj.getUserSessionInputDelayData();
		System.out.println(list);
	}

}
