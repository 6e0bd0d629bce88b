/*
 * Runs as a background thread that repeatedly executes a set of local command lines, collects
 * their output into a Hashtable keyed by command name, and sends that table with Java object
 * serialization over a socket to the remote agent named by EgCheckRemoteAgent's static fields. The
 * command set is built once from a fixed list plus the files in installDir/bin, and is kept in a
 * static map from each command to its next run time. Each pass sorts that map by time and launches
 * commands through EgInsideViewPushThread runners, at most three at once. It then collects, times
 * out and reschedules those runners. Commands that return no output are skipped for an hour.
 */
import com.eg.EgCrypt;
import com.zenrero.util.EgUtilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

public class EgInsideViewPushHelper extends Thread {
	/**
	 * Maps the key vmgapplaunch.exe to the time in milliseconds when applaunch.exe last ran.
	 * checkAppLaunchEnabled empties it after 15 minutes. Being public and static, it is shared by
	 * every instance and other classes.
	 */
	public static Hashtable appLaunch = new Hashtable();
	/**
	 * Static, but assigned by the constructor, so the most recently constructed instance sets the
	 * directory that all instances use.
	 */
	private static String installDir = "";
	/**
	 * Prefix of the credential string that sendOutputs encrypts and writes first on every
	 * connection.
	 */
	private  String messageHeader = "eGVmAgent:";
	/**
	 * First output line last seen from ts_users.exe or horizonviewclientdetails.exe. When that
	 * line changes, ht_FailedCommands is cleared, so every failed command is retried.
	 */
	private String previousTsUserOutput = ""; 
	/**
	 * Maps each command line to its next run time as a Long in epoch milliseconds.
	 * setAndGetExecutionFiles builds it once, and entries are rewritten as runners finish or time
	 * out. It stays null until run has found a remote agent.
	 */
	private static Hashtable ht_commandsNextExectionTime = null;
	private static  String pcoipDDCmd = "Reg query  \"HKLM\\SOFTWARE\\VMWARE, INC.\\VMWARE VDM\\SESSIONDATA\" /S";
	/**
	 * Commands scheduled in addition to the bin listing; null entries are skipped. At launch the
	 * w32tm entry gets a colon and a time source name appended.
	 */
	private static String listOfCmds[] = new String[] { pcoipDDCmd, "netstat /s", "wmic path win32_process get processid,commandline /format:csv", "C:/Progra~1/NVIDIA~1/NVSMI/nvidia-smi.exe -q", "w32tm /monitor /computers"};
	/**
	 * Together with sync, this is a double-checked flag that ensures the static schedule is built
	 * only once, even if several instances run.
	 */
	private static boolean firstTime = true;
	private static String sync = new String("sync");
	/**
	 * Limit on runners held in commandsInExecution. While this many are tracked, run waits before
	 * launching another.
	 */
	private static int maxCmdThreads = 3;
	/**
	 * A runner whose startTime is more than 20000 ms old is interrupted, and its command is
	 * reported with an empty output list.
	 */
	public static int commandTimeOut = 20 * 1000;
	/**
	 * Base interval for rescheduling a finished or timed-out command. Through getNextRunTime it
	 * gives a delay of 138000 to 300000 ms.
	 */
	private static long measurePeriod = 5 * 60 * 1000;
	private Socket client;
	/**
	 * Read timeout in milliseconds for the socket. connectToRemoteAgent raises any value below
	 * 1000 to 1000.
	 */
	public int timeout = 90 * 1000;
	/**
	 * Earliest next run time of any scheduled command, or -1 when none is recorded. run sleeps
	 * until this time at the start of each pass, then resets it before rescheduling.
	 */
	private long lowNextRunTime = -1;
	private ObjectOutputStream clientToServer;
	private ObjectInputStream serverToClient;
	@SuppressWarnings("rawtypes")
	private Hashtable ht_FailedCommands = new Hashtable();
	private long failedCmdsRecheckTime = 60 * 60 * 1000;

	public EgInsideViewPushHelper(String installDir) {
		this.installDir = installDir;
	}

	/**
	 * Builds the static schedule once: first the bin listing from getFileList, then each fixed
	 * command with a first run 55.2 s to 120 s ahead. The second check of firstTime inside the
	 * lock stops a thread that waited on sync from rebuilding a table another thread has already
	 * built.
	 */
	@SuppressWarnings("unchecked")
	private void setAndGetExecutionFiles() {
		if (firstTime) {
			synchronized (sync) {
				if (firstTime) {
					ht_commandsNextExectionTime = getFileList(installDir);
					for (int k = 0; k < listOfCmds.length; k++) {
						if (listOfCmds[k] == null)
							continue;
						long nextrunTime = getNextRunTime(120 * 1000);
						// Keeps lowNextRunTime as the smallest time drawn so far, with -1 meaning
						// unset.
						if (lowNextRunTime < 0) {
							lowNextRunTime = nextrunTime;
						} else if (lowNextRunTime > nextrunTime) {
							lowNextRunTime = nextrunTime;
						}
						ht_commandsNextExectionTime.put(listOfCmds[k], new Long(nextrunTime));
					}
					firstTime = false;
				}
			}
		}
	}

