/*
 * Reads raw values of Windows performance counters through JNA's Pdh bindings. One query is opened
 * on first use and reused, and counter handles are cached by path, so a counter is added only once
 * across calls. stop releases the query and forgets the cache. Errors are printed and come back as
 * null instead of exceptions.
 */
import com.sun.jna.platform.win32.Pdh;
import com.sun.jna.platform.win32.PdhUtil;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinPerf;
import com.sun.jna.platform.win32.WinNT.HANDLEByReference;

import java.util.Hashtable;
import java.util.List;

/**
 * Reads Windows performance counters through the performance data helper (pdh.dll).
 */
public class EgPerfInstrumentation {

	/**
	 * Opened by the first getCounterValue call; null before that and after stop.
	 */
	private HANDLEByReference query = null;
	/**
	 * Maps a counter path to its handle in the current query.
	 */
	private Hashtable counterHandles = new Hashtable();

	/** @return the object's current instances, null when the object cannot be read */
	public static String[] discoverInstances(String object) {
		try {
			List instances = PdhUtil.PdhEnumObjectItems(null, null, object, WinPerf.PERF_DETAIL_WIZARD).getInstances();
			return (String[]) instances.toArray(new String[0]);
		} catch (Throwable t) {
			System.out.println("[EgPerfInstrumentation] cannot read the instances of " + object + ": " + t);
			return null;
		}
	}

	/** @return a row for each instance, a column for each counter; null when the counters cannot be read */
	public double[][] getCounterValue(String object, String[] instances, String[] counters) {
		try {
			if (query == null) {
				query = new HANDLEByReference();
				// If opening fails the field is reset to null, so the next call tries again.
				if (Pdh.INSTANCE.PdhOpenQuery(null, null, query) != WinError.ERROR_SUCCESS) {
					query = null;
					return null;
				}
			}
			HANDLEByReference[][] handles = new HANDLEByReference[instances.length][counters.length];
			for (int i = 0; i < instances.length; i++) {
				for (int j = 0; j < counters.length; j++) {
					// For object Processor, instance _Total and counter "% Processor Time" the
					// path is \Processor(_Total)\% Processor Time; PdhAddEnglishCounter takes
					// English names whatever the system's language.
					String path = "\\" + object + "(" + instances[i] + ")\\" + counters[j];
					handles[i][j] = (HANDLEByReference) counterHandles.get(path);
					if (handles[i][j] == null) {
						handles[i][j] = new HANDLEByReference();
						if (Pdh.INSTANCE.PdhAddEnglishCounter(query.getValue(), path, null, handles[i][j]) != WinError.ERROR_SUCCESS) {
							// One counter that cannot be added fails the whole call, while the
							// counters added before it stay cached.
							return null;
						}
						counterHandles.put(path, handles[i][j]);
					}
				}
			}
			// A single collection samples every counter in the query, including those cached by
			// earlier calls.
			if (Pdh.INSTANCE.PdhCollectQueryData(query.getValue()) != WinError.ERROR_SUCCESS) {
				return null;
			}
			double[][] values = new double[instances.length][counters.length];
			for (int i = 0; i < instances.length; i++) {
				for (int j = 0; j < counters.length; j++) {
					Pdh.PDH_RAW_COUNTER raw = new Pdh.PDH_RAW_COUNTER();
					if (Pdh.INSTANCE.PdhGetRawCounterValue(handles[i][j].getValue(), null, raw) == WinError.ERROR_SUCCESS) {
						// FirstValue is the uncooked raw value; a counter that cannot be read
						// leaves 0 in its cell.
						values[i][j] = raw.FirstValue;
					}
				}
			}
			return values;
		} catch (Throwable t) {
			System.out.println("[EgPerfInstrumentation] cannot read " + object + ": " + t);
			return null;
		}
	}

	/** Releases the query and its counters. */
	public void stop() {
		try {
			if (query != null) {
				Pdh.INSTANCE.PdhCloseQuery(query.getValue());
			}
		} catch (Throwable t) {
		}
		// The old handles belong to the closed query, so both are cleared and the next call opens
		// a new query and adds its counters again.
		query = null;
		counterHandles = new Hashtable();
	}
}
