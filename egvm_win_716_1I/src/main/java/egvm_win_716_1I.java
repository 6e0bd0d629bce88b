/*
 * Upgrades an installed VM agent on Windows in three stages: a pre-install step that kills
 * AppLaunch.exe, per-file hooks around the replacement of egvmagent.jar, and a post-install step
 * that rewrites scripts and registers services. For egvmagent.jar, filePreProcessing must run
 * before filePostProcessing, because the pre step writes egvmagent_old.jar and the post step
 * merges that copy into the new jar. The post-install step reads the bundled JRE's bitness, then
 * copies the matching lib and bin files into place and deletes every 32bit and 64bit staging
 * folder. It then generates or patches batch and config files and runs commands that install the
 * agent and monitor services. Every method shares egInstallDir and writes progress to one
 * size-rotated log file.
 */
import com.eg.EgInstallInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

public class egvm_win_716_1I implements UpgradeHelper {        
	
	private String egInstallDir = null;
	private String egAgentAutoUpgradeOut = null;	
	/**
	 * Chooses the merge rule in updateEgAgentJar: true keeps only old entries ending in _ex.class,
	 * false keeps old entries the new jar lacks; it starts as false and no shown code sets it.
	 */
	private boolean isItAFullPackage = false;
	
	/**
	 * The platform path separator, a backslash on Windows, used when building paths.
	 */
	public final static String fileSeparator = System.getProperty("file.separator");
	
	/**
	 * egInstallDir must end with a separator, because "logs" and "lib" are appended to it
	 * directly; for example "C:\agent\" gives the log path "C:\agent\logs\VmAutoUpgradelog.log".
	 */
	public egvm_win_716_1I(String egInstallDir) {
		this.egInstallDir = egInstallDir;	
		this.egAgentAutoUpgradeOut =  egInstallDir+"logs" + fileSeparator + "VmAutoUpgradelog.log";
	}
	
	/**
	 * /F forces termination and /T also ends child processes; the call returns without waiting for
	 * the kill to finish.
	 */
	public void preInstallProcessing() {
        executeCommandWithoutWait("TASKKILL.EXE /F /T /IM AppLaunch.exe");
   }
	
	/**
	 * Only the base name is compared, so any folder part in fileName is ignored. The old-jar copy
	 * is made first because updateEgAgentJar later requires egvmagent_old.jar.
	 */
	public void filePreProcessing(String fileName) {
		   File file = new File(egInstallDir+fileName);
		   if (file.getName().equals("egvmagent.jar")) {
			   saveExistingAgentJar();
			   saveExistingAgentJarVersion();
		   }
	   }

  /**
   * Runs after the new egvmagent.jar is in place, so that classes present only in the saved old
   * jar can be carried into it.
   */
  public void filePostProcessing(String fileName) {
	  File file = new File(egInstallDir+fileName);
	  if (file.getName().equals("egvmagent.jar")) {
		    updateEgAgentJar();
		}
  }
  