	/**
	 * Turns each file in installDir/bin into a command line mapped to a first run time. It returns
	 * an empty table when the directory cannot be listed, and null if anything throws.
	 */
	@SuppressWarnings("unchecked")
	private Hashtable getFileList(String installDir) {
		Hashtable commandsExecuteTime = null;
		try {
			commandsExecuteTime = new Hashtable();
			// Only the local parameter changes, so the wrapper paths built below point into the
			// bin directory; for example, C:\dir becomes C:\dir/bin.
			installDir += "/bin";
			String binDirListing[] = new File(installDir).list();
			if (binDirListing != null && binDirListing.length > 0) {
				for (int k = 0; k < binDirListing.length; k++) {
					// Config, DLL and text files are not commands. indexOf(...) > 0 matches only
					// when the suffix does not start the name.
					if (binDirListing[k] == null || binDirListing[k].indexOf(".exe.config") > 0 || binDirListing[k].indexOf(".dll") > 0 || binDirListing[k].indexOf(".txt") > 0 ) 
						continue;
					
					// Names are lowercased here, so every key stored below is lowercase; the
					// comparisons that follow ignore case anyway.
					binDirListing[k] = binDirListing[k].trim().toLowerCase();
					// These six files are not scheduled directly. processstarter.exe and
					// runcmdinsession.exe appear only as launchers wrapped around browserutil.exe
					// and useridletime.exe.
					if (binDirListing[k].equalsIgnoreCase("insessionhelper.exe")	||
						binDirListing[k].equalsIgnoreCase("processstarter.exe")    	||
						binDirListing[k].equalsIgnoreCase("gpuperprocess.exe")     	||
						binDirListing[k].equalsIgnoreCase("ipdetails.vbs")	  		||
						binDirListing[k].equalsIgnoreCase("runcmdinsession.exe")	||
						binDirListing[k].equalsIgnoreCase("vmgwinupdatetest.vbs") )
						continue;
					
					
					// The appended arguments become part of the key, so the output of ts_users.exe
					// is reported under ts_users.exe rdp.
					if (binDirListing[k].equalsIgnoreCase("ts_users.exe")) {
						binDirListing[k] += " rdp";
					} else if (binDirListing[k].equalsIgnoreCase("VmgICASessionTest.exe")) {
						binDirListing[k] += " 1 1";
					} else if (binDirListing[k].equalsIgnoreCase("VmgPvDiskTest.vbs")) {
						binDirListing[k] += "  //Nologo";
					} else if (binDirListing[k].equalsIgnoreCase("VmgCtxProfileMgmt.exe")) {
						binDirListing[k] += " 1 1";
					} else if (binDirListing[k].equalsIgnoreCase("VmgGPUTest.exe")) {
						binDirListing[k] += " 1 1";
					} else if (binDirListing[k].equalsIgnoreCase("VmgApplicationTest.vbs")) {
						binDirListing[k] += "  //Nologo";
					} else if (binDirListing[k].equalsIgnoreCase("VmgBlastTest.exe")) {
						binDirListing[k] += " 1 1";
					} else if (binDirListing[k].equalsIgnoreCase("BrowserUtil.exe")) {
						// Run through a launcher with a full path. getCommandName later maps both
						// wrapped forms to keys without the path, so the output key does not
						// depend on installDir.
						binDirListing[k] = "processstarter.exe "+ installDir + "/browserutil.exe";
					} else if (binDirListing[k].equalsIgnoreCase("useridletime.exe")){
						binDirListing[k] = "runcmdinsession.exe 0 "+installDir+"/useridletime.exe";
					}

					// The first run lands 55200 to 120000 ms ahead, which spreads out the initial
					// launches.
					long nextrunTime = getNextRunTime(120 * 1000);
					if (lowNextRunTime < 0) {
						lowNextRunTime = nextrunTime;
					} else if (lowNextRunTime > nextrunTime) {
						lowNextRunTime = nextrunTime;
					}
					commandsExecuteTime.put(binDirListing[k],new Long(nextrunTime));
				}
			}
		} catch (Exception e) {
			// Any failure discards the partly built table, and null is returned.
			e.printStackTrace();
			commandsExecuteTime = null;
		}
		return commandsExecuteTime;
	}

