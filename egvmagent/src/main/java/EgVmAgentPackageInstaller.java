/*
 * Installs a downloaded upgrade zip into the install folder and runs the upgrade helper class that
 * the zip carries. A first pass writes every top-level class entry to disk and takes the last one
 * as the helper. The helper is then loaded from the install folder and built with the folder's
 * path. It is called once before the files, around each remaining file as it is written, and once
 * after them. Only when all of this succeeds is LastUpgradedID written to the manager ini found by
 * EgCheckUpgradeThread. Any exception is logged, the zip is closed and the result is false.
 */
import com.eg.EgManagerObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Installs an upgrade package downloaded from the eG manager. The package is a zip of files under the
 * install folder, with the class file of its UpgradeHelper at its top level.
 */
public class EgVmAgentPackageInstaller {

	private String filePath = "";
	private String installDir = "";
	private String packageID = "";
	// the upgrade check of this install folder: its manager ini, its upgrade log and its error log
	private EgCheckUpgradeThread upgradeCheck = null;

	/**
	 * EgCheckUpgradeThread is built from the same install folder, so the ini and log locations
	 * used below follow that folder.
	 */
	public EgVmAgentPackageInstaller(String filePath, String installDir, String packageID) {
		this.filePath = filePath;
		this.installDir = installDir;
		this.packageID = packageID;
		upgradeCheck = new EgCheckUpgradeThread(installDir);
	}

	/**
	 * Returns true only after the manager ini holds this packageID, and false when there is no
	 * helper or any step throws.
	 */
	public boolean installThePackage() {
		ZipFile zip = null;
		try {
			zip = new ZipFile(filePath);
			String helperName = null;
			for (Enumeration e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				// A name without '/' lies at the zip's top level, because zip entry names always
				// use '/' as the separator.
				if (entry.getName().indexOf("/") < 0 && entry.getName().endsWith(".class")) {
					helperName = entry.getName();
					// The helper's class file has to be on disk before the URLClassLoader, which
					// reads the install folder, can find it.
					writeEntry(zip, entry);
				}
			}
			if (helperName == null) {
				writeToVmAgentAutoUpgradeLog("ERROR", "EgVmAgentPackageInstaller : ", "no upgrade helper in " + filePath);
				return false;
			}
			// For example, "Helper.class" gives "Helper", a class in the default package.
			String className = helperName.substring(0, helperName.length() - ".class".length());
			writeToVmAgentAutoUpgradeLog("INFO", "EgVmAgentPackageInstaller : ", "installing " + filePath + " with " + className);
			// With this class's loader as the parent, UpgradeHelper resolves to the same
			// interface, so the cast below succeeds.
			URLClassLoader loader = new URLClassLoader(new URL[] { new File(installDir).toURI().toURL() }, getClass().getClassLoader());
			UpgradeHelper helper = (UpgradeHelper) loader.loadClass(className).getConstructor(String.class)
					.newInstance(new File(installDir).getAbsolutePath() + File.separator);
			helper.preInstallProcessing();
			for (Enumeration e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				// Directories need no write because writeEntry creates parent folders. The helper
				// is skipped because the first pass already wrote it. Any other top-level class
				// files are written a second time here.
				if (entry.isDirectory() || entry.getName().equals(helperName)) {
					continue;
				}
				helper.filePreProcessing(entry.getName());
				writeEntry(zip, entry);
				helper.filePostProcessing(entry.getName());
			}
			helper.postInstallProcessing();
			loader.close();
			zip.close();

			// If the ini is absent, the load gives empty properties, so the stored file then holds
			// only LastUpgradedID.
			Properties props = EgManagerObject.loadEgManagerIniFile(upgradeCheck.strManagerIniLoc);
			props.setProperty("LastUpgradedID", packageID);
			EgManagerObject.storeEgManagerIniFile(props, upgradeCheck.strManagerIniLoc);
			writeToVmAgentAutoUpgradeLog("INFO", "EgVmAgentPackageInstaller : ", "package " + packageID + " has been installed");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			writeToVmAgentAutoUpgradeLog("ERROR", "EgVmAgentPackageInstaller : ", e.toString());
			try {
				if (zip != null) {
					zip.close();
				}
			} catch (Exception e1) {
			}
			return false;
		}
	}

	/**
	 * Resolves the entry's name under installDir, creates any missing parent folders and replaces
	 * an existing file of that name.
	 */
	private void writeEntry(ZipFile zip, ZipEntry entry) throws Exception {
		File target = new File(installDir, entry.getName());
		if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		try (InputStream in = zip.getInputStream(entry); FileOutputStream out = new FileOutputStream(target)) {
			in.transferTo(out);
		}
	}

	public void writeToVmAgentAutoUpgradeLog(String level, String caption, String message) {
		// For example, "INFO", "X : " and "done" give the line "INFO X : done".
		upgradeCheck.writeToVmAgentAutoUpgradeLog(level + " " + caption + message);
	}

	/**
	 * Appends one dated line to the error log. If the log cannot be opened, only a short message
	 * goes to stderr.
	 */
	public void logToErrorFile(String status, String clientName, String msg) {
		try {
			PrintWriter fw = new PrintWriter(new FileWriter(upgradeCheck.errorLogLoc, true));
			fw.println(new Date() + " " + status + " " + clientName + ": " + msg);
			fw.close();
		} catch (Exception e) {
			System.err.println("Cannot open log file ");
		}
	}
}