  /**
   * Makes a second copy of the current jar under a fixed backup name, removing any earlier backup
   * first; it returns false after printing the stack trace and writes nothing to the upgrade log.
   */
  private boolean saveExistingAgentJarVersion() {
		String egAgentJarFile = egInstallDir+"lib" + fileSeparator + "egvmagent.jar";
		String egAgentJarBackupFile = egInstallDir+"lib" + fileSeparator + "egvmagent_jar_eGVmAgent_backup";

		FileInputStream in = null;
		FileOutputStream out = null;
		int i = 0;
		
		try {
			in = new FileInputStream(egAgentJarFile);
			
			File f1 = new File(egAgentJarBackupFile);
			try {
				if(f1.exists()) {
					f1.delete();
				}
			} catch (Exception e) {
				System.out.println(e.toString());
			}
			
			out = new FileOutputStream(egAgentJarBackupFile);
			
			// Reads one byte per call until read returns -1 at end of file.
			while((i=in.read()) != -1){
				out.write(i);
			}
			
			out.close();
			in.close();			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if(out != null)
					out.close();
				if(in != null)
					in.close();
			} catch (Exception ignoreE){ }
			
			return false;
		}	
	}
  
  /**
   * Its output, egvmagent_old.jar, is the input that updateEgAgentJar merges from, so a failure
   * here means that merge step cannot run.
   */
  private boolean saveExistingAgentJar() {
		// Copy the egvmagent.jar to egvmagent_old.jar
		String egAgentJarFile = egInstallDir+"lib" + fileSeparator + "egvmagent.jar";
		String egAgentJarOldFile = egInstallDir+"lib" + fileSeparator + "egvmagent_old.jar";

		FileInputStream in = null;
		FileOutputStream out = null;
		int i = 0;
		
		try {
			 in = new FileInputStream(egAgentJarFile);
			 
			 File f1 = new File(egAgentJarOldFile);
				try {
					if(f1.exists()) {
						f1.delete();
					}
				} catch (Exception e) {
					System.out.println(e.toString());
				}
				
		     out = new FileOutputStream(egAgentJarOldFile);
		     
		     while((i=in.read()) != -1){
			     out.write(i);
		     }
		 
		 	out.close();
		 	in.close();			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if(out != null)
					out.close();
				if(in != null)
					in.close();
			} catch (Exception ignoreE){ }
			
			writeToAgentAutoUpgradeLog("ERROR", "egvm_win_716_1I:saveExistingAgentJar()", "      Could not rename the existing egvmagent.jar");
			writeToAgentAutoUpgradeLog("ERROR", "egvm_win_716_1I:saveExistingAgentJar()", "All IC tests will be lost ");
			return false;
		}	
	}
	
	/**
	 * Builds egvmagent_tmp.jar from selected old entries followed by every entry of the new jar,
	 * deletes egvmagent_old.jar, copies the temp jar over egvmagent.jar, then deletes the temp
	 * jar. Example with isItAFullPackage false: if the old jar holds a.class and b.class and the
	 * new jar holds b.class and c.class, the result holds a.class from the old jar and b.class and
	 * c.class from the new one. Skipping old names that the new jar has avoids the ZipException
	 * JarOutputStream throws on duplicate entry names.
	 */
	private boolean updateEgAgentJar() {
		File egAgentJarTmp = null;
		try {
			egAgentJarTmp = new File(egInstallDir+"lib" + fileSeparator + "egvmagent_tmp.jar");
	
			if (!egAgentJarTmp.exists()) {
				egAgentJarTmp.createNewFile();
			}

			File egAgentOldJar = new File(egInstallDir+"lib" + fileSeparator + "egvmagent_old.jar");
	
			// With no saved old jar, the method returns false and leaves egvmagent.jar as
			// installed.
			if (!egAgentOldJar.exists()) {
				writeToAgentAutoUpgradeLog("ERROR",
						"egvm_win_716_1I:updateEgAgentJar()",
						"  egvmagent_old.jar does not exist");
				return false;
			}

			/*
			 * Check if any classes has been removed in the changes
			 */
			JarInputStream curJarInputStream = new JarInputStream(
					new FileInputStream(egInstallDir+"lib" + fileSeparator
							+ "egvmagent.jar"));
			JarEntry entry;

			// Used as a set of entry names, with each name stored as both key and value.
			Hashtable newJarEntries = new Hashtable();
			while ((entry = curJarInputStream.getNextJarEntry()) != null) {
				String name = entry.getName();
				newJarEntries.put(name, name);
				curJarInputStream.closeEntry();
			}

			curJarInputStream.close();

			JarInputStream oldJarInputStream = new JarInputStream(
					new FileInputStream(egInstallDir+"lib" + fileSeparator
							+ "egvmagent_old.jar"));

			JarOutputStream newJarOutputStream = new JarOutputStream(
					new FileOutputStream(egInstallDir+"lib" + fileSeparator
							+ "egvmagent_tmp.jar"));

			// carry over entries of the old jar that the new jar does not replace
			while ((entry = oldJarInputStream.getNextJarEntry()) != null) {
				String name = entry.getName();
				// In full-package mode, old entries ending in _ex.class are kept. Otherwise an old
				// entry is kept only when no entry of that name exists in the new jar.
				if ((isItAFullPackage && name.endsWith("_ex.class"))
						|| (!isItAFullPackage && (newJarEntries.get(name) == null))) {
					// A JarEntry built from the name alone carries none of the source entry's time
					// or other attributes; those come from JarOutputStream defaults.
					newJarOutputStream.putNextEntry(new JarEntry(name));
					// write the bytes to newJarOutputStream
					byte buffer[] = new byte[1024];
					int read;
					// read returns -1 at the end of the current entry, not at the end of the jar.
					while ((read = oldJarInputStream.read(buffer, 0,
							buffer.length)) != -1) {
						newJarOutputStream.write(buffer, 0, read);
					}
					oldJarInputStream.closeEntry();
					newJarOutputStream.closeEntry();
				}
			}

			oldJarInputStream.close();

			// then add all entries of the new jar
			File oldFile = new File(egInstallDir+"lib" + fileSeparator
					+ "egvmagent.jar");
			// Reopened because the first pass over the new jar consumed the earlier stream.
			curJarInputStream = new JarInputStream(
					new FileInputStream(egInstallDir+"lib" + fileSeparator
							+ "egvmagent.jar"));
			while ((entry = curJarInputStream.getNextJarEntry()) != null) {
				String name = entry.getName();

				newJarOutputStream.putNextEntry(new JarEntry(name));
				// write the bytes to newJarOutputStream
				byte buffer[] = new byte[1024];
				int read;
				while ((read = curJarInputStream.read(buffer, 0, buffer
						.length)) != -1) {
					newJarOutputStream.write(buffer, 0, read);
				}
				curJarInputStream.closeEntry();
				newJarOutputStream.closeEntry();
			}

			curJarInputStream.close();
			// The temp jar is complete only after close, which writes the zip's central directory.
			newJarOutputStream.close();

			// The boolean result of the delete is appended to the log text.
			writeToAgentAutoUpgradeLog("", "", "deleting egvmagent_old.jar file....."+egAgentOldJar.delete());
			
			FileInputStream in = null;
			FileOutputStream out = null;
			int i = 0;
			
			try {
				in = new FileInputStream(egAgentJarTmp.toString());

				File f1 = new File(oldFile.toString());
				
				try {
					if(f1.exists()) {
						f1.delete();
					}
				} catch (Exception e) {
					System.out.println(e.toString());
				}
				
				// Overwrites egvmagent.jar in place by copying bytes from the temp jar rather than
				// renaming it.
				out = new FileOutputStream(oldFile);
				
				while((i=in.read()) != -1){
					out.write(i);
				}
			
				out.close();
				in.close();	
				
				// The temp jar is removed only after a full copy; on failure it stays, and the log
				// asks for a manual update.
				if(egAgentJarTmp.exists()) {
					egAgentJarTmp.delete();
				}
				return true;
				} catch (Exception e) {
					e.printStackTrace();
					try {
						if(out != null)
							out.close();
						if(in != null)
							in.close();
					} catch (Exception ignoreE){ }
				writeToAgentAutoUpgradeLog("ERROR",
						"egvm_win_716_1I:updateEgAgentJar()",
						"Could not rename existing " + egAgentJarTmp);
				writeToAgentAutoUpgradeLog("ERROR",
						"egvm_win_716_1I:updateEgAgentJar()",
						"Please manually update the file " + egAgentJarTmp);
				
				return false;
			}

		} catch (InterruptedIOException e) {
			writeToAgentAutoUpgradeLog("ERROR",
					"egvm_win_716_1I:updateEgAgentJar()", e.toString());
			return false;
		} catch (FileNotFoundException e) {
			writeToAgentAutoUpgradeLog("ERROR",
					"egvm_win_716_1I:updateEgAgentJar()", e.toString());
			return false;
		} catch (IOException e) {
			writeToAgentAutoUpgradeLog("ERROR",
					"egvm_win_716_1I:updateEgAgentJar()", e.toString());
			return false;
		} catch (Exception e) {
			writeToAgentAutoUpgradeLog("ERROR",
					"egvm_win_716_1I:updateEgAgentJar()", e.toString());
			return false;
		}
	}
	
	/**
	 * synchronized so that lines from concurrent callers do not interleave. A file of 1,000,000
	 * bytes or more is passed to EgInstallInfo.fileRename with a ".1" name before the write. Lines
	 * are appended as header, a space, then caption and message with no gap: ("ERROR", "X:y()",
	 * "msg") gives "ERROR X:y()msg".
	 */
	private synchronized void writeToAgentAutoUpgradeLog(String header, String caption, String message) 
	{	      
		  File errorOutFile = new File(egAgentAutoUpgradeOut);
		
		  if(errorOutFile.exists() && (errorOutFile.length() >= 1000000L)) {
			  EgInstallInfo.fileRename(egAgentAutoUpgradeOut, egAgentAutoUpgradeOut + ".1");
		  }
		
		  PrintWriter errOut;
		  try {
		    errOut = new PrintWriter(new FileWriter(egAgentAutoUpgradeOut, true));
		  }
		  catch(Exception e) {
		    System.err.println("writeToAgentAutoUpgradeLog: Cannot open log file ");                     
		    return;
		  }
		
		  errOut.println(header + " " + caption + message);
		  errOut.close();
	}
	
	
	/**
	 * The single command string is split on whitespace by Runtime.exec. The method waits for the
	 * process and logs any non-zero exit code.
	 */
	private void executeCommand(String command) {
        Process process = null;

        try {
            process = Runtime.getRuntime().exec(command);
            process.waitFor();    
            if (process.exitValue() != 0) {
		    	writeToAgentAutoUpgradeLog("", "", "Unable to execute the command " + command);
			    return;		        	
		    }
        }  catch (IOException e) {
        	writeToAgentAutoUpgradeLog("ERROR","egvm_win_716_1I:executeCommand()", e.toString());
        	return;
        } catch (InterruptedException e) {                	
        	writeToAgentAutoUpgradeLog("ERROR","egvm_win_716_1I:executeCommand()", e.toString());
        	return;
        } catch(Exception e) {
        	writeToAgentAutoUpgradeLog("ERROR","egvm_win_716_1I:executeCommand()", e.toString());
        	return;
        }
	}
	
	/**
	 * Starts the command and returns at once; only a failure to start it is logged.
	 */
	private void executeCommandWithoutWait(String command) {
        try {
             Runtime.getRuntime().exec(command);             
        }  catch (Exception e) {
        	writeToAgentAutoUpgradeLog("ERROR","egvm_win_716_1I:executeCommand()", e.toString());
        }
	}
	  
  /**
   * The order matters: native files are placed first, and the monitor files are written before
   * changeNewNJSAgentService runs the script that installs the monitor service from
   * eGVmAgentMon.cfg. RunVmAgent.bat may be created there before updateClassPathRunAgent patches
   * it.
   */
  public void postInstallProcessing(){
	  
	  
	  String osInfo=getOSInfo();
	  writeToAgentAutoUpgradeLog("INFO","OS is ", osInfo);
	  
	  // The bitness tested here is that of the bundled JRE, not of the operating system itself.
	  if(osInfo!=null && osInfo.equalsIgnoreCase("64bit")) {
		  	// Copies the contents of lib\64bit into lib, overwriting files of the same name; bin
		  	// is handled the same way.
		  	copyFiles(egInstallDir + fileSeparator + "lib" + fileSeparator +"64bit",egInstallDir + fileSeparator + "lib");
		  	copyFiles(egInstallDir + fileSeparator + "bin" + fileSeparator +"64bit",egInstallDir + fileSeparator + "bin");
		} else {
			copyFiles(egInstallDir + fileSeparator + "lib" + fileSeparator +"32bit",egInstallDir + fileSeparator + "lib");
		  	copyFiles(egInstallDir + fileSeparator + "bin" + fileSeparator +"32bit",egInstallDir + fileSeparator + "bin");
		}
	  
	// All four staging folders are removed whichever set was copied, so none remain after the
	// upgrade.
	String str64Dir = egInstallDir + fileSeparator + "lib" + fileSeparator + "64bit";	
	File file64Dir = new File(str64Dir);
	if (file64Dir.exists()) {
		deleteDir(file64Dir);
	}
	
	String strBin64Dir = egInstallDir + fileSeparator + "bin" + fileSeparator + "64bit";	
	File fileBin64Dir = new File(strBin64Dir);
	if (fileBin64Dir.exists()) {
		deleteDir(fileBin64Dir);
	}
	
	String str32Dir = egInstallDir + fileSeparator + "lib" + fileSeparator + "32bit";	
	File file32Dir = new File(str32Dir);
	if (file32Dir.exists()) {
		deleteDir(file32Dir);
	}
	
	String strBin32Dir = egInstallDir + fileSeparator + "bin" + fileSeparator + "32bit";	
	File fileBin32Dir = new File(strBin32Dir);
	if (fileBin32Dir.exists()) {
		deleteDir(fileBin32Dir);
	}
	
	//vmagent pkg
	createVmAgentMon();

	changeNewNJSAgentService();
	updatefirewallconf();
	updateStartAndStopFile();
	updateClassPathRunAgent();
	
	// The monitor batch file runs from egvmagentmon.jar, so that copy is refreshed from the
	// upgraded jar.
	executeCommand("cmd.exe /c copy /y " + egInstallDir + "lib" + fileSeparator + "egvmagent.jar " +egInstallDir + "lib" + fileSeparator + "egvmagentmon.jar");
	// The script's standard output is logged as the list's toString form, for example "[line1,
	// line2]".
	writeToAgentAutoUpgradeLog("Upgrade", "===> UpdateVersion.vbs===>" , getCommandOutputLines("cscript " +egInstallDir+"/lib/UpdateVersion.vbs").toString());
	
	// Removes this helper's own class file from the install root once its work is done.
	File newFile = new File(egInstallDir+"egvm_win_716_1I.class");
	if(newFile.exists()) {
		newFile.delete();		
	}
	writeToAgentAutoUpgradeLog("", "","Deleted helper class egvm_win_716_1I.class");
  }
  
  
  /**
   * Runs only when firewallconf.bat exists and firewallconfDelete.bat does not, so the delete
   * script is generated once. The port is the first word after "TCP " on the last line that
   * contains it: "netsh firewall add portopening TCP 7077 agent" yields 7077. If no line gives a
   * port, 60001 is used. Any exception is swallowed.
   */
  public void updatefirewallconf() {
		
		try {
			File firewallconf = new File(egInstallDir+"\\lib\\firewallconf.bat");
			
			File firewallconfDelete = new File(egInstallDir+"\\lib\\firewallconfDelete.bat");
			
			if(firewallconf.exists() && !firewallconfDelete.exists()) {
				ArrayList lines = readFile(egInstallDir+"\\lib\\firewallconf.bat");
				String str ="";
				ArrayList newLines = new ArrayList();
				String portPart="";
				String port="60001";
				if(lines!= null && lines.size()>0){
					for(int i = 0 ; i < lines.size() ;i++) {
						str = (String)lines.get(i);
						if(str !=null  && str.indexOf("TCP ")>-1){
							// the port follows the "TCP " keyword
							portPart= str.substring(str.indexOf("TCP ")+"TCP ".length()).trim();
							if(portPart.indexOf(" ")>-1){
								portPart=portPart.substring(0,portPart.indexOf(" "));
							}
							if(portPart.length()>0){
								port=portPart;
							}
						}
					}					
				}
				newLines.add("netsh firewall delete portopening TCP " +port);
				store(egInstallDir+"\\lib\\firewallconfDelete.bat",newLines);
			}
		} catch(Exception e) {
			
		}

	}
  
  /**
   * Returns null when the file is missing, an empty list after a read error, and otherwise the
   * lines in order. Only empty lines are dropped; lines holding just whitespace are kept. The
   * platform default charset is used.
   */
  public ArrayList readFile(String fileLoc) {
		  
		  ArrayList lineList = new ArrayList();
		  try {
			  File f = new File(fileLoc);		  
			  if(!f.exists())
				  return null;
			  InputStreamReader in1 = new InputStreamReader(new FileInputStream(fileLoc));
			  BufferedReader reader = new BufferedReader(in1);
		  
			  String line;
			  while ((line = reader.readLine()) != null) {
				  if(line.equals("") || line.length()<=0)
					  continue;

				  lineList.add(line);
			  }
		  
			  if(reader != null) reader.close();
			  if (in1 != null) {
				  in1.close();
			  }
		  
			  return lineList;
		  } catch(Exception e) {
			  e.printStackTrace();
			  return new ArrayList();
		  }		  
	  }
  
  /**
   * A null or empty list returns false and leaves the file untouched. Otherwise the file is
   * overwritten as UTF-8, and newLine uses the platform separator, CRLF on Windows.
   */
  public boolean store(String fileName,ArrayList list) {
	  try {		  
		  if(list==null || list.size()==0)
			  return false;
		  
		  OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(fileName),"UTF-8");
		  BufferedWriter bufWriter = new BufferedWriter(writer);		  
		  String str="";
		  for(int i=0;i<list.size();i++) {
			  str = (String)list.get(i);
			  bufWriter.write(str, 0, str.length());
			  bufWriter.newLine();
		  }
		  
		  if(bufWriter!=null){
			  bufWriter.close();
		  }
		  
		  return true;
	  } catch(Exception e) {
		  e.printStackTrace();
		  return false;
	  }
	 }
  
   /**
    * Copies recursively and overwrites existing files. A missing or empty source yields true,
    * because listFiles returns null for a non-directory. A failure on one file is logged and the
    * loop continues; the method returns false only when an error escapes that inner handler.
    */
   public boolean copyFiles(String srcDir,String destDir) {
	
		try 
		{
			File srcData = new File(srcDir);
			File list[] = srcData.listFiles();
			if (list == null || list.length <= 0)
				return true;

			for (int i = 0; i < list.length; i++) 
			{
				writeToAgentAutoUpgradeLog("", "","--------------------");	
				if (list[i].isDirectory()) 
				{
					createDirIfNeeded(destDir + fileSeparator
							+ list[i].getName());
					copyFiles(srcDir + fileSeparator + list[i].getName(),
							destDir + fileSeparator + list[i].getName());
				} 
				else 
				{
					try
					{
						File destFile = new File(destDir + fileSeparator+ list[i].getName());
						writeToAgentAutoUpgradeLog("", "",destDir + fileSeparator+ list[i].getName());
						
						if (!destFile.exists()) 
							destFile.createNewFile();
					
						BufferedOutputStream destBuff = new BufferedOutputStream(new FileOutputStream(destFile));
						
						BufferedInputStream srcBuff = new BufferedInputStream(new FileInputStream(srcDir + fileSeparator+ list[i].getName()));
						
						byte[] buffer = new byte[1024];
						int index = 0;
						
						while ((index = srcBuff.read(buffer, 0, buffer.length)) != -1) 
							destBuff.write(buffer, 0, index);
						
						destBuff.flush();
						destBuff.close();
						srcBuff.close();	
					
						writeToAgentAutoUpgradeLog("", "",destDir + fileSeparator+ list[i].getName()+" has been copied");
					}
					catch(Exception e)
					{
						writeToAgentAutoUpgradeLog("Error", "",  e.getMessage());
					}
				}
			}
			return true;
		} 
		catch (Exception e) 
		{
			writeToAgentAutoUpgradeLog("Error", "",  e.getMessage());
			return false;
		}
	}
   
  /**
   * The java launcher prints its version banner to standard error, which is scanned for a HotSpot
   * or OpenJDK line containing "64-Bit". Any error, or no match, leaves the "32bit" default, so
   * the result is never null.
   */
  public String getOSInfo(){
		
		Runtime r = null;
		Process p = null;
		BufferedReader in = null;
		String str="";
		String osBits="32bit"; 
		
		try {
			// the bundled JRE reports its bitness on stderr
			r = Runtime.getRuntime();			
			p = r.exec(new String[] {"cmd.exe", "/c", egInstallDir+"/jre/bin/java", "-version"});
			in = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		
			while ((str = in.readLine()) != null)  {				
				if ((str.startsWith("Java HotSpot") && str.indexOf("64-Bit") > -1) || (str.startsWith("OpenJDK") && str.indexOf("64-Bit") > -1)){
					osBits="64bit";
					break;
				}
			}
		} catch (Exception e ) {
			osBits="32bit";
		} finally {
			try {
				if ( in != null )
					in.close();
				if(p != null){
					p=null;
				}
				if (r != null) {
					r = null;
				}
			}catch(Exception e){}
		}
		return osBits;		
	}
  
  /**
   * mkdirs also creates missing parent folders; an existing path returns true without checking
   * that it is a directory.
   */
  public boolean createDirIfNeeded(String dirName)
	{
		File destDir = new File(dirName);
		
		if (!destDir.exists()) 
			return destDir.mkdirs();
		
		return true;
	}
  
  /**
   * Deletes depth-first, so each folder is empty before its own delete. The first child that
   * cannot be deleted stops the walk and returns false; a plain file is just deleted.
   */
  public static boolean deleteDir(File dir) {
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    return dir.delete();
	}

  
  /**
   * If RunVmAgent.bat is missing, it is derived from debugoff.bat. Then the Create, debugoff,
   * debugon and Remove scripts are written, the old service is uninstalled and CreateVmAgent.bat
   * is run. If RunVmAgent.bat exists, CreateVmAgent.bat and RemoveVmAgent.bat are rewritten,
   * RunVmAgent.bat is patched, and only the monitor service is installed.
   */
  private void changeNewNJSAgentService() {		
		try {			
				File vmAgentBat = new File(egInstallDir+"\\lib\\RunVmAgent.bat");					
				if(!vmAgentBat.exists()) {	
					// debugoff.bat must be read here, before the same file is overwritten further
					// down with new content.
					ArrayList lines = readFile(egInstallDir+"\\lib\\debugoff.bat");
					
					ArrayList newLines = new ArrayList();
					String str ="";
					
					String classpath ="";
					
					if(lines!= null && lines.size()>0){
						for(int i = 0 ; i < lines.size() ;i++) {
							str = (String)lines.get(i);
							if(str !=null  && str.indexOf("egacp.exe /add-cp")>-1){								
								// Keeps the text after "egacp.exe /add-cp ", so "egacp.exe /add-cp
								// C:\a.jar;C:\b.jar" gives "C:\a.jar;C:\b.jar"; if several lines
								// match, the last one wins.
								classpath= str.substring(str.indexOf("egacp.exe /add-cp ")+"egacp.exe /add-cp ".length()).trim();																	
							}
						}
						
						for(int i = 0 ; i < lines.size() ;i++) {
							str = (String)lines.get(i);
							// Drops the stop, uninstall, exit and classpath-setup lines, since the
							// new script only launches the agent.
							if(str !=null  && (str.equalsIgnoreCase("net stop eGVmAgent") || str.equalsIgnoreCase(egInstallDir+"\\lib\\vm-js.exe -uninstall eGVmAgent")   || str.equalsIgnoreCase("exit") || str.indexOf("egacp.exe /add-cp")>-1 || str.equalsIgnoreCase("vm-js -uninstall eGVmAgent"))){	   
								continue;
							}		

							if(str !=null  && (str.startsWith(egInstallDir+"\\lib\\vm-js") || str.startsWith("vm-js -install eGVmAgent"))){
								// Turns the service install line into a direct java command.
								// Everything after "jvm.dll" is kept and prefixed with the bundled
								// JRE path. Every "-start" and "-params " is then removed from the
								// line.
								String temp = str.substring(str.indexOf("jvm.dll")+"jvm.dll".length());	
								str= egInstallDir+"JRE\\bin\\java "+temp;
								str=str.replace("-start", "");
								str=str.replace("-params ", "");
								
								// Appends the extracted classpath after the placeholder:
								// "-Djava.class.path=%classpath% X" with "a.jar" becomes
								// "-Djava.class.path=%classpath%;a.jar X".
								if(str!=null && str.indexOf("-Djava.class.path=%classpath%")>-1){									
									String temp1 = str.substring(0,str.indexOf("-Djava.class.path=%classpath%")+"-Djava.class.path=%classpath%".length());
									String temp2 = str.substring(str.indexOf("-Djava.class.path=%classpath%")+"-Djava.class.path=%classpath%".length());
									str=temp1+";"+classpath+temp2;
								}
								
								if(str!=null && str.indexOf("-Dsun.net.inetaddr.ttl=")>-1){									
									String temp1 = str.substring(0,str.indexOf("-Dsun.net.inetaddr.ttl="));
									String temp2 = str.substring(str.indexOf("-Dsun.net.inetaddr.ttl="));									
									str=temp1+temp2;
								}
							}
							newLines.add(str);
						}												
						store(egInstallDir+"\\lib\\RunVmAgent.bat",newLines);
					}
					
					ArrayList batchLines = new ArrayList();
					// Registers eGVmAgent to run RunVmAgent.bat with delayed auto start, and
					// registers eGVmAgentMon through srvstart using eGVmAgentMon.cfg.
					batchLines.add(egInstallDir+"lib\\vm-jsn.exe install eGVmAgent "+egInstallDir+"lib\\RunVmAgent.bat");
					batchLines.add(egInstallDir+"lib\\vm-jsn.exe set eGVmAgent AppDirectory "+egInstallDir+"lib");
					batchLines.add(egInstallDir+"lib\\vm-jsn.exe set eGVmAgent Description The eG VM Agent Core Process.");
					batchLines.add(egInstallDir+"lib\\vm-jsn.exe set eGVmAgent start SERVICE_DELAYED_AUTO_START");
					batchLines.add(egInstallDir+"lib\\srvstart install eGVmAgentMon -c "+egInstallDir+"lib\\eGVmAgentMon.cfg");
					batchLines.add("sc config eGVmAgentMon start= auto");					
					store(egInstallDir+"\\lib\\CreateVmAgent.bat",batchLines);
					
					batchLines = new ArrayList();
					batchLines.add("@echo off");
					batchLines.add(egInstallDir+"lib\\vm-jsn.exe reset eGVmAgent AppStdout ");
					batchLines.add(egInstallDir+"lib\\vm-jsn.exe reset eGVmAgent AppStderr ");
					batchLines.add("net stop eGVmAgent");
					batchLines.add("exit");
					store(egInstallDir+"lib\\debugoff.bat",batchLines);
					
					batchLines = new ArrayList();
					batchLines.add("@echo off");
					batchLines.add(egInstallDir+"lib\\vm-jsn.exe set eGVmAgent AppStdout "+egInstallDir+"logs\\EgVmAgent.log");
					batchLines.add(egInstallDir+"lib\\vm-jsn.exe set eGVmAgent AppStderr "+egInstallDir+"logs\\EgVmAgentError.log");
					batchLines.add(egInstallDir+"lib\\vm-jsn.exe set eGVmAgent AppStdoutCreationDisposition 2 ");
					batchLines.add(egInstallDir+"lib\\vm-jsn.exe set eGVmAgent AppStderrCreationDisposition 2 ");
					batchLines.add("net stop eGVmAgent");
					batchLines.add("exit");
					store(egInstallDir+"\\lib\\debugon.bat",batchLines);
					
					batchLines = new ArrayList();
					batchLines.add("@set EGVMAGENT_INSTALL_DIR="+egInstallDir);
					batchLines.add("net stop eGVmAgentMon");
					batchLines.add("net stop eGVmAgent");
					batchLines.add(egInstallDir+"lib\\egwait.exe 60");
					batchLines.add(egInstallDir+"lib\\vm-jsn.exe remove eGVmAgent confirm");
					batchLines.add(egInstallDir+"lib\\srvstart remove eGVmAgentMon");
					batchLines.add("TASKKILL.EXE /F /T /IM AppLaunch.exe");
					store(egInstallDir+"\\lib\\RemoveVmAgent.bat",batchLines);

					// Removes the earlier registration of eGVmAgent before CreateVmAgent.bat
					// installs a service under the same name.
					executeCommand_debugFile("cmd.exe /c "+egInstallDir+"bin"+fileSeparator+"ServiceInstaller.exe uninstall eGVmAgent");	
					
					executeCommand_debugFile("cmd.exe /c "+egInstallDir+"lib"+fileSeparator+"CreateVmAgent.bat");	

				} else {						
					ArrayList batchLines = new ArrayList();
					batchLines.add(egInstallDir+"lib\\vm-jsn.exe install eGVmAgent "+egInstallDir+"lib\\RunVmAgent.bat");
					batchLines.add(egInstallDir+"lib\\vm-jsn.exe set eGVmAgent AppDirectory "+egInstallDir);
					batchLines.add(egInstallDir+"lib\\vm-jsn.exe set eGVmAgent Description The eG VM Agent Core Process.");
					batchLines.add(egInstallDir+"lib\\vm-jsn.exe set eGVmAgent start SERVICE_DELAYED_AUTO_START");
					batchLines.add(egInstallDir+"lib\\srvstart install eGVmAgentMon -c "+egInstallDir+"lib\\eGVmAgentMon.cfg");
					batchLines.add("sc config eGVmAgentMon start= auto");					
					store(egInstallDir+"\\lib\\CreateVmAgent.bat",batchLines);		
					
					ArrayList lines = readFile(egInstallDir+"\\lib\\RunVmAgent.bat");
					ArrayList newLines = new ArrayList();	
					
					String str ="";		
					
					if(lines!= null && lines.size()>0){
						for(int i = 0 ; i < lines.size() ;i++) {
							str = (String)lines.get(i);
							
							// Inserts the SAAJ factory property right after the first "-Xrs" on
							// the -ServerPort line, only if it is not already present; for example
							// "java -Xrs -cp x -ServerPort 1" gains the property between "-Xrs"
							// and "-cp".
							if(str != null && str.indexOf("-ServerPort")>-1){ 
								if (str.indexOf("-Djavax.xml.soap.SAAJMetaFactory=com.sun.xml.messaging.saaj.soap.SAAJMetaFactoryImpl") ==-1) {
									String temp1 = str.substring(0,str.indexOf("-Xrs")+"-Xrs".length());	
									String temp2 = str.substring(str.indexOf("-Xrs")+"-Xrs".length());
									str=temp1+" -Djavax.xml.soap.SAAJMetaFactory=com.sun.xml.messaging.saaj.soap.SAAJMetaFactoryImpl "+temp2;
								}
							} 
							newLines.add(str);
						}						
						store(egInstallDir+"\\lib\\RunVmAgent.bat",newLines);
					} 
					
					batchLines = new ArrayList();
					batchLines.add("@set EGVMAGENT_INSTALL_DIR="+egInstallDir);
					batchLines.add("net stop eGVmAgentMon");
					batchLines.add("net stop eGVmAgent");
					batchLines.add(egInstallDir+"lib\\egwait.exe 60");
					batchLines.add(egInstallDir+"lib\\vm-jsn.exe remove eGVmAgent confirm");
					batchLines.add(egInstallDir+"lib\\srvstart remove eGVmAgentMon");
					batchLines.add("TASKKILL.EXE /F /T /IM AppLaunch.exe");
					store(egInstallDir+"\\lib\\RemoveVmAgent.bat",batchLines);					
					// In this branch CreateVmAgent.bat is written but not run; only the monitor
					// service is installed here and set to start automatically.
					executeCommand_debugFile("cmd.exe /c "+egInstallDir+"lib\\srvstart install eGVmAgentMon -c "+egInstallDir+"lib\\eGVmAgentMon.cfg");
					executeCommand_debugFile("cmd.exe /c sc config eGVmAgentMon start= auto");						
				}
						
		} catch (Exception e) {
			writeToAgentAutoUpgradeLog("ERROR","egvm_win_716_1I:changeNewNJSAgentService()", e.toString());			
		}
	}
  
  /**
   * Each file is handled in its own try block, so a failure on the stop script does not skip the
   * start script. Lines are matched exactly through ArrayList.indexOf.
   */
  public void updateStartAndStopFile() {
		try {
			File stopFile = new File(egInstallDir+"\\lib\\stop_vmagent.bat");
			boolean isUpdateNeeded =false;
			if(stopFile.exists()){
				ArrayList stopLines = readFile(egInstallDir+"\\lib\\stop_vmagent.bat");
				
				if(stopLines.indexOf("TASKKILL.EXE /F /T /IM AppLaunch.exe >nul 2>nul")==-1) {
					// The kill line goes at the end, while the monitor stop line is inserted at
					// index 1, after the first line such as "@echo off". An empty file makes
					// add(1, …) throw, and nothing is written.
					stopLines.add("TASKKILL.EXE /F /T /IM AppLaunch.exe >nul 2>nul");
					isUpdateNeeded= true;
				}
				
				if(stopLines.indexOf("net stop eGVmAgentMon") == -1) {
					stopLines.add(1,"net stop eGVmAgentMon");
					isUpdateNeeded= true;
				}
				
				if(isUpdateNeeded)
					store(egInstallDir+"\\lib\\stop_vmagent.bat",stopLines);
			}			 
		} catch(Exception e) {
			
		}
		
		try {
			File startFile = new File(egInstallDir+"\\lib\\start_vmagent.bat");
			boolean isUpdateNeeded =false;
			if(startFile.exists()){
				ArrayList startLines = readFile(egInstallDir+"\\lib\\start_vmagent.bat");
				
				if(startLines.indexOf("net start eGVmAgentMon")==-1) {
					startLines.add(1,"net start eGVmAgentMon");
					isUpdateNeeded= true;
				}
								
				if(isUpdateNeeded)
					store(egInstallDir+"\\lib\\start_vmagent.bat",startLines);			
			}
		} catch(Exception e) {
			
		}

	}
  
  /**
   * Logs the command and each line of its standard output, then waits for the exit code. Reading
   * the output before waitFor keeps the child from blocking on a full pipe.
   */
  private void executeCommand_debugFile(String command) {                
        Process process = null;
        DataInputStream in = null;


        try {        	
        	writeToAgentAutoUpgradeLog("", "", "command __________"+command);
            process = Runtime.getRuntime().exec(command);
            in = new DataInputStream( process.getInputStream());
            String line = "";
            line = in.readLine();
            while(line != null)  {

                writeToAgentAutoUpgradeLog("", "", "Line __________"+line);
                line = in.readLine();
            }
            if (process.waitFor() != 0) {
		    	  writeToAgentAutoUpgradeLog("", "", "Unable to execute the command " + command);
			      return;		        	
		    }
        }  catch (IOException e) {
        	writeToAgentAutoUpgradeLog("ERROR","egvm_win_716_1I:executeCommand()", e.toString());
        	return;
        } catch(Exception e) {
        	writeToAgentAutoUpgradeLog("ERROR","egvm_win_716_1I:executeCommand()", e.toString());
        	return;
        }
	}
  
  /**
   * Creates each file only if it is missing, so existing monitor files are never overwritten. Any
   * exception is swallowed.
   */
  public void createVmAgentMon(){
		
		try{			
			if(!(new File(egInstallDir+"\\lib\\eGVmAgentMon.bat").exists())) {
				
				ArrayList lines = new ArrayList();
				lines.add("@echo off");					
				lines.add("set EGVMAGENT_INSTALL_DIR="+egInstallDir);					
				lines.add("copy /y "+egInstallDir+"lib\\egvmagent.jar "+egInstallDir+"lib\\egvmagentmon.jar");
				lines.add(":next");
				// Clearing these three variables keeps JVM options from the environment out of the
				// monitor's java launch.
				lines.add("set _JAVA_OPTIONS=");					
				lines.add("set IBM_JAVA_OPTIONS=");					
				lines.add("set JAVA_TOOL_OPTIONS=");
				// Each pass runs ten egwait 30 calls before starting the checker, then "goto next"
				// repeats the cycle.
				lines.add(""+egInstallDir+"lib\\egwait 30");
				lines.add(""+egInstallDir+"lib\\egwait 30");
				lines.add(""+egInstallDir+"lib\\egwait 30");
				lines.add(""+egInstallDir+"lib\\egwait 30");
				lines.add(""+egInstallDir+"lib\\egwait 30");
				lines.add(""+egInstallDir+"lib\\egwait 30");
				lines.add(""+egInstallDir+"lib\\egwait 30");
				lines.add(""+egInstallDir+"lib\\egwait 30");
				lines.add(""+egInstallDir+"lib\\egwait 30");
				lines.add(""+egInstallDir+"lib\\egwait 30");
				lines.add(""+egInstallDir+"JRE\\bin\\java.exe -XX:ErrorFile=NUL -XX:HeapDumpPath=NUL -XX:-CreateMinidumpOnCrash -cp "+egInstallDir+"lib\\egvmagentmon.jar;"+egInstallDir+"lib\\eg_util.jar; EgCheckVmAgent -dir "+egInstallDir);
				lines.add("goto next");
		
				store(egInstallDir+"\\lib\\eGVmAgentMon.bat",lines);	
			} 
			
			if(!(new File(egInstallDir+"\\lib\\eGVmAgentMon.cfg").exists())) {
				ArrayList lines = new ArrayList();
				// Points srvstart at the monitor batch file, with debug set to 0.
				lines.add("startup="+egInstallDir+"lib\\eGVmAgentMon.bat");					
				lines.add("debug=0");
	
				store(egInstallDir+"\\lib\\eGVmAgentMon.cfg",lines);
							
			}
			
		}catch(Exception e){
			
		}
	}
  
  /**
   * On each " classpath=" line that lacks either JNA jar, inserts both jars after the eg_util.jar
   * entry. For example, "…\lib\eg_util.jar;X" becomes
   * "…\lib\eg_util.jar;…\lib\jna.jar;…\lib\jna-platform.jar;X". The file is rewritten only when a
   * line changed.
   */
  public void updateClassPathRunAgent() {
		try {
			File runAgentBat = new File(egInstallDir+"\\lib\\RunVmAgent.bat");
			boolean isUpdateNeeded =false;
			ArrayList runAgentLines = new ArrayList();
			if(runAgentBat.exists()){
				ArrayList lines = readFile(egInstallDir+"\\lib\\RunVmAgent.bat");				
								
				String str = "";
				if(lines!= null && lines.size()>0){
											
					for(int i = 0 ; i < lines.size() ;i++) {
						str = (String)lines.get(i);	
						if(str !=null  && str.indexOf(" classpath=")>-1 && ((str.indexOf(egInstallDir+"lib\\jna.jar")==-1)||(str.indexOf(egInstallDir+"lib\\jna-platform.jar")==-1))) {
							String temp1 = str.substring(0,str.indexOf(egInstallDir+"lib\\eg_util.jar;")+(egInstallDir+"lib\\eg_util.jar;").length());
							String temp2 = str.substring(str.indexOf(egInstallDir+"lib\\eg_util.jar;")+(egInstallDir+"lib\\eg_util.jar;").length());
							str=temp1 +egInstallDir+"lib\\jna.jar;"+egInstallDir+"lib\\jna-platform.jar;"+temp2;		
							isUpdateNeeded = true;
						}
						runAgentLines.add(str);		
					}							
				}	
				if(isUpdateNeeded)
					store(egInstallDir+"\\lib\\RunVmAgent.bat",runAgentLines);
			}	
		}catch(Exception e){
			
		}
   }
  
  /**
   * Collects the command's standard output lines until the stream closes, without reading its exit
   * code. An IOException is logged, and the lines read so far are returned, possibly none.
   */
  public ArrayList getCommandOutputLines(String cmd){
		Process process = null;
						
		ArrayList outputLines = new ArrayList();
		String line = "";
		
		
		try {
			Runtime r = Runtime.getRuntime();						
						
	    	writeToAgentAutoUpgradeLog("", "", "to execute the command "+ cmd);
		    process = r.exec(cmd);		    
		    BufferedReader res_out = new BufferedReader(new InputStreamReader(process.getInputStream()));		 
		      				
			while((line = res_out.readLine()) != null) {				  				  				  				  											
				outputLines.add(line);
			}
			
					  
			res_out.close();						
			
		} catch (IOException ex) {
			writeToAgentAutoUpgradeLog("ERROR","ega_win2008_714_1I:executeCommand()", ex.toString());
		}
		
		return outputLines;
	}
  

}