	/**
	 * Ends AppLaunch.exe and its child processes by force once more than 900000 ms have passed
	 * since run last recorded an applaunch.exe run. It then clears
	 * VmgAppLaunchTestThread.isThreadStarted and replaces the map. If the kill throws, the
	 * timestamp stays, so the kill is tried again on the next pass.
	 */
	public void checkAppLaunchEnabled() {
		if (appLaunch != null && appLaunch.size() > 0
				&& appLaunch.containsKey("vmgapplaunch.exe")) {
			// Kill AppLaunch if it was started more than 15 minutes ago
			long lastSeen = ((Long) appLaunch.get("vmgapplaunch.exe")).longValue();
			long currentTime = System.currentTimeMillis();
			if ((currentTime - lastSeen) > (15 * 60 * 1000)) {
				try {
					EgUtilities.createInstance().getExecOutputLines("TASKKILL.EXE /F /T /IM AppLaunch.exe");
					VmgAppLaunchTestThread.isThreadStarted = false;
					appLaunch = new Hashtable();
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Blocks until EgCheckRemoteAgent has an address and builds the schedule, then loops forever.
	 * Each pass runs every scheduled command not in the failed list once, in time order, collects
	 * the results, may add logon data, and pushes the table.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void run() {
		
		
		 // Only null counts as missing here; an empty address is handled inside the loop.
		 while (EgCheckRemoteAgent.remoteAgentIpAddr == null) {
			 System.out.println("[EgInsideViewPushHelper] not found remote agent. so going to sleep for few secs");
			 suspendForPeriod(5*1000);
		 }
		 
		setAndGetExecutionFiles();
		while (true) {
			
			
			 if( EgCheckRemoteAgent.remoteAgentIpAddr == null ||
					 EgCheckRemoteAgent.remoteAgentIpAddr.length() == 0)
			 {
				 System.out.println("[EgInsideViewPushHelper] not found remote agent. so going to sleep for few secs");
				 suspendForPeriod(5*1000);
				 continue;
			 }
			 
			Map commandsSortedByTime = null;
			Hashtable collectorOutputList = new Hashtable();
			if (ht_commandsNextExectionTime != null	&& ht_commandsNextExectionTime.size() > 0) {
				// sortTable returns a new map, so rescheduling entries in
				// ht_commandsNextExectionTime during the pass does not disturb this iteration.
				commandsSortedByTime = sortTable(ht_commandsNextExectionTime);
				long l_currentTime = System.currentTimeMillis();
				// Sleep until the earliest scheduled command is due.
				if (lowNextRunTime > l_currentTime) {
					suspendForPeriod(lowNextRunTime - l_currentTime);
				}

				ArrayList commandsInExecution = new ArrayList();
				if (commandsSortedByTime != null) {
					// Reset so the minimum is rebuilt only from the times assigned as runners
					// finish in this pass.
					lowNextRunTime = -1;
					Iterator es = commandsSortedByTime.keySet().iterator();
					// Check the appLaunch enabled duration
					checkAppLaunchEnabled();
					while (es.hasNext()) {
						String command = (String) es.next();
						if (command == null || command.length() == 0)	continue;
						
						// applaunch.exe runs synchronously in this thread, and its schedule entry
						// is never rewritten, so it runs on every pass. Its output goes under
						// vmgapplaunch.exe, and its start time is recorded for
						// checkAppLaunchEnabled.
						if (command.trim().equalsIgnoreCase(
								"applaunch.exe")) {
							
							long thisTime = System.currentTimeMillis();
							appLaunch.put("vmgapplaunch.exe", new Long(thisTime));
							EgInsideViewAppLaunch vm = new EgInsideViewAppLaunch(installDir);
							ArrayList out = vm.execute();
							if(out==null) out = new ArrayList();
							collectorOutputList.put("vmgapplaunch.exe", out);
							continue;

						} else {
							
							// don't run the command if we already tried this and failed
							if (ht_FailedCommands.containsKey(command)) {
								// A missing timestamp counts as 0, which is always older than an
								// hour, so the entry is removed and the command runs.
								Object lft = ht_FailedCommands.get(command);
								long lastFailedTime = 0;
								long tm = System.currentTimeMillis();
								if (lft != null) {
									lastFailedTime = ((Long)lft).longValue();
								}
								if(((tm - lastFailedTime) < failedCmdsRecheckTime)) {
									System.out.println("[EgInsideViewPushHelper] command "+command+" is in failed list. dont execute this command");
									continue;
								} else {
									ht_FailedCommands.remove(command);
								}
							}
							
							Object nextRunTime = commandsSortedByTime.get(command);
							if (nextRunTime == null)
								continue;

							long startTimeofCommand = ((Long) nextRunTime).longValue();
							long l_currTime = System.currentTimeMillis();
							// Because keys are in time order, the pass waits for each command's
							// own due time before launching it.
							if (startTimeofCommand > l_currTime) {
								suspendForPeriod(startTimeofCommand - l_currTime);
							}

							// While three runners are tracked, poll them every 2 s, collecting
							// finished ones and expiring slow ones, until a slot frees.
							while (commandsInExecution.size() >= maxCmdThreads) {
								for (int j = 0; j < commandsInExecution.size(); j++) {
									EgInsideViewPushThread commandRunner = (EgInsideViewPushThread) commandsInExecution.get(j);
									if (commandRunner.isDone()) {
										String objCmd = commandRunner.getCommand();
										ArrayList objCmdOut = commandRunner.getOutput();
										// The launched w32tm command carries a colon-and-name
										// suffix. Stripping it keeps the failed-list and schedule
										// keys equal to the plain entry.
										if(objCmd.indexOf("w32tm")>-1)objCmd = "w32tm /monitor /computers";
										System.out.println(new Date()+" [EgInsideViewPushHelper] 111 command ="+objCmd+"\toutput ="+objCmdOut);
										long currTime = System.currentTimeMillis();
										// A result is used only if it has at least two elements,
										// and element 0 is taken as the list of output lines. An
										// empty line list marks the command failed, except for
										// ts_users.exe and horizonviewclientdetails.exe, whose
										// empty result is still stored.
										if(objCmd !=null && objCmdOut != null && objCmdOut.size()>=2) {
											ArrayList outputarr = (ArrayList)objCmdOut.get(0);
											if(outputarr == null || outputarr.size() == 0) {
												if(objCmd.indexOf("ts_users.exe") <0 && objCmd.indexOf("horizonviewclientdetails.exe") <0) {
													ht_FailedCommands.put(objCmd,new Long(currTime));
												} else {
													// Here the line list is empty, so thisTsUserOutput
													// stays empty, and the failed list is cleared only
													// if the previous first line was non-empty.
													if(objCmd.indexOf("ts_users.exe") >=0 || objCmd.indexOf("horizonviewclientdetails.exe") >=0) {
														String thisTsUserOutput = "";
														if(outputarr != null && outputarr.size() > 0) {
															thisTsUserOutput = (String )outputarr.get(0);
														}
														if(thisTsUserOutput != null && !thisTsUserOutput.equalsIgnoreCase(previousTsUserOutput)) {
															ht_FailedCommands = new Hashtable();
															previousTsUserOutput = thisTsUserOutput;
														}
													}
													collectorOutputList.put(getCommandName(objCmd), objCmdOut);
												}
											} else {
												// A first line that differs, ignoring case, from the
												// last one seen clears the whole failed list, so
												// those commands are launched again.
												if(objCmd.indexOf("ts_users.exe") >=0 || objCmd.indexOf("horizonviewclientdetails.exe") >=0) {
													String thisTsUserOutput = (String )outputarr.get(0);
													if(thisTsUserOutput != null && !thisTsUserOutput.equalsIgnoreCase(previousTsUserOutput)) {
														ht_FailedCommands = new Hashtable();
														previousTsUserOutput = thisTsUserOutput;
													}
												}
												collectorOutputList.put(getCommandName(objCmd), objCmdOut);
											}
										} else if(objCmdOut == null || objCmdOut.size() == 0) {
											ht_FailedCommands.put(objCmd,new Long(currTime));
										}
										
										// Reschedule 138000 to 300000 ms ahead and fold that time
										// into lowNextRunTime.
										long nxtTime = getNextRunTime(measurePeriod);
										if (lowNextRunTime < 0) {
											lowNextRunTime = nxtTime;
										} else if (lowNextRunTime > nxtTime) {
											lowNextRunTime = nxtTime;
										}
										
										ht_commandsNextExectionTime.put(
												objCmd, new Long(nxtTime));

										// The decrement makes up for the removal, so the element
										// shifted into slot j is not skipped.
										commandsInExecution.remove(commandRunner);
										j--;
									} else {
										
										// A runner still not done after commandTimeOut is
										// interrupted and dropped. It is reported with an empty
										// list and rescheduled like a finished command, without
										// entering the failed list.
										if ((System.currentTimeMillis()	- commandRunner.startTime) > commandTimeOut) {
											String commandStr = commandRunner.getCommand();
											if(commandStr.indexOf("w32tm")>-1)commandStr = "w32tm /monitor /computers";
											try {
												commandRunner.interrupt();
											} catch (Exception ee) {}
											commandsInExecution.remove(commandRunner);
											j--;

											long nxtTime = getNextRunTime(measurePeriod);
											if (lowNextRunTime < 0) {
												lowNextRunTime = nxtTime;
											} else if (lowNextRunTime > nxtTime) {
												lowNextRunTime = nxtTime;
											}
											//Since this thread is timed out 
											if (commandStr != null)
												collectorOutputList.put(getCommandName(commandStr), new ArrayList());
											ht_commandsNextExectionTime.put(commandStr, new Long(nxtTime));
										}
									}
								}
								try {
									Thread.sleep(2 * 1000);
								} catch (Exception e) {}
							}
							// The time source name from getComputerName is appended so the monitor
							// command targets that source.
							if (command.equalsIgnoreCase("w32tm /monitor /computers")) {
								String ntpServer = getComputerName();
								command = command + ":" + ntpServer;
							}
							// The runner is tracked here and later polled through isDone,
							// getOutput and startTime.
							commandsInExecution.add(new EgInsideViewPushThread(installDir, command));
							
						}

					}

				}
				
				// After every launch, poll the remaining runners every 5 s with the same
				// collection and timeout rules until none is left.
				if(commandsInExecution != null && commandsInExecution.size()>0) {
					while(commandsInExecution.size() > 0) {
						for (int i = 0; i < commandsInExecution.size(); i++) {
							EgInsideViewPushThread commandRunner = (EgInsideViewPushThread) commandsInExecution.get(i);
							if (commandRunner.isDone()) {
								
								String objCmd = commandRunner.getCommand();
								ArrayList objCmdOut = commandRunner.getOutput();
								if(objCmd.indexOf("w32tm")>-1)	objCmd = "w32tm /monitor /computers";
								long currTime = System.currentTimeMillis();
								if(objCmd !=null && objCmdOut != null && objCmdOut.size()>=2) {
									ArrayList outputarr = (ArrayList)objCmdOut.get(0);
									if(outputarr == null || outputarr.size() == 0) {
										if(objCmd.indexOf("ts_users.exe") <0 && objCmd.indexOf("horizonviewclientdetails.exe") <0) {
											System.out.println("[EgInsideViewPushHelper] 222 command ="+objCmd+" putting in failed commands");
											ht_FailedCommands.put(objCmd,new Long(currTime));
										} else {
											if(objCmd.indexOf("ts_users.exe") >=0 || objCmd.indexOf("horizonviewclientdetails.exe") >=0) {
												String thisTsUserOutput = "";
												if(outputarr != null && outputarr.size() > 0) {
													thisTsUserOutput = (String )outputarr.get(0);
												}
												if(thisTsUserOutput != null && !thisTsUserOutput.equalsIgnoreCase(previousTsUserOutput)) {
													ht_FailedCommands = new Hashtable();
													previousTsUserOutput = thisTsUserOutput;
												}
											}
											collectorOutputList.put(getCommandName(objCmd), objCmdOut);
										}
									} else {
										if(objCmd.indexOf("ts_users.exe") >=0 || objCmd.indexOf("horizonviewclientdetails.exe") >=0) {
											String thisTsUserOutput = (String )outputarr.get(0);
											if(thisTsUserOutput != null && !thisTsUserOutput.equalsIgnoreCase(previousTsUserOutput)) {
												ht_FailedCommands = new Hashtable();
												previousTsUserOutput = thisTsUserOutput;
											}
										}
										collectorOutputList.put(getCommandName(objCmd), objCmdOut);
									}
								} else if(objCmdOut == null || objCmdOut.size() == 0) {
									ht_FailedCommands.put(objCmd,new Long(currTime));
								}
								long nxtTime = getNextRunTime(measurePeriod);
								if (lowNextRunTime < 0) {
									lowNextRunTime = nxtTime;
								} else if (lowNextRunTime > nxtTime) {
									lowNextRunTime = nxtTime;
								}
								
								ht_commandsNextExectionTime.put(objCmd, new Long(nxtTime));
								commandsInExecution.remove(commandRunner);
								i--;
							} else {
								if ((System.currentTimeMillis()	- commandRunner.startTime) > commandTimeOut) {
									String commandStrs = commandRunner.getCommand();
									if(commandStrs.indexOf("w32tm")>-1)commandStrs = "w32tm /monitor /computers";
									try {
										commandRunner.interrupt();
									
									} catch (Exception ee) {}
									commandsInExecution.remove(commandRunner);
									i--;

									if (commandStrs != null) {
										// The empty list is recorded under the runner's command
										// string, after only the w32tm normalization.
										collectorOutputList.put(commandStrs, new ArrayList());
									}
									long nxtTime = getNextRunTime(measurePeriod);
									if (lowNextRunTime < 0) {
										lowNextRunTime = nxtTime;
									} else if (lowNextRunTime > nxtTime) {
										lowNextRunTime = nxtTime;
									}
									ht_commandsNextExectionTime.put(commandStrs, new Long(nxtTime));
								}
							}
						}
						if(commandsInExecution != null && commandsInExecution.size()>0) {
							try {
								Thread.sleep(5000);
							} catch (Exception ee) {
								
							}
						} else {
							break;
						}
					
					}

				}
				
				
				
				// Runs only when horizonviewclientdetails.exe produced a result in this pass. The
				// eg_osinfo.exe lines are read as key=value. An OS Name containing 2008, 2012,
				// 2016, 2019 or 2022 after its first character marks a server, and a matching
				// BrokeredBy value marks a brokered session.
				if (collectorOutputList != null	&& collectorOutputList.containsKey("horizonviewclientdetails.exe")) {
					boolean isBrokered = false;
					boolean isServer = false;
					ArrayList osInfoOput = (ArrayList) collectorOutputList.get("eg_osinfo.exe");
					if (osInfoOput != null && osInfoOput.size() >= 2) {
						ArrayList osInfo = (ArrayList) osInfoOput.get(0);

						if (osInfo != null && osInfo.size() > 0) {
							for (int je = 0, sizeje = osInfo.size(); je < sizeje; je++) {
								String osOut = (String) osInfo.get(je);
								if (osOut == null || osOut.trim().length() == 0) continue;
								osOut = osOut.trim();
								// StringTokenizer splits at every '=', so for a line such as OS
								// Name=X=Y the value taken is only X.
								StringTokenizer stSpace = new StringTokenizer(osOut, "=");
								if (stSpace.countTokens() >= 2) {
									String key = stSpace.nextToken().trim();
									String value = stSpace.nextToken().trim();
									if (key.equalsIgnoreCase("OS Name")) {
										String osName = value.trim();
										if (osName.indexOf("2019") > 0
												|| osName.indexOf("2012") > 0
												|| osName.indexOf("2008") > 0
												|| osName.indexOf("2016") > 0
												|| osName.indexOf("2022") > 0)
											isServer = true;
									} else if (key.equalsIgnoreCase("BrokeredBy")) {
										if (value.trim().equalsIgnoreCase("VMware")) 	isBrokered = true;
									}
								}
							}
						}

					}

					ArrayList output = null;
					// Only a brokered, non-server machine uses the client details output;
					// otherwise output stays null and the message below is printed.
					if (!isServer) {
						if (isBrokered) {
							output = (ArrayList) collectorOutputList.get("horizonviewclientdetails.exe");
						}
					}
					
					ArrayList horizonOutput = null;
					
					if(output == null || output.size() == 0) {
						System.out.println(" [EgInsideViewPushHelper] horizonviewclient.exe does not provide output");
					} else {
						horizonOutput = (ArrayList)output.get(0);
					}
					
					String details = null;
					if (horizonOutput != null && horizonOutput.size() != 0) {
						details = (String) horizonOutput.get(0);
					}

					String user = "";
					if (details != null && details.trim().length() > 0) {
						// The first output line is split on #*#, and the third token is read as
						// key=value, with the text after its first '=' taken as the user. For
						// a#*#b#*#User=abc the tokens are a, b and User=abc, so user becomes abc.
						ArrayList tokens = myTokenizer(details.trim(), "#*#");
						if (tokens != null && tokens.size() >= 3) {
							String oneMoreToken = (String) tokens.get(2);

							if (oneMoreToken != null
									&& oneMoreToken.trim().length() > 0) {
								oneMoreToken = oneMoreToken.trim();
								int eqpos = oneMoreToken.indexOf("=");
								if (eqpos > 0) user = oneMoreToken.substring(eqpos+ 1);
							}

						}

					}
					
					if (user != null && user.trim().length() > 0) {
						user = user.trim();
						// getting the Eventlog file's output
						
						InsideViewUserLogon logon = new InsideViewUserLogon(installDir);
						ArrayList horizonLog = logon.GetEventLogOutput();
						
						// The event log lines are wrapped as a two-element list, lines first and
						// an empty list second, matching the shape of the command results. The
						// other log and the profile size are collected only when the event log
						// output is non-empty.
						if(horizonLog != null && horizonLog.size() > 0) {
							ArrayList groupList = new ArrayList();
							groupList.add(horizonLog);
							groupList.add(new ArrayList());
							collectorOutputList.put("vmglogonevent",groupList);
						
							// getting the Horizon Log file's output
							
							ArrayList hrznLogOutput= logon.GetHrznLogOutput();
							System.out.println("Horizon log output =>"+hrznLogOutput);
							if(hrznLogOutput != null && hrznLogOutput.size() > 0) {
								collectorOutputList.put("vmghrznlog",hrznLogOutput);
							}
							ArrayList userProfileSizeData = logon.getUserProfileSize(user);
							if(userProfileSizeData != null && userProfileSizeData.size() > 0) {
								collectorOutputList.put("vmguserprofile",userProfileSizeData);
							}
						}
					}
				
				}

			}

			// Pushed on every pass, even when the table is empty.
			pushDataToRemoteAgent(collectorOutputList);

			collectorOutputList = null;

			System.out.println("=============================================================================================");

		}
	}
	
	/**
	 * Reads the target from EgCheckRemoteAgent once per call. Nothing is sent unless the address,
	 * VM name and component name are all set. The socket is closed after each push, so every pass
	 * opens a new connection.
	 */
	public void pushDataToRemoteAgent(Hashtable collectorOutputList){
		
		String remoteAgentIpAddr = EgCheckRemoteAgent.remoteAgentIpAddr;
		String compName = EgCheckRemoteAgent.componentName;
		String vmName = EgCheckRemoteAgent.vmName;
		int remoteAgentPort = EgCheckRemoteAgent.remoteAgentPort;
		
		System.out.println(" [EgInsideViewPushHelper] agentIp ="+remoteAgentIpAddr+
				"\tvmName ="+vmName+"\tcompName ="+compName+
				"\tagentPort ="+remoteAgentPort);
		
		if(remoteAgentIpAddr == null ||
				vmName == null ||
				compName == null)
		{
			return ;
		}
		
		boolean isConnected = false;
		isConnected = connectToRemoteAgent(remoteAgentIpAddr,remoteAgentPort);
		System.out.println(" [EgInsideViewPushHelper] isConnected : "+isConnected+" agentIp : "+ remoteAgentIpAddr);
		if(isConnected){
			if(openStream()){
				sendOutputs(vmName, compName, collectorOutputList);
				closeStream();
			}else{
				System.out.println(" [EgInsideViewPushHelper] cant able to open stream for remote agent"+remoteAgentIpAddr+" port "+remoteAgentPort);
			}
			closeSocketConnection();
		}else{
			System.out.println(" [EgInsideViewPushHelper] remote agent = "+remoteAgentIpAddr+"\tnot listening in port "+remoteAgentPort);
		}
		
	}
	
	/**
	 * Stores the new socket in client for openStream, sendOutputs and closeSocketConnection. The
	 * timeout bounds only reads; the connect waits as long as the Socket constructor does. On
	 * failure, closeStream closes any stream objects still held from an earlier push.
	 */
	private boolean connectToRemoteAgent(String ip,int remoteAgentPort){
		boolean isConnected = false;
		try{
				if(timeout < 1000) timeout = 1000;
				client = new Socket(ip,remoteAgentPort);
				client.setSoTimeout(timeout); // for read 
				
				isConnected = true;
			
		}catch(Exception e){
			System.err.println(" [EgInsideViewPushHelper] Error connecting to "+ip+" at "+new Date()+" "+e.toString());
			e.printStackTrace();
			isConnected = false;
			closeStream();
		}
		return isConnected;
	}
	
	/**
	 * Wraps the socket output in a buffered ObjectOutputStream. Building it writes the stream
	 * header into the buffer, which the flush in sendOutputs sends together with the objects.
	 */
	private boolean openStream(){
		boolean isOpenedStream = false;
		try{
			clientToServer = new ObjectOutputStream(new BufferedOutputStream(client.getOutputStream()));
			isOpenedStream = true;
		}catch(Exception e){
			System.out.println("[EgInsideViewPushHelper]  Error openStreams   errorMsg ="+e.toString()+"\tat "+new Date());
		}
		return isOpenedStream;
	}
	
	/**
	 * Closes whichever stream objects the fields hold. If closing the output stream throws, the
	 * input stream is left open.
	 */
	private void closeStream(){
		try{
			if(clientToServer != null) clientToServer.close();
			if(serverToClient != null) serverToClient.close();
		}catch(Exception e){
			System.out.println("[EgInsideViewPushHelper]  Error closeStream   errorMsg ="+e.toString()+"\tat "+new Date());
		}
	}
	
	private void closeSocketConnection(){
		try{
			if (client != null) client.close();
		}catch(Exception e){
			System.out.println("[EgInsideViewPushHelper]  Error closeSocketConnection   errorMsg ="+e.toString()+"\tat "+new Date());
		}
	}
	
	/**
	 * Writes three objects in a fixed order and then flushes: the encrypted credential (header,
	 * component name, ^#~, VM name), the device details joined by ~!~, and the result table. Only
	 * after the flush is a reply read.
	 */
	private void sendOutputs(String vmName,String componentName,Hashtable collectorOutputList){
		try{
			String password = messageHeader+componentName+"^#~"+vmName;
			String deviceDetails = "Machine Name:"+vmName+"~!~IP Address:"+EgCheckRemoteAgent.vmIpAddress+"~!~OS:"+EgCheckRemoteAgent.vmOS+
					"~!~State:VM_EXECUTION_STATE_ON~!~DNSname:";
			password = EgCrypt.oldencrypt(password);
			clientToServer.writeObject(password);
			clientToServer.writeObject(deviceDetails);
			clientToServer.writeObject(collectorOutputList);
			clientToServer.flush();
			System.out.println(new Date()+" [EgInsideViewPushHelper]  sent output to remote agent at "+new Date());
			try{
				// The reply stream refuses to resolve any class but String, and any proxy, by
				// throwing InvalidClassException. That error and every other reply error is
				// swallowed, so a missing or unexpected reply does not fail the push.
				serverToClient = new ObjectInputStream(client.getInputStream()) {
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!String.class.getName().equals(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "unexpected type in remote agent reply");
						}
						return super.resolveClass(desc);
					}
					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						throw new InvalidClassException("proxy", "unexpected type in remote agent reply");
					}
				};
				Object rmtOutput = serverToClient.readObject();
				
				String serverMsg = "";
				// Only a String reply is logged; any other reply logs an empty message.
				if(rmtOutput != null && (rmtOutput instanceof String))
					serverMsg = (String)rmtOutput;
				System.out.println(" [EgInsideViewPushHelper] message received from server =" + serverMsg);
			}catch(Exception e2){
				
			}
			
		}catch(Exception e1){
			System.out.println("[EgInsideViewPushHelper]  Error sendOutputs   errorMsg ="+e1.toString()+"\tat "+new Date());
			e1.printStackTrace();
		}
	}
	/**
	 * An interrupt ends the sleep early and only prints the stack trace.
	 */
	private static void suspendForPeriod(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns now plus a delay of 46% to 100% of allowedMinimumTime: a fixed 40% plus 60% scaled
	 * by a random factor in [0.1, 1.0). For 120000 that is 48000 + 72000 × r, giving 55200 to
	 * 120000 ms.
	 */
	public long getNextRunTime(long allowedMinimumTime) {
		long nextrunTime = 0;
		double percentage = 0.6;
		nextrunTime = (long) ((allowedMinimumTime * (1 - percentage)) + (allowedMinimumTime * percentage)	* getRandom(0.1, 1.0, new Random()));
		return (System.currentTimeMillis() + nextrunTime);
	}

	/**
	 * Scales nextDouble, which is in [0, 1), to a uniform value in [start, end).
	 */
	public double getRandom(double start, double end, Random random) {
		return (start + ((end - start) * random.nextDouble()));
	}

	/**
	 * Returns a LinkedHashMap that iterates in ascending order of value. Every value must be a
	 * Long, or the comparator throws ClassCastException. Collections.sort is stable, so equal
	 * times keep the Hashtable's iteration order.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map sortTable(Hashtable unSortedTable) {
		Map sortedTable = new LinkedHashMap();
		ArrayList list = new ArrayList(unSortedTable.entrySet());
		
		Collections.sort(list, new Comparator() {
			public int compare(Object computer1, Object computer2) {
				Map.Entry comp1 = (Map.Entry) computer1;
				Map.Entry comp2 = (Map.Entry) computer2;
				return ((Long) comp1.getValue()).compareTo(((Long) comp2.getValue()));
			}
		});
		Iterator i = list.iterator();
		while (i.hasNext()) {
			Map.Entry me = (Map.Entry) i.next();
			sortedTable.put(me.getKey(), me.getValue());
		}
		return sortedTable;
	}
	
	/**
	 * Maps wrapped or suffixed command lines to stable keys. A line containing browserutil.exe or
	 * useridletime.exe after its first character becomes the fixed launcher-plus-name string, and
	 * one containing w32tm becomes the plain monitor command. Other lines, and null, are returned
	 * unchanged.
	 */
	private String getCommandName(String objCmdStr) {
		String command = objCmdStr;
		if (objCmdStr != null) {
			if (objCmdStr.indexOf("browserutil.exe") > 0) {
				command = "processstarter.exe browserutil.exe";
			} else if (objCmdStr.indexOf("useridletime.exe") > 0) {
				command = "runcmdinsession.exe 0 useridletime.exe";
			} else if(objCmdStr.indexOf("w32tm") > -1) {
				command = "w32tm /monitor /computers";
			}
		}
		return command;
	}
	
	/**
	 * Splits on the whole delimiter string, not on its separate characters as StringTokenizer
	 * would. Each piece is trimmed and empty pieces are kept: a#*#b#*# gives a, b and an empty
	 * string. Text without the delimiter gives one token, and null or empty input gives an empty
	 * list.
	 */
	public ArrayList myTokenizer(String data, String delimi) {
		if(data == null || data.length() == 0)
			return new ArrayList();
		ArrayList tokens = new ArrayList();
		int start =0;
		try{
			int loc = data.indexOf(delimi);
		
			while(loc >= 0) {
				String val = data.substring(start,loc).trim();
				
				tokens.add(val);
				start = loc+(delimi.length());
				loc = data.indexOf(delimi, start);
			}
			
			tokens.add(data.substring(start).trim());
		}catch(Exception e) {e.printStackTrace();}
		return tokens;
		
	}
	
	/**
	 * Returns the first non-empty line of W32tm /query /source, or null if there is none. When
	 * that line names the running system clock, the COMPUTERNAME environment variable replaces it.
	 * Failing that, the first non-empty line of echo %COMPUTERNAME% replaces it; if both fail, the
	 * original line is kept.
	 */
	private String getComputerName() {
		String command = "W32tm /query /source";
		String ntpServer = null;
		ArrayList output=EgUtilities.createInstance().getExecOutputLines(command);
		if(output != null && output.size() >= 2) {
			ArrayList tempOutput = (ArrayList)output.get(0);
			if(tempOutput != null && tempOutput.size()>0) {
				for(int i=0;i<tempOutput.size();i++) {
					String compName = (String)tempOutput.get(i);
					if(compName != null && compName.length() > 0) {
						ntpServer = compName;
						break;
					}
				}
			}
		}
		
		if(ntpServer != null && ntpServer.toLowerCase().indexOf("running system clock") > -1)
		{
			String envComputerName =  System.getenv("COMPUTERNAME");
			if(envComputerName != null && envComputerName.trim().length() != 0) {
				ntpServer = envComputerName;
			} else {
				command = "echo %COMPUTERNAME%";
				output = EgUtilities.createInstance().getExecOutputLines(command);
				if(output != null && output.size() >= 2) {
					ArrayList tempOutput = (ArrayList)output.get(0);
					if(tempOutput != null && tempOutput.size()>0) {
						for(int i=0;i<tempOutput.size();i++) {
							String compName = (String)tempOutput.get(i);
							if(compName != null && compName.length() > 0) {
								ntpServer = compName;
								break;
							}
						}
					}
				}	
			}
		}
		return ntpServer;
	}

	
	/**
	 * Starts one helper thread with a fixed install directory; the thread loops forever.
	 */
	public static void main(String args[]) {
		EgInsideViewPushHelper viewHelper = new EgInsideViewPushHelper("C:\\eGVmAgent");
		viewHelper.start();
	}

}
