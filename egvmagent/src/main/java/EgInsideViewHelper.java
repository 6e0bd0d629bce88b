import java.util.Hashtable;

/**
 * Server mode: collects the outputs of the agent's commands exactly as the push helper does, and keeps
 * the latest for the EgInsideViewWorkers instead of pushing them.
 */
public class EgInsideViewHelper extends EgInsideViewPushHelper {

	public static Hashtable latestOutputs = new Hashtable();

	public EgInsideViewHelper(String installDir) {
		super(installDir);
	}

	/**
	 * Results are merged rather than pushed. A key keeps its last output until a later round
	 * overwrites it, and a null table is ignored.
	 */
	public void pushDataToRemoteAgent(Hashtable collectorOutputList) {
		if (collectorOutputList != null) {
			latestOutputs.putAll(collectorOutputList);
		}
	}
}
