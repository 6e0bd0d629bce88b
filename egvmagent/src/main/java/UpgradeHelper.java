/**
 * The helper class that an upgrade package carries: EgVmAgentPackageInstaller calls it around the files that it installs.
 */
public interface UpgradeHelper {

	/**
	 * Call order: this once, then the file pair per entry, then postInstallProcessing once.
	 */
	public void preInstallProcessing();

	public void filePreProcessing(String fileName);

	public void filePostProcessing(String fileName);

	public void postInstallProcessing();
}
