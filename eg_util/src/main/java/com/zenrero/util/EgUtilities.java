/*
 * Runs external programs and shell commands on Windows and several Unix systems, and collects
 * their standard output and error as lists of lines. On top of that it finds the host's IP
 * addresses, looks up and kills processes by name, and runs PowerShell commands with an optional
 * limit on how many run at once. Instances come from createInstance; the first construction reads
 * the OS language and, for non-ENU languages, loads decoding settings into static fields that
 * later choose how child output is decoded. Each executeProgram method starts a child and stores
 * it in the instance field p, and the getExecOutputLines methods then wait on p, drain its streams
 * on two reader threads and destroy it, so one instance must run only one command at a time. OS
 * flags, encoding settings and the PowerShell slot counters are static and shared by every
 * instance.
 */
package com.zenrero.util;

import com.eg.EgInstallInfo;
import com.eg.EgLangInfo;
import com.eg.EgMgrAppPid;
import com.eg.EgTesterInfo;
import com.eg.IniFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Both constructors are private, so instances come only from createInstance or from main inside
 * the class. Each instance owns one process slot, p, while the OS flags, the encoding settings and
 * the PowerShell concurrency counters are static and seen by all instances.
 */
public class EgUtilities
	{
	// command name -> encoding, read from eg_encode.ini
	private static Hashtable cmdEncodings=new Hashtable();
	/**
	 * Gates sop output to System.out; it is false until setDebug(true), so command traces stay
	 * silent by default.
	 */
	private boolean b_sopDebug=false;
	/**
	 * While false, every logToLogFile call returns at once, even when a log file name has been
	 * set.
	 */
	private boolean b_loggerDebug=false;
	
	// log file handle
	PrintWriter logWriter;
	
	private static String s_entity="EgUtilities";
	// Logging related	
	String s_logFileName;
	
	/**
	 * Read once at class load; every OS flag below is derived from this one value.
	 */
	private static String s_os=System.getProperty("os.name");
	private static boolean isLinux=(s_os.equalsIgnoreCase("LINUX"))?true:false;
	private static boolean isSolaris=(s_os.equalsIgnoreCase("SUNOS"))?true:false;
	/**
	 * Matches any os.name containing "win" in lower case, so values such as "Windows Server 2019"
	 * count as Windows without an exact match.
	 */
	private static boolean isWindows=((s_os.equalsIgnoreCase("WINDOWS") || (s_os.toLowerCase().indexOf("win") >= 0))?true:false);
	/**
	 * Also true for any os.name that begins with "HP".
	 */
	private static boolean isHpux=(s_os.equalsIgnoreCase("HP-UX") || s_os.equalsIgnoreCase("HPUX") || s_os.startsWith("HP"))?true:false;
	private static boolean isAix=(s_os.equalsIgnoreCase("AIX"))?true:false;
	private static boolean isOsf1=(s_os.equalsIgnoreCase("OSF1"))?true:false;
	
	/**
	 * Monitor for the slot counter used by lock and unlock. Created with new String, so it is a
	 * distinct object rather than the interned literal that other code could also lock on.
	 */
	private static String O365syncString = new String("O365SyncString");
	/**
	 * Number of PowerShell runs currently holding a slot taken by lock; changed only while
	 * synchronized on O365syncString.
	 */
	private static long inProgressO365Count = 0;
	/**
	 * Slot limit used by lock; 25 until getSyncExecOutputLinesForPSCommand reads a different
	 * ConcurrentScriptsCount from the config file.
	 */
	private static long maxO365Concurrent = 25;
	/**
	 * Built once at class load from the install directory with backslash separators. Besides
	 * naming the config file, this String is also the monitor for writing that file.
	 */
	static String path = (new StringBuffer().append(EgInstallInfo.getInstallDir()).append("\\agent\\config\\O365Config.ini")).toString();
	/**
	 * Last modification time seen for that config file. It is static, so a reload by one instance
	 * serves them all, and the file is reparsed only after its time advances.
	 */
	private static long lastmodifiedtime =0;
	/**
	 * Offset in milliseconds that egetUTCDate adds to the clock reading.
	 */
	private long time_diff=0;
	/**
	 * Last clock value handed out by getSystemUTCDate; a new reading below it is treated as the
	 * clock going backwards.
	 */
	private long prev_time=0;
	/**
	 * Counts re-reads while the clock stays behind prev_time. It is reset to 0 on success and set
	 * to -1 when getSystemUTCDate gives up.
	 */
	private int time_flag=0;
	/**
	 * In milliseconds; overwritten by setTimeout and by the argument of checkForTimeout.
	 */
	private long timeout=60 * 1000;     // Default timeout
	
	// Command Execution related
	private Process p=null;
	
	/**
	 * String comparison, not numeric: "1.8.0_201" is greater than "1.5" at its third character,
	 * and "11.0.2" is greater because '1' sorts after '.'.
	 */
	private static boolean java15Version = System.getProperty("java.version").compareTo("1.5") > 0;
	private static String userLanguage = System.getProperty("user.language");
	/**
	 * Fallback charset name for the methods taking an enc argument when that argument is null or
	 * empty.
	 */
	private static String defaultEncoding = System.getProperty("file.encoding");

	/**
	 * Public and never assigned inside this class. When true, the Unix, shell and PowerShell
	 * launchers decode child output as UTF-8 instead of the platform default.
	 */
	public static boolean useUTF8=false;

	/**
	 * Enables the verbose System.out traces. The four-argument getExecOutputLines overwrites it
	 * with its debugFlag and puts it back to false only on its failure paths.
	 */
	public boolean hitDebug = false;
	/**
	 * Charset read by getEncoding from the ENCODING_FORMAT section for the current OS language.
	 * When it is non-null on a non-ENU system, getExecOutputLines and its relatives hand the
	 * command to their encoding overloads.
	 */
	public static String encoding = null;
	/**
	 * Makes executeProgramOnWindows and the 32-bit and runas launchers decode with encoding. It
	 * needs encoding to be non-null: InputStreamReader rejects a null charset name, and the
	 * launcher then returns null.
	 */
	public static boolean useEncoding = false;
	/**
	 * Static and filled once by whichever constructor runs first. "ENU" or null means English,
	 * which switches off every encoding lookup below.
	 */
	private static String osLanguage = null;

	// When set, PowerShell is run with the RemoteSigned execution policy instead of ByPass
	public static boolean isPSSignedScriptEnabled = false;
	
	/**
	 * Sets up the shared language state on first use. osLanguage comes from eg_osinfo.ini or
	 * eg_osinfo.exe; if that reports ENU, getUserLanguage is tried instead, and then the encodings
	 * are loaded.
	 */
	private EgUtilities()
		{
			// The null test means only the first construction pays for the ini reads and the probe
			// process; later instances reuse the static values.
			if (osLanguage == null) {
				osLanguage = getOSLanguage();
				// getOSLanguage returns an empty string, not null, when nothing is found, so this
				// call never sees null.
				if (osLanguage.equalsIgnoreCase("ENU")) {
					// An English OS can still select an encoding section this way. A JVM with
					// user.language "de" gives osLanguage "de", so getEncoding reads the "de"
					// section of eg_encode.ini.
					osLanguage = getUserLanguage();
				}
				getEncoding();
			}
		}

	// Loads the output encoding settings for the OS language
	private void getEncoding() {
		// English systems keep the platform default decoding, so encoding stays null and
		// cmdEncodings stays empty.
		if( osLanguage == null || osLanguage.equals("ENU") ) {
			return ;
		}
		File f = new File(EgInstallInfo.getInstallDir()+"/lib/eg_encode.ini");
		// A missing file leaves encoding and cmdEncodings untouched rather than failing the
		// constructor.
		if (!f.exists()) {
			return;
		}
		IniFile ini = new IniFile(EgInstallInfo.getInstallDir()+"/lib/eg_encode.ini",false);
		String encodeValue=ini.getValue("ENCODING_FORMAT",osLanguage);
		
		// An empty value leaves encoding null, so the per-command map in cmdEncodings is consulted
		// instead.
		if (encodeValue != null && encodeValue.length() > 0) {
			encoding=encodeValue.trim();
		}
		String[] keys = ini.getVariables(osLanguage);
		if (keys != null && keys.length > 0) {
			for (int i = 0; i < keys.length; i++) {
				String value = ini.getValue(osLanguage,keys[i]);
				cmdEncodings.put(keys[i],value);
			}
		}
	}
		
	/**
	 * Returns the JVM's user.language. Only for "en" it prefers the "UI Language code" value in
	 * lib/eg_lang_info.ini when that file exists and the value is non-empty; any error while
	 * reading the file falls back to the property. Other languages are returned without reading
	 * the file.
	 */
	public String getUserLanguage() {
		String lang = System.getProperty("user.language");
		if(lang.equalsIgnoreCase("en")){
			String file = EgInstallInfo.getInstallDir()+"/lib/eg_lang_info.ini";
			try{
				File f = new File(file);
				if(!f.exists()){        
					return lang;
				}
				IniFile ini = new IniFile(file, false);
				String langcode = ini.getValue("OS_INFO","UI Language code");
				lang = (langcode!=null && langcode.length()>0 )?langcode:System.getProperty("user.language");
			}catch(Exception ex){
				lang = System.getProperty("user.language");
			}
		}
		return lang;
	}
		
	/**
	 * Unlike the no-argument constructor, this one does not try the user language when the OS
	 * reports ENU, so an English OS keeps osLanguage "ENU" and skips encoding setup entirely.
	 */
	private EgUtilities(boolean init)
		{
			getOSName();
			if( osLanguage == null ) {
				osLanguage = getOSLanguage();
				getEncoding();
			}
		}

	/**
	 * Each call builds a new instance with its own process slot; the shared language setup runs
	 * only on the first construction of either kind.
	 */
	public static EgUtilities createInstance()
		{
			return new EgUtilities();
		}

	public static EgUtilities createInstance(boolean init)
		{
			return new EgUtilities(init);
		}

	public void setTimeout(long val)
		{
			timeout=val;
		}

	public void setDebug(boolean b_debug)
		{
			b_sopDebug=b_debug;
		}			

	public void setLogger(boolean b_debug)
		{
			b_loggerDebug=b_debug;
		}

	/**
	 * Debug trace to System.out, printed only after setDebug(true).
	 */
	public void sop(String msg)
		{
			if(b_sopDebug)
				{
					System.out.println(msg);
				}
		}
	
	/**
	 * Prints unconditionally; used for clock errors and by printHashtable.
	 */
	private void fsop(String msg)
		{
			System.out.println(msg);
		}
	
	/**
	 * The raw os.name captured at class load, not normalized.
	 */
	public static String getOSName(){
		return s_os;
	}
	
	/**
	 * Finds the language in up to three steps: a cached Language value in
	 * agent/config/eg_osinfo.ini; then, on Windows only, the "Primary Language Code" line printed
	 * by eg_osinfo.exe, which is written back to that ini; otherwise an empty string.
	 */
	public String getOSLanguage(){
		String fileName = EgInstallInfo.getInstallDir()+"/agent/config/eg_osinfo.ini";
		// A failure reading the cached ini is ignored, so detection falls through to the probe
		// executable.
		try{
			File f = new File(fileName);
			if(f.exists())
			{
				IniFile ini = new IniFile(fileName, false);
				String oslang = ini.getValue("OSINFO","Language");
				if((oslang!=null) && (oslang.length()>0))
				{
					return oslang;
				}
			}
		}catch(Exception ex){
		}
		// Non-Windows hosts without a cached value get an empty language, because the probe exists
		// only as an .exe.
		if(!isWindows){
			return "";
		}
		String pgm = EgInstallInfo.getInstallDir()+"/lib/eg_osinfo.exe";
		File file = new File(pgm);
		// The lib directory is tried first and the bin directory second.
		if(!file.exists())
		{
			pgm = EgInstallInfo.getInstallDir()+"/bin/eg_osinfo.exe";
			file = new File(pgm);
		}
		if(file.exists())
		{
			String langname = "";
			// execute program
			ArrayList rc = getExecOutputLines(pgm);
			// getExecOutputLines returns [stdout lines, stderr lines]; only the stdout list is
			// scanned, and a null result leaves the language empty.
			ArrayList stdout_text = (rc != null && rc.size() > 0) ? (ArrayList) rc.get(0) : null;
			
			if(stdout_text != null && stdout_text.size()>0)
			{
				// If several lines match, the last one wins. The value is everything after the
				// first '=', untrimmed, so "Primary Language Code=ENU" gives "ENU".
				for(int i=0;i<stdout_text.size();i++)
				{
					String line = (String) stdout_text.get(i);
					if(line.startsWith("Primary Language Code"))
					{
						langname = line.substring(line.indexOf("=")+1,line.length());
					}
				}
			}	
			if(langname!=null && langname.length()>0)
			{
				try{
					// The value is cached only when agent/config already exists, so the next
					// construction can read it without running the executable again.
					String dir = EgInstallInfo.getInstallDir()+"/agent/config";
					File file2 = new File(dir);
					// check if directory exists
					if (file2.exists())
					{
						IniFile ini = new IniFile(fileName, true);
						ini.setValue("OSINFO", "Language", langname);
						ini.saveFile();
						ini = null;
					}	
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
			if(langname==null){
				langname="";                
			}
			return langname;
		}
		else{
			return "";
		}
	}
	
	/** Get a List of valid IP Addresses on the host
	*@return array of IP address strings
	*/
	public String[] getIpAddressesOfHost()
		{
			// Windows is tested first, so an os.name that sets several flags takes the earliest
			// branch. An os.name matching no flag falls through to the ifconfig parser shared with
			// OSF1.
			if (isWindows) {
				return getIpAddressesOfHostOnWindows();
			}else if (isLinux) {
				return getIpAddressesOfHostOnLinux();
			}else if (isSolaris) {
				return getIpAddressesOfHostOnSolaris();
			}else if (isAix) {
				return getIpAddressesOfHostOnAIX();
			}else if (isHpux) {
				return getIpAddressesOfHostOnHPUX();
			}else if (isOsf1) {
				return getIpAddressesOfHostOnOsf1();
			}else {
				return getIpAddressesOfHostOnUnix();
			}
		}

	private String[] getIpAddressesOfHostOnUnix()
		{
			// Uses the same "ifconfig -a" parsing as the OSF1 variant.
			return getIpAddressesOfHostOnOsf1();
		}

	private String[] getIpAddressesOfHostOnOsf1()
		{
			String ipAddresses[]=null;
			BufferedReader iadtReader=null;

			// Get the IP Address List
			if((iadtReader = executeProgramOnUnix("ifconfig -a")) != null)
				{
					ArrayList array=new ArrayList();
					String _line=null;
					try
						{
							while ((_line=iadtReader.readLine()) != null)
								{
									// The trailing space in "inet " keeps "inet6" lines out.
									if(_line.indexOf("inet ") < 0)
										{
											continue;
										}

									// Get the ipAddresses
									StringTokenizer _strTokenObj = new StringTokenizer(_line);
									if(_strTokenObj.countTokens() < 2)
										{
											continue;
										}
									
									// The first token is skipped on the expectation that the line
									// starts with the "inet" keyword; the next token is taken as
									// the address.
									_strTokenObj.nextToken();
									String tmp=_strTokenObj.nextToken();
									
									if(tmp.equals("127.0.0.1"))
										{
											continue;
										}

									tmp.trim();
									array.add(tmp);
								}

							ipAddresses = new String[array.size()];
							for(int i = 0; i < ipAddresses.length; i++)
								{
									ipAddresses[i] = (String)array.get(i);
								}

							iadtReader.close();
							// Destroys the ifconfig child held in p after all of its output has
							// been read.
							closeStreams(p);
						}
					catch(Exception e)
						{
							try
								{
									iadtReader.close();
								}catch(Exception e1){}
							closeStreams(p);
							return null;
						}
				}				
			return ipAddresses;
		}
	
	/**
	 * Same "inet " parsing as the OSF1 variant, with each address traced through sop.
	 */
	private String[] getIpAddressesOfHostOnSolaris()
		{
			String ipAddresses[]=null;
			BufferedReader iadtReader=null;

			// Get the IP Address List
			if((iadtReader = executeProgramOnUnix("ifconfig -a")) != null)
				{
					ArrayList array=new ArrayList();
					String _line=null;
					try
						{
							while ((_line=iadtReader.readLine()) != null)
								{
									if(_line.indexOf("inet ") < 0)
										{
											continue;
										}

									// Get the ipAddresses
									StringTokenizer _strTokenObj = new StringTokenizer(_line);
									if(_strTokenObj.countTokens() < 2)
										{
											continue;
										}
									
									_strTokenObj.nextToken();
									String tmp=_strTokenObj.nextToken();
									
									if(tmp.equals("127.0.0.1"))
										{
											continue;
										}

									tmp.trim();
									sop("getIpAddressesOfHostOnSolaris:Val = "+tmp);
									array.add(tmp);
								}

							ipAddresses = new String[array.size()];
							for(int i = 0; i < ipAddresses.length; i++)
								{
									ipAddresses[i] = (String)array.get(i);
								}

							iadtReader.close();
							closeStreams(p);
						}
					catch(Exception e)
						{
							try
								{
									iadtReader.close();
								}catch(Exception e1){}
							closeStreams(p);
							return null;
						}
				}				
			return ipAddresses;
		}
	
	/**
	 * Parses the older "inet addr:" layout of ifconfig and falls back to "ip addr" when that
	 * yields no address. Returns null when neither source produced an address, or at once if
	 * reading ifconfig's output fails.
	 */
	private String[] getIpAddressesOfHostOnLinux() {
		String ipAddresses[]=null;
		BufferedReader iadtReader=null;
		boolean flag=false;
		
		// Get the IP Address List
		if((iadtReader = executeProgramOnUnix("ifconfig -a")) != null) {
			ArrayList array=new ArrayList();
			String _line=null;
			try {
				while ((_line=iadtReader.readLine()) != null)
					{
						if(_line.indexOf("inet addr") < 0)
							{
								continue;
							}

						// Get the ipAddresses
						StringTokenizer _strTokenObj = new StringTokenizer(_line, ":");
						if(_strTokenObj.countTokens() < 2)
							{
								continue;
							}

						_strTokenObj.nextToken();
						String token = _strTokenObj.nextToken();

						int index=0;
						if ((index=token.indexOf(" "))<0)
							{
								continue;
							}					
					
						String tmp=token.substring(0,index);
					
						if(tmp.equals("127.0.0.1"))
							{
								continue;
							}

						tmp.trim();
						sop("getIpAddressesOfHostOnLinux:Val = "+tmp);
						array.add(tmp);
					}

				ipAddresses = new String[array.size()];
				for(int i = 0; i < ipAddresses.length; i++)
					{
						ipAddresses[i] = (String)array.get(i);
						// flag is set only inside the copy loop, so it stays false when no address
						// was collected, and also when ifconfig could not be started.
						flag=true;
					}

				iadtReader.close();
				closeStreams(p);
			}
			catch(Exception e)
				{
					try
						{
							iadtReader.close();
						}catch(Exception e1){}
					closeStreams(p);
					return null;
				}
		}

		// Fall back to "ip addr" when ifconfig reported nothing
		if (flag==false) {
			ipAddresses = getIpAddressFromIpCmd();
			if ((ipAddresses == null) || (ipAddresses != null && ipAddresses.length == 0)) {
				return null;
			}
		}

		return ipAddresses;
	}

	private String[] getIpAddressesOfHostOnWindows()
		{
			String ipAddresses[]=null;
			BufferedReader iadtReader=null;
			// Get the IP Address List
			String pgm="cmd.exe /c ipconfig";
			
			if((iadtReader = executeProgramOnWindows(pgm)) != null)
				{
					ArrayList array=new ArrayList();
					String _line=null;
					String ipAddress1=EgLangInfo.getAgentCommandSearch(pgm, "IP Address");
					String ipAddress2=EgLangInfo.getAgentCommandSearch(pgm, "IPv4 Address");
					try
						{
							// The first line is read and discarded before the loop; output that
							// ends there leaves the result null rather than empty.
							if ((_line=iadtReader.readLine()) != null)
								{
									while ((_line=iadtReader.readLine()) != null)
										{
											if((_line.indexOf(ipAddress1) < 0) && (_line.indexOf(ipAddress2) < 0))
												{
													continue;
												}

											// Get the ipAddresses
											StringTokenizer _strTokenObj = new StringTokenizer(_line, ":");
											if(_strTokenObj.countTokens() < 2)
												{
													continue;
												}
											
											_strTokenObj.nextToken();
											String tmp=_strTokenObj.nextToken().trim();

											if(tmp.equals("127.0.0.1"))
												continue;
											// skip duplicates
											if (array.indexOf(tmp) < 0)
												{
													sop("getIpAddressesOfHostOnWindows:IP = "+tmp);
													array.add(tmp);
												}
										}
									ipAddresses = new String[array.size()];
									for(int i = 0; i < ipAddresses.length; i++)
										{
											ipAddresses[i] = (String)array.get(i);
											sop("ipAddresses "+i+" "+ipAddresses[i]);
										}
								}
							iadtReader.close();
						}catch(Exception e){}
				}
			return ipAddresses;
		}

	/**
	 * Reads "netstat -in" and takes the fourth whitespace-separated column, the address, from each
	 * row. The header row is skipped because its fourth column is the word "Address", and the
	 * loopback row is skipped by value.
	 */
	private String[] getIpAddressesOfHostOnHPUX()
		{
			String ipAddresses[]=null;
			BufferedReader iadtReader=null;

			// Get the IP Address List
			if((iadtReader = executeProgramOnUnix("netstat -in")) != null)
				{
					ArrayList array=new ArrayList();
					String _line=null;
					String tmp=null;
					try
						{
							while ((_line=iadtReader.readLine()) != null)
								{
									_line=_line.trim();
									// Get the ipAddresses
									StringTokenizer _strTokenObj = new StringTokenizer(_line);
									if(_strTokenObj.countTokens() < 2)
										{
											continue;
										}
									
									_strTokenObj.nextToken();//name
									_strTokenObj.nextToken();//mtu
									_strTokenObj.nextToken();//network
									tmp=_strTokenObj.nextToken();//address
									
									if(tmp.equalsIgnoreCase("address"))
										{
											continue;
										}
										
									if(tmp.equals("127.0.0.1"))
										{
											continue;
										}

									tmp.trim();
									array.add(tmp);
								}

							ipAddresses = new String[array.size()];
							for(int i = 0; i < ipAddresses.length; i++)
								{
									ipAddresses[i] = (String)array.get(i);
								}

							iadtReader.close();
							closeStreams(p);
						}
					catch(Exception e)
						{
							try
								{
									iadtReader.close();
								}catch(Exception e1){}
							closeStreams(p);
							return null;
						}
				}				
			return ipAddresses;
		}

	/**
	 * Same "inet " parsing of "ifconfig -a" as the OSF1 variant.
	 */
	private String[] getIpAddressesOfHostOnAIX()
		{
			String ipAddresses[]=null;
			BufferedReader iadtReader=null;

			// Get the IP Address List
			if((iadtReader = executeProgramOnUnix("ifconfig -a")) != null)
				{
					ArrayList array=new ArrayList();
					String _line=null;
					try
						{
							while ((_line=iadtReader.readLine()) != null)
								{
									if(_line.indexOf("inet ") < 0)
										{
											continue;
										}

									// Get the ipAddresses
									StringTokenizer _strTokenObj = new StringTokenizer(_line);
									if(_strTokenObj.countTokens() < 2)
										{
											continue;
										}
									
									_strTokenObj.nextToken();
									String tmp=_strTokenObj.nextToken();
									
									if(tmp.equals("127.0.0.1"))
										{
											continue;
										}

									tmp.trim();
									array.add(tmp);
								}

							ipAddresses = new String[array.size()];
							for(int i = 0; i < ipAddresses.length; i++)
								{
									ipAddresses[i] = (String)array.get(i);
								}

							iadtReader.close();
							closeStreams(p);
						}
					catch(Exception e)
						{
							try
								{
									iadtReader.close();
								}catch(Exception e1){}
							closeStreams(p);
							return null;
						}
				}				
			return ipAddresses;
		}

	/**
	 * Closes the child's stdout, stdin and stderr, then destroys it, each step in its own try so
	 * one failure does not skip the rest; a null process is ignored. Being static, it acts on the
	 * process it is given, not on the field.
	 */
	private static void closeStreams(Process p)
		{
			if(p==null)
				return;
			try
				{
					p.getInputStream().close();
				}
			catch(Exception e)
				{
					e=null;
				}			 
			try
				{
					p.getOutputStream().close();
				}
			catch(Exception e)
				{
					e=null;
				}			 
			try
				{
					p.getErrorStream().close();
				}
			catch(Exception e)
				{
					e=null;
				}			 
			try 
				{
					p.destroy();
				}
			catch(Exception e)
				{
					e=null;
				}			
		}

	/**
	 * Starts the command with Runtime.exec, which splits the string on whitespace and uses no
	 * shell, so pipes and quoting are not interpreted. Stores the child in p and returns a reader
	 * over its stdout only, or null if the start fails.
	 */
	public BufferedReader executeProgramOnUnix(String pgm)
		{
			Runtime rt = Runtime.getRuntime();
			sop("executeProgramOnUnix:pgm = "+pgm);
			
			try
				{
					p = rt.exec(pgm);
					
					if (p == null)
						{
							return null;
						}
					
					// UTF-8 when useUTF8 is set; otherwise the platform default charset.
					if (useUTF8) {
						return new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
					}else {
						return new BufferedReader(new InputStreamReader(p.getInputStream()));
					}
				}
			catch(Exception e)
				{
					//Do not do anything
					return null;
				}	
		}

	/**
	 * The array form passes each element as one argument unchanged, so arguments may contain
	 * spaces. A null or empty array returns null without starting anything.
	 */
	public BufferedReader executeProgramOnUnix(String[] pgm)
		{
			Runtime rt = Runtime.getRuntime();
			
			if (pgm == null || pgm.length == 0) {
				sop("executeProgramOnUnix:pgm[] is null");
				return null;
			}
			
			for (int i=0; i<pgm.length; i++)
				{
					sop("executeProgramOnUnix:pgm[] = "+pgm[i]);
				}
			
			try
				{
					p = rt.exec(pgm);
					
					if (p == null)
						{
							return null;
						}
					
					if (useUTF8) {
						return new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
					}else {
						return new BufferedReader(new InputStreamReader(p.getInputStream()));
					}
				}
			catch(Exception e)
				{
					//Do not do anything
					return null;
				}	
		}

	/**
	 * Returns [stdout reader, stderr reader]. Both pipes must be drained, which the
	 * getExecOutputLines methods do on separate threads, because a child can block once either
	 * pipe buffer fills.
	 */
	public BufferedReader[] executeProgramOnUnix(String pgm, boolean getStderrAlso)
		{
			Runtime rt = Runtime.getRuntime();
			sop("executeProgramOnUnix:pgm = "+pgm);
			
			try
				{
					p = rt.exec(pgm);
					
					BufferedReader[] bfReaderObjArr = new BufferedReader[2];

					if (useUTF8) {
						bfReaderObjArr[1] = new BufferedReader(new InputStreamReader(p.getErrorStream(), "UTF-8"));
						bfReaderObjArr[0] = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
					}else {
						bfReaderObjArr[1] = new BufferedReader(new InputStreamReader(p.getErrorStream()));
						bfReaderObjArr[0] = new BufferedReader(new InputStreamReader(p.getInputStream()));
					}

					return bfReaderObjArr;
				}catch(Exception e) {
					p = null;
					e.printStackTrace();
					return null;
				}	
		}

	/**
	 * Writes data with Java object serialization to the child's stdin and closes it, then returns
	 * the raw [stdout, stderr] streams. With data null, stdin is left open.
	 */
	public InputStream[] executeProgramOnUnix(String[] pgm, Object data)
		{
			Runtime rt = Runtime.getRuntime();
			
			try{
				p = rt.exec(pgm);

				if (data != null) {
					ObjectOutputStream oos = new ObjectOutputStream(p.getOutputStream());
					oos.writeObject(data);
					oos.close();
				}
				
				InputStream inArr[] = new InputStream[2];

				inArr[1] = p.getErrorStream();
				inArr[0] = p.getInputStream();

				return inArr;
				
			}catch(Exception e) {
				p = null;
				e.printStackTrace();
				return null;
			}	
		}


	/**
	 * Same as the array form, with the serialized object flushed before stdin is closed so the
	 * child sees the whole object and then end of input.
	 */
	public InputStream[] executeProgramOnUnix(String pgm, Object data)
		{
			Runtime rt = Runtime.getRuntime();
			
			sop("executeProgramOnUnix:pgm = "+pgm);
			
			try
				{
					p = rt.exec(pgm);

					if (data != null) {
						ObjectOutputStream oos = new ObjectOutputStream(p.getOutputStream());
						oos.writeObject(data);
						oos.flush();
						oos.close();
					}
					
					InputStream inArr[] = new InputStream[2];

					inArr[1] = p.getErrorStream();
					inArr[0] = p.getInputStream();

					return inArr;
				}catch(Exception e) {
					p = null;
					e.printStackTrace();
					return null;
				}	
		}

	/**
	 * Array-argument counterpart of the two-reader launcher; each element reaches the child as one
	 * argument.
	 */
	public BufferedReader[] executeProgramOnUnix(String[] pgm, boolean getStderrAlso)	
		{
			Runtime rt = Runtime.getRuntime();
			
			try
				{
					p = rt.exec(pgm);

					BufferedReader[] bfReaderObjArr = new BufferedReader[2];

					if (useUTF8) {
						bfReaderObjArr[1] = new BufferedReader(new InputStreamReader(p.getErrorStream(), "UTF-8"));
						bfReaderObjArr[0] = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
					}else {
						bfReaderObjArr[1] = new BufferedReader(new InputStreamReader(p.getErrorStream()));
						bfReaderObjArr[0] = new BufferedReader(new InputStreamReader(p.getInputStream()));
					}

					return bfReaderObjArr;
				} catch(Exception e) {
					p = null;
					e.printStackTrace();
					return null;
				}	
		}

	/**
	 * envp replaces the child's whole environment with the given NAME=value entries. It must be
	 * non-null, since it is looped over before the try. Start failures are logged to the log file
	 * when logging is enabled.
	 */
	public BufferedReader executeProgramOnUnix(String pgm, String[] envp)
		{
			Runtime rt = Runtime.getRuntime();
			sop("executeProgramOnUnix:pgm= "+pgm);
			
			for (int i=0; i<envp.length; i++)
				{
					sop("executeProgramOnUnix:envp[] = "+envp[i]);
				}
			
			try
				{
					p = rt.exec(pgm, envp);
					
					sop("executeProgramOnUnix:Process = "+p);
					if (p == null)
						{
							logToLogFile("ERROR", s_entity, "Exec Failed");
							return null;
						}

					if (useUTF8) {
						return new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
					}else {
						return new BufferedReader(new InputStreamReader(p.getInputStream()));
					}
				}catch(Exception e)
				{
					logToLogFile("ERROR", s_entity, "Exec Failed");
					e.printStackTrace();
					return null;
				}	
		}

	/**
	 * Like the single-reader envp form, but returns [stdout reader, stderr reader].
	 */
	public BufferedReader[] executeProgramOnUnix(String pgm, String[] envp, boolean getstderr)
		{
			Runtime rt = Runtime.getRuntime();
			sop("executeProgramOnUnix:pgm= "+pgm);
			
			for (int i=0; i<envp.length; i++)
				{
					sop("executeProgramOnUnix:envp[] = "+envp[i]);
				}
			
			try
				{
					p = rt.exec(pgm, envp);
					
					sop("executeProgramOnUnix:Process = "+p);
					if (p == null)
						{
							logToLogFile("ERROR", s_entity, "Exec Failed");
							return null;
						}

					BufferedReader[] bfReaderObjArr = new BufferedReader[2];
					
					if (useUTF8) {
						bfReaderObjArr[1] = new BufferedReader(new InputStreamReader(p.getErrorStream(), "UTF-8"));
						bfReaderObjArr[0] = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
					}else {
						bfReaderObjArr[1] = new BufferedReader(new InputStreamReader(p.getErrorStream()));
						bfReaderObjArr[0] = new BufferedReader(new InputStreamReader(p.getInputStream()));
					}

					return bfReaderObjArr;
	
				}catch(Exception e)
				{
					logToLogFile("ERROR", s_entity, "Exec Failed");
					e.printStackTrace();
					return null;
				}	
		}


	/**
	 * Prefixes "cmd.exe /c " unless the trimmed command already starts with "CMD" in any case, so
	 * "dir C:\" runs as "cmd.exe /c dir C:\" while "cmd /c ver" is left as it is. Both streams are
	 * decoded with encoding only when useEncoding is set.
	 */
	public BufferedReader[] executeProgramOnWindows(String pgm, boolean getStderrAlso)
		{
			Runtime rt = Runtime.getRuntime();
			
			pgm=pgm.trim();
			// The test is a plain prefix test, so any command whose name begins with those three
			// letters, such as "cmdkey /list", is also left unwrapped.
			if (!pgm.toUpperCase().startsWith("CMD"))
				{
					pgm = "cmd.exe /c "+pgm;
				}
			
			sop("executeProgramOnWindows:pgm = "+pgm);
			
			try
				{
					if (hitDebug){
						System.out.println("[EgUtilities].executeProgramOnWindows() before exec(pgm) ");
						System.out.println("[EgUtilities].executeProgramOnWindows() COMMAND => "+pgm);
					}
					
					p = rt.exec(pgm);
	
					if (hitDebug)
						System.out.println("[EgUtilities].executeProgramOnWindows() after exec(pgm) ");
					
					BufferedReader[] bfReaderObjArr = new BufferedReader[2];

					if (useEncoding) {
						bfReaderObjArr[1] = new BufferedReader(new InputStreamReader(p.getErrorStream(), encoding));
						bfReaderObjArr[0] = new BufferedReader(new InputStreamReader(p.getInputStream(), encoding));
					}else {
						bfReaderObjArr[1] = new BufferedReader(new InputStreamReader(p.getErrorStream()));
						bfReaderObjArr[0] = new BufferedReader(new InputStreamReader(p.getInputStream()));
					}

					return bfReaderObjArr;
				}catch(Exception e) {
					p = null;
					e.printStackTrace();
					return null;
				}	
		}

	/**
	 * Runs the command and writes the given object to the child process's standard input
	 */
	public InputStream[] executeProgramOnWindows(String pgm, Object data) {

		// Uses the same "cmd.exe /c" wrapping rule as the other Windows launchers before starting
		// the child.
		Runtime rt = Runtime.getRuntime();

		pgm = pgm.trim();

		if (!pgm.toUpperCase().startsWith("CMD")) {
			pgm = "cmd.exe /c " + pgm;
		}

		sop("executeProgramOnWindows:pgm = " + pgm);

		try {

			if (hitDebug) {
				System.out
						.println("[EgUtilities].executeProgramOnWindows() before exec(pgm) ");
				System.out
						.println("[EgUtilities].executeProgramOnWindows() COMMAND => "
								+ pgm);
			}

			p = rt.exec(pgm);

			// Closing the object stream after writing gives the child end of input; with data
			// null, stdin stays open.
			if (data != null) {
				ObjectOutputStream oos = new ObjectOutputStream(p
						.getOutputStream());
				oos.writeObject(data);
				oos.flush();
				oos.close();
			}

			if (hitDebug) {
				System.out
						.println("[EgUtilities].executeProgramOnWindows() after exec(pgm) ");
			}

			InputStream inArr[] = new InputStream[2];
			// The array is filled in the other order from the Unix variants, but the layout is the
			// same: [stdout, stderr].
			inArr[0] = p.getInputStream();
			inArr[1] = p.getErrorStream();

			return inArr;

		} catch (Exception e) {
			p = null;
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same wrapping as executeProgramOnWindows, but both streams are decoded with the given
	 * charset name. An unknown name makes InputStreamReader throw, and the method returns null
	 * with p cleared.
	 */
	public BufferedReader[] executeProgramOnWindows(String pgm, boolean getStderrAlso, String enc)
		{
			Runtime rt = Runtime.getRuntime();
			
			pgm=pgm.trim();
			if (!pgm.toUpperCase().startsWith("CMD"))
				{
					pgm = "cmd.exe /c "+pgm;
				}
			
			sop("executeProgramOnWindows:pgm = "+pgm);
			
			try
				{
					p = rt.exec(pgm);
					BufferedReader[] bfReaderObjArr = new BufferedReader[2];
					bfReaderObjArr[1] = new BufferedReader(new InputStreamReader(p.getErrorStream(), enc));
					bfReaderObjArr[0] = new BufferedReader(new InputStreamReader(p.getInputStream(), enc));
					return bfReaderObjArr;
				}catch(Exception e) {
					p = null;
					e.printStackTrace();
					return null;
				}	
		}

	/**
	 * Returns a reader over stdout alone, decoded with encoding when useEncoding is set, or null
	 * if the start fails.
	 */
	public BufferedReader executeProgramOnWindows(String pgm)
		{
			Runtime rt = Runtime.getRuntime();
			
			pgm=pgm.trim();
			if (!pgm.toUpperCase().startsWith("CMD"))
				{
					pgm = "cmd.exe /c "+pgm;
				}
			
			sop("executeProgramOnWindows:pgm = "+pgm);
			
			try
				{
					p = rt.exec(pgm);
					
					if (p == null)
						{
							return null;
						}
					if (useEncoding) {
						return new BufferedReader(new InputStreamReader(p.getInputStream(), encoding));
					}else {
						return new BufferedReader(new InputStreamReader(p.getInputStream()));
					}
				}catch(Exception e) {
					//Do not do anything
					return null;
				}	
		}

	/**
	 * Single-reader form with an explicit charset; an unsupported name makes it return null.
	 */
	public BufferedReader executeProgramOnWindows(String pgm, String enc)
		{
			Runtime rt = Runtime.getRuntime();
			
			pgm=pgm.trim();
			if (!pgm.toUpperCase().startsWith("CMD"))
				{
					pgm = "cmd.exe /c "+pgm;
				}
			
			sop("executeProgramOnWindows:pgm = "+pgm);
			
			try
				{
					p = rt.exec(pgm);
					
					if (p == null)
						{
							return null;
						}
					return new BufferedReader(new InputStreamReader(p.getInputStream(), enc));
				}catch(Exception e)
				{
					//Do not do anything
					return null;
				}	
		}

	/**
	 * Kills every non-empty pid string in the list, using the install's bin/processkill with "-p"
	 * on Windows and "kill -9" elsewhere. Elements must be Strings, since each one is cast.
	 */
	public void killProcesses(ArrayList process_ids)
		{
			if (process_ids == null || process_ids.size()<1)
				{
					return;
				}	

			String killCommand = EgInstallInfo.getInstallDir()+"/bin/processkill -p ";
			
			if (hitDebug)
				{
					System.out.println("[EgUtilities].killProcesses() Going to kill "+process_ids);
				}

			for(int i=0; i<process_ids.size(); i++)
				{
					String pid= (String)process_ids.get(i);
					
					if (pid == null || pid.length()==0)
						{
							continue;
						}

					String command;
					if (isWindows)
						{
							command = killCommand+pid;
						}else {
							command = "kill -9 " + pid;
						}

					try
						{
							// With no '|' in it, the kill command runs through getExecOutputLines
							// without a shell, so each kill finishes before the next starts; its
							// output and any failure are ignored.
							getCommandOutputLines(command);
						}catch(Exception e)
						{
							//Dont do anything
						}
				}

			if (hitDebug)
				{
					System.out.println("[EgUtilities].killProcesses() PROCESS KILLED");
				}
		}

	/**
	 * Windows only; every other OS returns null before anything runs. Runs apppid.vbs through
	 * cscript and, for each output line containing one of the names in any case, adds the second
	 * "#~#" field: "notepad.exe#~#4120#~#880" matched by "NOTEPAD" adds "4120".
	 */
	public ArrayList getPid(ArrayList processNames)
		{
			String command = "";
			
			if (isWindows)
				{
					command = "cscript.exe "+EgInstallInfo.getInstallDir()+"/lib/apppid.vbs none";
				}else {
					return null;
				}
			
			// A null or empty name list gives an empty list without running the script.
			if (processNames == null || processNames.size()==0)
				return new ArrayList();

			ArrayList outputLst = getCommandOutputLines(command);
			if (outputLst == null)
				{
					return null;
				}			

			int size =outputLst.size();
	
			ArrayList pidList=new ArrayList();
			
			String pidVal = "";
			String pName;
			int processSize = processNames.size();
			
			for(int i=0; i<size; i++)
				{
					String tmpoutput=(String)outputLst.get(i);
					
					if (tmpoutput == null)
						{
							continue;
						}
					
					tmpoutput = tmpoutput.trim();
					// Each line is: executable name#~#pid#~#ppid
					tmpoutput = tmpoutput.toLowerCase();
					
					for (int j=0; j<processSize; j++)
						{
							pName = (String)processNames.get(j);
							
							if (pName == null || pName.trim().length() == 0)
								continue;
							
							pName = pName.toLowerCase();
							
							// This is a substring match anywhere in the line, so "note" also
							// matches "notepad.exe". The break means a line adds at most one pid,
							// even if several names match it.
							if (tmpoutput.indexOf(pName) >= 0)
								{
									ArrayList strTok = myTokenizer(tmpoutput, "#~#");
									// A line with fewer than three fields skips only this name;
									// the next name is still tried against the same line.
									if (strTok == null || strTok.size() < 3)
										continue;
									pidVal = (String)strTok.get(1);
									if (pidVal != null)
										pidList.add(pidVal);
									break;
								}			
						}
				}
			return pidList;
		}
		
	/**
	 * Case-insensitive substring search for processName in a process listing. On Windows the
	 * listing comes from apppid.vbs and the pid is its second "#~#" field; elsewhere it comes from
	 * "ps -e -o pid,args", or from the install's processlist.sh on HP-UX. Only pids that parse as
	 * a long are returned, and null means the listing produced no result.
	 */
	public ArrayList getPid(String processName)
		{
			String command = "";
			
			// processName must not be null. Upper-casing both it and every output line makes the
			// match ignore case.
			processName = processName.toUpperCase();
			
			if (isWindows)
				{
					command = "cscript.exe "+EgInstallInfo.getInstallDir()+"/lib/apppid.vbs none";
				}else {
					command = "ps -e -o pid,args";

					if (isHpux)
						{
							command = EgInstallInfo.getInstallDir()+"/bin/processlist.sh";
						}
				}
			
			ArrayList commandOp = getCommandOutputLines(command);
			if (commandOp == null)
				{
					return null;
				}
			
			int size = commandOp.size();
			ArrayList result = new ArrayList();
			String tmpoutput=null;
			
			for(int i=0; i<size; i++)
				{
					tmpoutput=(String)commandOp.get(i);
					
					if (tmpoutput == null)
						{
							continue;
						}
					
					tmpoutput = tmpoutput.trim().toUpperCase();
					
					if (hitDebug)
						{
							System.out.println("Apppid Line ==> " + tmpoutput);
						}
					
					if (tmpoutput.indexOf(processName) >= 0)
						{
							if (isWindows)
								{
									// Each line is: executable name#~#pid#~#ppid
									ArrayList strTok = myTokenizer(tmpoutput, "#~#");
									if (strTok == null || strTok.size () < 3)
										{
											continue;
										}

									String pName = (String)strTok.get(1);

									if (pName != null)
										{
											try
												{
													pName = pName.trim();
													Long pidNum = Long.parseLong(pName);
													result.add(pName);
												}catch(Exception e){}
										}			
								}else
								{
									// A trimmed ps line looks like "4120 /usr/bin/java -jar
									// app.jar". The pid is the text before the first space, and
									// the name must appear in the rest, so a line whose pid merely
									// contains the name's characters is not returned.
									int index=tmpoutput.indexOf(" ");
									if (index<0)
										{
											continue;
										}

									String pid = tmpoutput.substring(0, index);
									String data = tmpoutput.substring(index+1);
									index = data.indexOf(processName);
									if (index<0)
										{
											continue;															
										}

									try
										{
											pid = pid.trim();
											// Parsing only checks that the pid is numeric; the
											// string form is what gets added.
											Long pidNum = Long.parseLong(pid);
											result.add(pid);
										}catch(Exception e){}
								}
						}
				}
			
			if (hitDebug)
				{
					System.out.println("[EgUtilities].getPid() ===> Return pidVal ===>"+result);
				}

			return result;
		}


	/**
	 * Runs pgm with stdout and stderr drained on two reader threads and returns [stdout lines,
	 * stderr lines]. timeout is in seconds: slept grows by 3 per stdout poll, so timeout 10 gives
	 * up at the fourth poll, when slept reaches 12. On a stdout timeout the reader is stopped,
	 * processes matching process are killed, and null is returned.
	 */
	public ArrayList getExecOutputLines(String pgm, long timeout, String process)
		{
			BufferedReader[] bfReaderObjArr = null;

			long slept=0, sleep=3;

			ArrayList retArrList=new ArrayList();
			ArrayList outputList = null;
			ArrayList errorList =null;
			
			outputList = new ArrayList();
			errorList = new ArrayList();
	
			try
				{
					if (isWindows)
						{
							bfReaderObjArr = executeProgramOnWindows(pgm, true);
						}else if (isLinux || isSolaris || isAix || isHpux || isOsf1){
							bfReaderObjArr = executeProgramOnUnix(pgm, true);	
						}else {
							bfReaderObjArr = executeProgramOnUnix(pgm, true);
						}

					// If the launcher returned null, this line throws, and the generic catch below
					// makes the method return null.
					EgStreamReaderThread tout=new EgStreamReaderThread(bfReaderObjArr[0]);
					EgStreamReaderThread terr=new EgStreamReaderThread(bfReaderObjArr[1]);
					if (tout != null)
						tout.start();
					if (terr != null)
						terr.start();
					while (tout != null && tout.done==false)
						{
							Thread.sleep(1000*sleep);
							slept+=sleep;
							// slept counts seconds while Thread.sleep takes milliseconds, so each
							// 1000*sleep pause adds sleep to slept.
							if(slept > timeout)
								{
									// stdout did not finish in time: stop the reader, kill the process and give up
									tout.done = true;
									tout.join(1000);
									try
										{
											tout.interrupt();
											Thread.yield();
											tout.stop();
										}catch(Exception ex){}
									if (p != null)
										{
											if (process != null && process.length() > 0)
												{
													// getPid runs only here, after the timeout, so the
													// pid list reflects the processes still running at
													// that moment.
													ArrayList pids = getPid(process);
													if (pids != null && pids.size() > 0)
														{
															killProcesses(pids);
														}
												}
											closeStreams(p);
											p = null;
										}
									return null;
								}
						}
					// stderr polling continues the same slept total, so time spent waiting for
					// stdout counts against the stderr budget. A stderr timeout does not return;
					// it drops terr, and the method still returns stdout with an empty error list.
					sleep=2;
					while (terr != null && terr.done==false)
						{
							Thread.sleep(1000*sleep);
							slept+=sleep;
							if(slept > timeout)
								{
									terr.done = true;
									terr.join(1000);
									terr.interrupt();
									Thread.yield();
									terr.stop();
									if (p != null)
										{
											closeStreams(p);
											if (process != null && process.length() > 0)
												{
													ArrayList pids = getPid(process);
													if (pids != null && pids.size() > 0)
														{
															killProcesses(pids);
															outputList = new ArrayList();
														}
												}
											p = null;
										}
									terr = null;
								}
						}
					// p is null here only after a stderr timeout. Otherwise the child is awaited
					// before the readers are joined, so their data is complete.
					if (p != null)
						{
							p.waitFor();
						}
					if (tout != null)
						{
							tout.join();
							outputList = tout.getData();
						}
					if (terr != null)
						{
							terr.join();
							errorList = terr.getData();
						}
					if (outputList != null) {
						retArrList.add(outputList);
					}
					if (errorList != null) {
						retArrList.add(errorList);
					}

					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}
					return retArrList;
				}
			catch (InterruptedException ex){
				return null;
			}
			catch (Exception e){
				if (p!=null)
					{
						closeStreams(p);
						p = null;
					}
				e.printStackTrace();
			}
			bfReaderObjArr=null;
			return null;
		}

	/**
	 * Same polling and timeout handling as the three-argument form, plus debug traces. debugFlag
	 * is copied into hitDebug and stays in effect for later calls on this instance. Both lists
	 * start null, so after a stderr timeout only the stdout list is returned and the result has
	 * one element.
	 */
	public ArrayList getExecOutputLines(String pgm, long timeout, String process,boolean debugFlag)
		{
			hitDebug = debugFlag;
			long slept=0, sleep=3;
			ArrayList retArrList=new ArrayList();
			BufferedReader[] bfReaderObjArr = null;

			/*
				CALL getPid ONLY WHEN YOU KILL THE PROCESS
				THIS IS TO AVOID THE STALE STATE
			*/
			
			ArrayList outputList = null;
			ArrayList errorList =null;
			
			if (hitDebug)
				{
					System.out.println("[EgUtilities] Command to Execute ==> "+pgm);
				}

			try
				{
					if (isWindows) {
						if (hitDebug)
							System.out.println("[EgUtilities] Before calling executeProgram on Windows ");
						bfReaderObjArr = executeProgramOnWindows(pgm, true);
						if (hitDebug)
							System.out.println("[EgUtilities] After calling executeProgram on Windows ");
					}else if (isLinux || isSolaris || isAix || isHpux || isOsf1){
						bfReaderObjArr = executeProgramOnUnix(pgm, true);
					}else {
						bfReaderObjArr = executeProgramOnUnix(pgm, true);
					}

					EgStreamReaderThread tout=new EgStreamReaderThread(bfReaderObjArr[0],hitDebug);
					EgStreamReaderThread terr=new EgStreamReaderThread(bfReaderObjArr[1],hitDebug);
					tout.start();
					terr.start();
					sleep=3;
					while (tout.done==false)
						{
							if (hitDebug)
								System.out.println("[EgUtilities] ===> out stream while loop");
							
							Thread.sleep(1000*sleep);
							slept+=sleep;
							
							if (hitDebug)
								System.out.println("[EgUtilities] ===>Timeout happened in Out stream "+slept+" seconds over");

							if(slept > timeout)
								{
									if (hitDebug)
										System.out.println("[EgUtilities] =============TIMEOUT COMPLETED=============== FOR COMMAND ==> "+pgm);
									tout.done = true;
									tout.join(1000);
									try
										{
											tout.interrupt();
											Thread.yield();
											tout.stop();
										}catch(Exception ex){}
									if (p != null)
										{
											if (process != null && process.length() > 0)
												{
													if (hitDebug)
														System.out.println("[EgUtilities] ===> Call getPid() ");

													ArrayList pids = getPid(process);
												
													if (hitDebug)
														System.out.println("[EgUtilities] ===> Pid Value "+pids);
													
													if (pids != null && pids.size() > 0)
														{
															killProcesses(pids);
														}
												}
											
											if (hitDebug)
												System.out.println("[EgUtilities] ===> Out Stream Process Destroyed ");

											closeStreams(p);
											p = null;
										}

									if (p != null)
										{
											if (hitDebug)
												System.out.println("[EgUtilities] ===> Out Stream Process have not been Destroyed");
										}
									tout = null;
									bfReaderObjArr=null;
									return null;
								}

							if (hitDebug)
								System.out.println("[EgUtilities] ===> out stream while loop end");
						}

					sleep=2;

					while (terr != null && terr.done==false)
						{
							if (hitDebug)
								System.out.println("[EgUtilities] ===> Error stream while loop");
							
							Thread.sleep(1000*sleep);
							slept+=sleep;
							
							if(slept > timeout)
								{
									if (hitDebug)
										System.out.println("[EgUtilities] ===> Timeout happened in error stream");

									terr.done = true;
									terr.join(1000);
									terr.interrupt();
									Thread.yield();
									terr.stop();
									if (p != null)
										{
											closeStreams(p);

											if (process != null && process.length() > 0)
												{
													if (hitDebug)
														System.out.println("[EgUtilities] ===> Call getPid() ");

													ArrayList pids = getPid(process);
												
													if (hitDebug)
														System.out.println("[EgUtilities] ===> Pid Value "+pids);
													
													if (pids != null && pids.size() > 0)
														{
															killProcesses(pids);
														}
												}
											if (hitDebug)
												System.out.println("[EgUtilities] ===> Error Stream Process Destroyed ");

											p = null;
										}
									terr = null;
								}
						}

					if (hitDebug)
						System.out.println("[EgUtilities] ===> Wait For");

					if (p != null)
						p.waitFor();
	
					if (tout != null)
						{
							tout.join();
							outputList = tout.getData();
						}
					if (terr != null)
						{
							terr.join();
							errorList = terr.getData();
						}

					if (outputList != null)
						retArrList.add(outputList);
					if (errorList != null)
						retArrList.add(errorList);
					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}

					bfReaderObjArr=null;
					return retArrList;
				}
			catch (InterruptedException ex)
				{
				}
			catch (Exception e)
				{
					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}
					e.printStackTrace();
				}

			// hitDebug is put back to false only on the failure paths; a successful return leaves
			// debugFlag in force.
			hitDebug=false;
			bfReaderObjArr=null;
			return null;
		}

	/**
	 * The untimed runner behind most helpers here. On a non-ENU Windows it hands pgm to the
	 * encoding overload, using the global encoding or else the first cmdEncodings entry whose key
	 * occurs in pgm. Otherwise it runs pgm through the platform launcher, waits for exit and
	 * returns [stdout lines, stderr lines], or null on failure.
	 */
	public ArrayList getExecOutputLines(String pgm)
		{
			ArrayList retArrList=new ArrayList();
			BufferedReader[] bfReaderObjArr = null;
			try
				{
					if (isWindows)
						{
							// osLanguage "en" set from getUserLanguage is not "ENU", so this
							// branch runs for it too.
							if(osLanguage != null && !osLanguage.equals("ENU") ) {
								if (encoding !=  null) {
									return getExecOutputLines(pgm,encoding);
								}else {
									if (cmdEncodings != null && cmdEncodings.size() > 0) {
										Enumeration enm = cmdEncodings.keys();
										while (enm.hasMoreElements()) {
											String key = (String)enm.nextElement();
											int index =pgm.indexOf(key);
											// Keys match as plain substrings anywhere in the
											// command, so a key "ipconfig" also matches "cmd.exe
											// /c ipconfig /all".
											if (index >= 0) {
												String cmdValue =(String)cmdEncodings.get(key);
												if (cmdValue != null) {
													return getExecOutputLines(pgm,cmdValue);
												}
											}
										}
										bfReaderObjArr = executeProgramOnWindows(pgm, true);
									}else {
										bfReaderObjArr = executeProgramOnWindows(pgm, true);
									}
								}
							}else {
								bfReaderObjArr = executeProgramOnWindows(pgm, true);
							}
						}else if (isLinux || isSolaris || isAix || isHpux || isOsf1){
							bfReaderObjArr = executeProgramOnUnix(pgm, true);
						}else {
							bfReaderObjArr = executeProgramOnUnix(pgm, true);
						}

					EgStreamReaderThread tout=new EgStreamReaderThread(bfReaderObjArr[0]);
					EgStreamReaderThread terr=new EgStreamReaderThread(bfReaderObjArr[1]);
					tout.start();
					terr.start();
					// An interrupted wait sets the interrupt flag again, so the join below throws
					// InterruptedException. The catch then destroys the process and returns null.
					try {
						p.waitFor();
					}catch(Exception ex){ Thread.currentThread().interrupt(); }
					tout.join();
					terr.join();
					
					ArrayList outputList = tout.getData();
					ArrayList errorList = terr.getData();

					retArrList.add(outputList);
					retArrList.add(errorList);

					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}

					bfReaderObjArr=null;
					return retArrList;
				}
			catch (InterruptedException ex)
				{
					closeStreams(p);
					p = null;
					Thread.currentThread().interrupt();
				}
			catch (Exception e)
				{
					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}
					e.printStackTrace();
				}

			bfReaderObjArr=null;
			return null;
		}

	/**
	 * Writes data serialized to the child's stdin, reads stdout as objects through
	 * EgObjectReaderThread and stderr as lines. Returns [output data, stderr lines], or null on
	 * failure; unlike the line methods it never consults the encoding settings.
	 */
	public ArrayList getExecOutputObject(String pgm, Object data)
		{
			ArrayList retArrList=new ArrayList();
			InputStream[] inArr = null;

			try
				{
					if (isWindows)
						{
							inArr = executeProgramOnWindows(pgm, data);
						}else if (isLinux || isSolaris || isAix || isHpux || isOsf1){
							inArr = executeProgramOnUnix(pgm, data);
						}else {
							inArr = executeProgramOnUnix(pgm, data);
						}

					EgObjectReaderThread tout=new EgObjectReaderThread(inArr[0]);
					EgStreamReaderThread terr=new EgStreamReaderThread(inArr[1]);

					tout.start();
					terr.start();

					p.waitFor();

					tout.join();
					terr.join();
					
					ArrayList outputList = tout.getData();
					ArrayList errorList = terr.getData();

					retArrList.add(outputList);
					retArrList.add(errorList);

					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}

					return retArrList;				
				}
			catch (InterruptedException ex)
				{
				}
			catch (Exception e)
				{
					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}
					e.printStackTrace();
				}
			
			return null;
		}

	/**
	 * Decodes with enc on Windows, using the platform default when enc is null or empty; the Unix
	 * launchers ignore enc and follow useUTF8. If EgStreamReaderThread.reRun is set after the
	 * first run, the command runs a second time through executeProgramOnWindows with its default
	 * decoding, and that second result replaces the first.
	 */
	public ArrayList getExecOutputLines(String pgm, String enc)
		{
			ArrayList retArrList=new ArrayList();
			BufferedReader[] bfReaderObjArr = null;

			if(enc==null || enc.length()==0){
				enc=defaultEncoding;
			}
			
			try
				{
					if (isWindows) {
						bfReaderObjArr = executeProgramOnWindows(pgm, true, enc);
					}else if (isLinux || isSolaris || isAix || isHpux || isOsf1){
						bfReaderObjArr = executeProgramOnUnix(pgm, true);						
					}else {
						bfReaderObjArr = executeProgramOnUnix(pgm, true);
					}
					
					EgStreamReaderThread tout=new EgStreamReaderThread(bfReaderObjArr[0]);
					EgStreamReaderThread terr=new EgStreamReaderThread(bfReaderObjArr[1]);
					tout.start();
					terr.start();
					
					p.waitFor();
					
					tout.join();
					terr.join();
					
					ArrayList outputList = tout.getData();
					ArrayList errorList = terr.getData();
					
					// reRun is a static flag of the reader class, read here only after both
					// first-run readers have been joined.
					if(EgStreamReaderThread.reRun==true)
						{
							bfReaderObjArr = executeProgramOnWindows(pgm, true);
							
							tout=new EgStreamReaderThread(bfReaderObjArr[0]);
							terr=new EgStreamReaderThread(bfReaderObjArr[1]);
							tout.start();
							terr.start();
							p.waitFor();
							tout.join();
							terr.join();
							outputList = tout.getData();
							errorList = terr.getData();
						}

					retArrList.add(outputList);
					retArrList.add(errorList);
					
					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}

					return retArrList;
				}
			catch (InterruptedException ex)
				{
				}
			catch (Exception e)
				{
					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}
					e.printStackTrace();
				}
			
			return null;
		}

	/**
	 * On a non-ENU Windows it hands off to the encoding overload with the global encoding, which
	 * falls back to the platform default when encoding is null. Otherwise Windows runs only pgm[0]
	 * through cmd.exe, while other systems exec the whole array.
	 */
	public ArrayList getExecOutputLines(String[] pgm)
		{
			ArrayList retArrList=new ArrayList();
			BufferedReader[] bfReaderObjArr = null;
			
			try
				{
					if (isWindows){
						if(osLanguage != null && !osLanguage.equals("ENU") ) { 
							return getExecOutputLines(pgm,encoding);
						}else {
							bfReaderObjArr = executeProgramOnWindows(pgm[0], true);
						}
					}else {
						bfReaderObjArr = executeProgramOnUnix(pgm, true);
					}
					
					EgStreamReaderThread tout=new EgStreamReaderThread(bfReaderObjArr[0]);
					EgStreamReaderThread terr=new EgStreamReaderThread(bfReaderObjArr[1]);
					tout.start();
					terr.start(); 
					p.waitFor();
					tout.join();
					terr.join();
					ArrayList outputList = tout.getData();
					ArrayList errorList = terr.getData();
					retArrList.add(outputList);
					retArrList.add(errorList);
					
					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}

					return retArrList;	        
				}
			catch (InterruptedException ex)
				{
				}
			catch (Exception e)
				{
					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}
					e.printStackTrace();
				}
			
			return null;
		}
	
	/**
	 * Windows runs only pgm[0], decoded with enc or the platform default; Linux, Solaris, AIX and
	 * HP-UX exec the whole array. A set reRun flag repeats the run through executeProgramOnWindows
	 * with default decoding.
	 */
	public ArrayList getExecOutputLines(String[] pgm, String enc)
		{
			ArrayList retArrList=new ArrayList();
			BufferedReader[] bfReaderObjArr = null;

			if(enc==null || enc.equals("")) {
				enc=defaultEncoding;
			}
			
			try
				{
					if (isWindows) {
						bfReaderObjArr = executeProgramOnWindows(pgm[0], true, enc);
					}else if (isLinux || isSolaris || isAix || isHpux){
						bfReaderObjArr = executeProgramOnUnix(pgm, true);
					}
					EgStreamReaderThread tout=new EgStreamReaderThread(bfReaderObjArr[0]);
					EgStreamReaderThread terr=new EgStreamReaderThread(bfReaderObjArr[1]);
					tout.start();
					terr.start();
					p.waitFor();
					tout.join();
					terr.join();
					
					ArrayList outputList = tout.getData();
					ArrayList errorList = terr.getData();				
					
					if(EgStreamReaderThread.reRun==true)
						{
							bfReaderObjArr = executeProgramOnWindows(pgm[0], true);
							
							tout=new EgStreamReaderThread(bfReaderObjArr[0]);
							terr=new EgStreamReaderThread(bfReaderObjArr[1]);
							tout.start();
							terr.start();
							p.waitFor();
							tout.join();
							terr.join();
							outputList = tout.getData();
							errorList = terr.getData();					
						}
	
					retArrList.add(outputList);
					retArrList.add(errorList);
					
					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}

					return retArrList;
				}
			catch (InterruptedException ex)
				{
				}
			catch (Exception e)
				{
					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}
					e.printStackTrace();
				}
			return null;
		}
	
	/**
	 * Uses the Unix launcher with the replacement environment envp on any OS, without an encoding
	 * lookup, and returns [stdout lines, stderr lines] or null.
	 */
	public ArrayList getExecOutputLinesForUnix(String pgm, String[] envp)
		{
			ArrayList retArrList=new ArrayList();
			
			BufferedReader[] bfReaderObjArr = null;

			try
				{
					bfReaderObjArr = executeProgramOnUnix(pgm, envp, true);
					EgStreamReaderThread tout=new EgStreamReaderThread(bfReaderObjArr[0]);
					EgStreamReaderThread terr=new EgStreamReaderThread(bfReaderObjArr[1]);
					tout.start();
					terr.start();
					p.waitFor();
					tout.join();
					terr.join();
					
					ArrayList outputList = tout.getData();
					ArrayList errorList = terr.getData();
	
					retArrList.add(outputList);
					retArrList.add(errorList);
					
					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}

					return retArrList;
				}
			catch (InterruptedException ex)
				{
				}
			catch (Exception e)
				{
					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}
					e.printStackTrace();
				}
			
			return null;
		}

	// Logging related functions
	public void setLogFile(String fileName)
		{
			s_logFileName=fileName;
		}

	/**
	 * Opens the log in append mode; returns false when no name is set or the FileWriter cannot be
	 * created.
	 */
	private boolean openLogFile()
		{
			if(s_logFileName==null || s_logFileName.equals(""))
				return false;

			try
				{
					logWriter = new PrintWriter(new FileWriter(s_logFileName, true));
					return true;
				}
			catch(Exception e)
				{
					System.err.println("Cannot open log file ");
					return false;
				}
		}

	private boolean closeLogFile()
		{
			try
				{
					if(logWriter!=null)
						{
							logWriter.close();
							logWriter = null;
						}
					return true;
				}
			catch (Exception e)
				{
					return false;
				}
		}

	/**
	 * Writes one line "date level entity: message", with the date in the dd/MM/yyyy HH:mm:ss
	 * pattern, for example "<date> ERROR EgUtilities: Exec Failed". The file is opened and closed
	 * around every line, so no handle stays open between calls.
	 */
	public void logToLogFile(String loglevel, String entity, String logmsg)
		{
			if (!b_loggerDebug)
				return ;    		
			
			if (!openLogFile())
				{
					System.out.println("First open the log file by calling openLogFile(filename) method");
					System.err.println("First open the log file by calling openLogFile(filename) method");
				}else
				{
					if(logWriter != null)
						{
							String Dt = getDateInDefaultFormat();
							String msg = Dt + " " + loglevel + " " + entity + ": " + logmsg;
							logWriter.println(msg);
							logWriter.flush();
							//close log file
							closeLogFile();
						}
					else
						{
							System.out.println("First open the log file by calling openLogFile(filename) method");
							System.err.println("First open the log file by calling openLogFile(filename) method");
						}
				}
		}

	public String getDateInDefaultFormat()
		{
			return getDateInFormat(null);
		}

	/**
	 * Formats the current time with the given SimpleDateFormat pattern, or with dd/MM/yyyy
	 * HH:mm:ss when type is null or empty. An invalid pattern makes the constructor throw, and the
	 * method then returns null. Each call builds its own formatter, so concurrent callers never
	 * share one.
	 */
	public String getDateInFormat(String type)
		{
			String format="dd/MM/yyyy HH:mm:ss";
			
			if(type != null && type.length() > 0)
				format = type;

			SimpleDateFormat sdf=null;
	
			try
				{
					sdf = new SimpleDateFormat(format);
					return sdf.format(new Date());
				}
			catch(Exception e)
				{
				}
			
			return null;
		}

	/**
	 * Replaces every non-overlapping occurrence of searchFor, scanning left to right. A null or
	 * empty input or search string, a null replacement, or a string with no match returns strObj
	 * itself.
	 */
	public String replace(String strObj, String searchFor, String replaceBy)
		{
			if (strObj == null || strObj.length()==0){
				return strObj;
			}
			
			if (searchFor == null || searchFor.length()==0 || replaceBy == null){
				return strObj;
			}	
				
			final int len = searchFor.length();
			int idx = 0;
			if((idx = strObj.indexOf(searchFor, idx)) < 0)
				{
					return strObj;
				}	    
	
			final int repLen = replaceBy.length();
			// Capacity grows by 16 times the length increase per match: replacing "a" with "abc"
			// in a 10-character string reserves 10 + 2*16 = 42 characters. Shorter replacements
			// reserve just the original length.
			final int dLen = repLen - len;
			final int newLenOffset = dLen < 0 ? 0 : dLen;
			final int newLenInc = 16;
	
			StringBuilder sb = new StringBuilder(strObj.length()+( newLenOffset) * newLenInc);
			int pidx = 0;
			// Each pass copies the text from the end of the previous match up to this match, then
			// the replacement, so "a.b.c" with "." replaced by "::" gives "a::b::c". Searching
			// resumes after the match, so "aaa" with "aa" replaced by "b" gives "ba".
			do {
				sb.append(strObj, pidx, idx).append(replaceBy);
				pidx = idx + len;
			} while((idx = strObj.indexOf(searchFor, idx + len)) >= 0);
			sb.append(strObj, pidx, strObj.length());

			return sb.toString();
		}
			
	/**
	 * Returns System.currentTimeMillis when it is above the last value returned, storing it as the
	 * new floor. A reading equal to the floor is returned without updating it. A reading below it
	 * triggers a busy re-read loop; after about twenty failed re-reads it prints an error, resets
	 * the floor to 0 and returns -1.
	 */
	public long getSystemUTCDate()
		{
			long syst=-1;
			try
				{
					syst=System.currentTimeMillis();
					// Check if the time from system is okie...
					if (syst > prev_time)
						{
							prev_time=syst;
							time_flag=0;
							return syst;
						}
	    
					while (prev_time > syst) // OS Time had gone bad just try to recover
						{
							syst=System.currentTimeMillis();
							if (syst > prev_time)
								{
									prev_time=syst;
									time_flag=0;
									return syst;
								}
							time_flag++;
							if (time_flag > 20) // Time had perished
								{
									fsop("getSystemUTCDate:Invalid SystemTime from java");
									time_flag=-1;
									prev_time=0L;
									return -1;
								}
						}
				}
			catch (Exception e)
				{
					fsop("getSystemUTCDate:GONE CASE IN System.currentTimeMillis");
					time_flag=-1;
					syst=-1;     
				}
	
			return syst;
		}

	/**
	 * The clock reading plus time_diff, or -1 when getSystemUTCDate failed.
	 */
	public long egetUTCDate()
		{
			long dt=getSystemUTCDate();
			if (dt != -1)
				{
					return dt + time_diff;
				}else
				{
					fsop("egetUTCDate:Invalid Date");
				}
			return -1;
		}


	/**
	 * Sleeps until utc_delta milliseconds of egetUTCDate time have passed, sleeping again for any
	 * remainder after an early wakeup. Every sleep is at least 100 ms, so a remaining 30 ms
	 * becomes 100; a zero or negative delta returns at once, and interrupts are ignored.
	 */
	public void suspendForPeriod(long utc_delta)
		{
			long endTime = egetUTCDate() + utc_delta;
			while (utc_delta > 0)
				{
					if (utc_delta < 100)
						utc_delta = 100;
					try
						{
							Thread.sleep(utc_delta);
						}catch(Exception ex){}
					utc_delta = endTime - egetUTCDate();
				}
		}

	/**
	 * Checks util.done every 250 ms, with the last step cut to what remains, and returns true once
	 * it is set. When timespent reaches timeout milliseconds, it interrupts and stops the thread
	 * and returns false; with timeout 600 it sleeps 250, 250 and 100 ms and then gives up. Also
	 * overwrites the timeout field.
	 */
	public boolean checkForTimeout(EgCheckConnUtil util, long timeout)
		{
			long sleeptime = 250, timespent = 0;
			
			this.timeout=timeout;
			do
				{
					suspendForPeriod(sleeptime);
					if (util.done==true)   // Done Operation
						{
							return true;
						}

					timespent += sleeptime;
					if (timespent >= this.timeout)
						{
							// timeout, stop the thread
							util.interrupt();
							Thread.yield();
							util.stop();
							return false;
						}

					sleeptime = Math.min(250, this.timeout - timespent);
				}while (sleeptime > 0);
			
			util.interrupt();
			Thread.yield();
			util.stop();
			
			return false;
		}

	/**
	 * Keys and values must be Strings, since both are cast.
	 */
	public void printHashtable(Hashtable h)
		{
			if (h == null || h.size()==0)
				{
					fsop("The Hashtable is null or empty");
					return;
				}
			
			Enumeration enm = h.keys();
			fsop("Key:Value pairs follow below for the hastable");
			while (enm.hasMoreElements())
				{
					String key = (String)enm.nextElement();
					String val = (String)h.get(key);
					fsop(key+":"+val);
				}
		}

	/**
	 * True only for strings that Integer.parseInt accepts, such as "-42" or "+7". Anything
	 * containing '.' is rejected first, and values outside the int range, such as "3000000000",
	 * return false. str must not be null.
	 */
	public boolean isNumber(String str)
		{
			if(str.indexOf(".") >= 0)
				return false;

			try
				{
					int i = Integer.parseInt(str);
					return true;
				}catch(NumberFormatException nfe){}
			return false;
		}		

	public boolean isIPAddress(String str)
		{
			String tmp="";
			int count = 0;

			if (str == null || str.length()==0)
				return false;

			int len = str.length();
			for (int i=0; i<len; i++)
				{
					tmp = "" + str.charAt(i);
					if (tmp.equals("."))
						{
							count++;
						}
				}

			if (count != 3)
				{
					return false;
				}

			for (int j=0; j<len; j++)
				{
					tmp = "" + str.charAt(j);
					if (!(tmp.equals("0") || tmp.equals("1") || tmp.equals("2")
						|| tmp.equals("3") || tmp.equals("4") || tmp.equals("5")
						|| tmp.equals("6") || tmp.equals("7") || tmp.equals("8")
						|| tmp.equals("9") || tmp.equals(".")))
						{
							return false;
						}
				}

			return true;
		}

	/**
	 * Points System.out for the whole JVM at the file, in append mode; returns false, leaving
	 * System.out unchanged, if the file cannot be opened.
	 */
	public boolean setSystemOut(String filename)
		{
			try
				{
					System.setOut(new PrintStream(new FileOutputStream(filename, true)));
				}catch(Exception e)
				{
					return false;
				}
			return true;
		}

	public boolean setSystemErr(String filename)
		{
			try
				{
					System.setErr(new PrintStream(new FileOutputStream(filename, true)));
				}catch(Exception e)
				{
					return false;
				}

			return true;
		}

	/**
	 * Upper-cases both strings and searches. A null or empty argument gives -1, including an empty
	 * val, for which indexOf would give 0.
	 */
	public int indexOfIgnoreCase(String str, String val)
		{
			if (str == null || str.length()==0)
				return -1;

			if (val == null || val.length()==0)
				return -1;
	
			return (str.toUpperCase()).indexOf(val.toUpperCase());
		}

	/**
	 * Destroys the last child started by this instance. The launchers that return readers leave p
	 * set, and calling this is how that child gets released.
	 */
	public void destroyProcess()
		{
			if(p != null)
				{
					closeStreams(p);
					p = null;
				}
		}			

	/**
	 * Uses the Unix launcher on any OS with no encoding lookup. An interrupt also lands in the
	 * generic catch, so it too returns null after destroying the process.
	 */
	public ArrayList getExecOutputLinesForUnix(String pgm)
		{
			ArrayList retArrList=new ArrayList();
			BufferedReader[] bfReaderObjArr = null;
			try
				{
					bfReaderObjArr = executeProgramOnUnix(pgm, true);
					EgStreamReaderThread tout=new EgStreamReaderThread(bfReaderObjArr[0]);
					EgStreamReaderThread terr=new EgStreamReaderThread(bfReaderObjArr[1]);
					tout.start();
					terr.start();
					p.waitFor();
					tout.join();
					terr.join();
					
					ArrayList outputList = tout.getData();
					ArrayList errorList = terr.getData();

					retArrList.add(outputList);
					retArrList.add(errorList);
			
					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}

					return retArrList;
				}
			catch (Exception e)
				{
					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}

					e.printStackTrace();
				}
			return null;
		}

	/**
	 * Returns stdout lines only, or null.
	 */
	public ArrayList getCommandOutputLines(String command)
		{
			return getCommandOutputLines(command,false);
		}

	/**
	 * A command with a '|' after its first character, or any command when debug is true, runs as
	 * "<sh> -c command" so the shell handles the pipe. Other commands go through
	 * getExecOutputLines and return its stdout list, or null. The shell path returns the stdout
	 * lines read before any failure, and leaves stderr unread.
	 */
	public ArrayList getCommandOutputLines(String command, boolean debug)
		{
			boolean shellCommand = ((command.indexOf("|") > 0 ) || debug);
		
			if (!shellCommand)
				{
					ArrayList retVal = getExecOutputLines(command);
					if (retVal == null || retVal.size() == 0)
						{
							return null;
						}
					return (ArrayList)retVal.get(0);
				}
		
			String shell = getShell();
			// The shell path comes from getShell; when that lookup fails it is a single space, and
			// exec then fails into the catch below.
			String[] shellCommandArgs={shell,"-c",command};
	
			ArrayList commandOutput = new ArrayList(); 
	
			BufferedReader br = null;
			// This local p shadows the field, so the shell path never touches the instance's
			// process slot.
			Process p = null;
	
			Runtime r = Runtime.getRuntime();
	
			try
				{
					p = r.exec (shellCommandArgs);

					if (useUTF8)
						br = new BufferedReader(new InputStreamReader(p.getInputStream(),"UTF-8"));
					else 		
						br = new BufferedReader(new InputStreamReader(p.getInputStream()));
				
					String line = null;
					while((line = br.readLine())!=null)
						{
							commandOutput.add(line);
						}
	
					br.close();
					closeStreams(p);
				}catch(Exception e)
				{
					e.printStackTrace();
					try
						{
							br.close();
						}
					catch(Exception ex){}
					try
						{
							closeStreams(p);
						}catch(Exception ex){}
				}
	
			return commandOutput;
		}

	/**
	 * When both showstderr and shell mode apply, stdout is read to the end and only then stderr,
	 * and [stdout lines, stderr lines] is returned. Otherwise it returns the full two-list result
	 * of getExecOutputLines, whereas the two-argument form returns stdout alone.
	 */
	public ArrayList getCommandOutputLines(String command, boolean debug, boolean showstderr)
		{
			boolean shellCommand = ((command.indexOf("|") > 0 ) || debug);
		
			if (showstderr && shellCommand)
				{
					String shell = getShell();
					String[] shellCommandArgs={shell,"-c",command};
	
					ArrayList commandOutput = new ArrayList(); 
					ArrayList commandError = new ArrayList(); 
	
					BufferedReader br = null;
					Process p = null;
	
					Runtime r = Runtime.getRuntime();
	
					try
						{
							p = r.exec (shellCommandArgs);

							if (useUTF8)
								br = new BufferedReader(new InputStreamReader(p.getInputStream(),"UTF-8"));
							else 		
								br = new BufferedReader(new InputStreamReader(p.getInputStream()));
				
							String line = null;
							while((line = br.readLine())!=null)
								{
									commandOutput.add(line);
								}
							br.close();
							if (useUTF8)
								br = new BufferedReader(new InputStreamReader(p.getErrorStream(),"UTF-8"));
							else		
								br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				
							line = null;
							while((line = br.readLine())!=null)
								{
									commandError.add(line);
								}
	
							br.close();
							closeStreams(p);
						}catch(Exception e)
						{
							e.printStackTrace();
							try
								{
									br.close();
								}
							catch(Exception ex){}
							try
								{
									closeStreams(p);
								}catch(Exception ex){}
						}
			
					ArrayList maplist=new ArrayList();
					maplist.add(commandOutput);
					maplist.add(commandError);
					return maplist;
				}else {
					ArrayList retVal = getExecOutputLines(command);
					if (retVal == null || retVal.size() == 0)
						{
							return null;
						}
					return retVal;
				}
		}

	/**
	 * Returns the first stdout line of "/usr/bin/which sh", such as "/bin/sh", or a single space
	 * when the command fails or prints nothing.
	 */
	public String getShell()
		{
			String whichCommand = "/usr/bin/which sh";
			ArrayList stdout = getExecOutputLines(whichCommand);

			if (stdout == null || stdout.size() ==0)
				{
					System.out.println("Could not get shell....");
					return " ";
				}else
				{
					ArrayList stdout_text = (ArrayList)stdout.get(0);
					if (stdout_text == null || stdout_text.size()==0)
						return " ";

					return (String)stdout_text.get(0);
				}
		}


	public static void main(String args[])
		{
			// main may use the private constructor directly because it is inside the class.
			EgUtilities egU = new EgUtilities();
			String[] res = egU.getIpAddressesOfHost();
			for (int i=0;i<res.length;i++)
				{
					System.out.println(res[i]);
				}
		}
	
	/**
	 * Reloads the slot limit from the O365 config file when the file's modification time has
	 * advanced, creating the file first if it is absent. It then runs the PowerShell command while
	 * holding one slot taken by lock, and unlock releases the slot afterwards.
	 */
	public ArrayList getSyncExecOutputLinesForPSCommand(String pgm)
		{
			try
				{
					File file = new File(path);
					if ( !file.exists()) {
						file.createNewFile();      
					}
					long newTime = file.lastModified();

					// Reload the concurrency limit only when the config file has changed
					if( newTime > lastmodifiedtime) {
						
						// The time is stored before parsing, so a value that fails to parse keeps
						// the old limit until the file changes again.
						lastmodifiedtime = newTime ;
						IniFile ini = new IniFile(path,true);
						String concurrentScriptsCount =
							ini.getValue("O365_Settings","ConcurrentScriptsCount");
						if( concurrentScriptsCount != "" ) {
							// A non-numeric value throws NumberFormatException, which the catch
							// below reports without changing the limit.
							int temp = Integer.parseInt(concurrentScriptsCount.trim() );
							if( temp != maxO365Concurrent ) {
								maxO365Concurrent = temp;
							}
						} else {
							// The write-back is synchronized on the shared path string, so two
							// instances do not save the file at the same moment.
							synchronized(path) {
								ini.setValue("O365_Settings","ConcurrentScriptsCount",String.valueOf(maxO365Concurrent));
								ini.saveFile();
							}
						}
						
					}
				} catch( Exception e ) {
					e.printStackTrace();
				}
			
			// lock blocks until a slot is free. getExecOutputLinesForPSCommand returns null
			// instead of throwing on failure, so unlock is reached after failed runs too.
			lock();
			ArrayList retVal=getExecOutputLinesForPSCommand(pgm);
			unlock();
			
			return retVal;
		}
		
	/**
	 * Sleeps 50 ms at a time until inProgressO365Count is below maxO365Concurrent, then claims a
	 * slot. The first test only avoids taking the monitor while all slots are busy; the second
	 * test, made under the monitor, makes the claim atomic, so with a limit of 25 the 26th caller
	 * sleeps until an unlock.
	 */
	public void lock()
		{
			while(true)
				{
					if (inProgressO365Count < maxO365Concurrent) {
						synchronized(O365syncString)	
							{
								if (inProgressO365Count < maxO365Concurrent)
									{
										inProgressO365Count++;
										return;
									}
							}
					}
					try
						{
							Thread.sleep(50);
						}catch(Exception e){}
				}
		}
		
	/**
	 * Releases one slot. The count is clamped at 0, so an unlock without a matching lock cannot
	 * drive it negative.
	 */
	public void unlock()
		{
			synchronized(O365syncString)
				{
					inProgressO365Count--;
					if (inProgressO365Count < 0) {
						inProgressO365Count = 0;
					}
				}
		}

	public ArrayList getExecOutputLinesForPSCommand(String command)
		{
			// "none" selects the plain powershell command line without a console file.
			String powershellInterface = "none";
			return getExecOutputLinesForPSCommand(powershellInterface,command);
		}

	public ArrayList getExecOutputLinesForPSCommand(String command,String process, long timeout)
		{
			String powershellInterface = "none";
			return getExecOutputLinesForPSCommand(powershellInterface, command,process,timeout);
		}

	private String[] setArgumentsForPSCommand( String powershell,String command)
		{
			String signedScriptArg = "ByPass";
			if(isPSSignedScriptEnabled) {
				signedScriptArg="RemoteSigned";
			}
		
			return new String[]{
				"cmd.exe"," /c"," powershell"," -PSConsoleFile ",("\"" + powershell +"\""),
				(" -InputFormat none" + " -ExecutionPolicy " + signedScriptArg + " -Command "),("\"" + command +"\"")
			};
		}

	/**
	 * Same line without the console file: cmd.exe /c powershell -InputFormat none -ExecutionPolicy
	 * ByPass -Command "<command>", again with RemoteSigned when signed scripts are enabled.
	 */
	private String[] setArgumentsForPSCommand(String command)
		{
			String signedScriptArg = "ByPass";
			if(isPSSignedScriptEnabled) {
				signedScriptArg="RemoteSigned";
			}
			return new String[]{
				"cmd.exe"," /c"," powershell -InputFormat none -ExecutionPolicy " + signedScriptArg + " -Command ",
				("\"" + command +"\"")
			};
		}
	
	/**
	 * Untimed PowerShell run: waits for the child to exit and returns [stdout lines, stderr
	 * lines], or null if starting or reading fails.
	 */
	public ArrayList getExecOutputLinesForPSCommand(String powershell,String command)
		{
			ArrayList retArrList=new ArrayList();
			BufferedReader[] bfReaderObjArr = null;
	
			try
				{
					bfReaderObjArr = executeProgramOnPowerShell(powershell,command);
					EgStreamReaderThread tout=new EgStreamReaderThread(bfReaderObjArr[0]);
					EgStreamReaderThread terr=new EgStreamReaderThread(bfReaderObjArr[1]);
					tout.start();
					terr.start();
					p.waitFor();
				
					tout.join();
					terr.join();

					ArrayList outputList = tout.getData();
					ArrayList errorList = terr.getData();
			
					retArrList.add(outputList);
					retArrList.add(errorList);
				
					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}
				
					return retArrList;
				}
			catch (Exception e)
				{
					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}
				
					e.printStackTrace();
				}
		
			return null;
		}
	
	/**
	 * Polls both readers, first after 1 second and then every 2, with slept in seconds, so timeout
	 * 5 gives up when slept reaches 7 (1+2+2+2). On timeout it stops both readers, destroys the
	 * child, kills pids found for process, and returns a one-element result holding a list with
	 * "Command execution was timed out" instead of null.
	 */
	public ArrayList getExecOutputLinesForPSCommand(String powershell,String command, String process,long timeout)
		{
			long slept=0, sleep=1;
			ArrayList retArrList=new ArrayList();
			BufferedReader[] bfReaderObjArr = null;
			ArrayList outputList = null;
			ArrayList errorList =null;

			try
				{
					bfReaderObjArr = executeProgramOnPowerShell(powershell,command);

					EgStreamReaderThread tout=new EgStreamReaderThread(bfReaderObjArr[0]);
					EgStreamReaderThread terr=new EgStreamReaderThread(bfReaderObjArr[1]);
					tout.start();
					terr.start();
			
					while (tout.done==false || terr.done==false)
						{
							Thread.sleep(1000*sleep);
							slept+=sleep;
							sleep = 2;
							if(slept > timeout)
								{
									tout.done = true;
									terr.done = true;
									tout.join(1000);
									terr.join(1000);
									try {
										tout.interrupt();
										Thread.yield();
										tout.stop();
									}catch(Exception ex){}
									try {
										terr.interrupt();
										Thread.yield();
										terr.stop();
									}catch(Exception ex){}
									if (p != null)
										{
											try{
												closeStreams(p);
											}catch(Exception e){}
											if (process != null && process.length() > 0)
												{
													ArrayList pids = getPid(process);
													if (pids != null && pids.size() > 0)
														{
															killProcesses(pids);
														}
												}
											p=null;
										}
									ArrayList timeoutList = new ArrayList();
									timeoutList.add("Command execution was timed out");
									retArrList.add(timeoutList);
									return retArrList;
								}
						}

					p.waitFor();

					if (tout != null)
						{
							tout.join();
							outputList = tout.getData();
						}
					if (terr != null)
						{
							terr.join();
							errorList = terr.getData();
						}
					if (outputList != null)
						retArrList.add(outputList);
						
					if (errorList != null)
						retArrList.add(errorList);
						
					if (p!=null)
						{
							closeStreams(p);	
							p = null;
						}
					
					return retArrList;
				}
			catch (Exception e){
				if (p!=null)
					{
						closeStreams(p);
						p = null;
					}
				e.printStackTrace();
			}
			
			return null;
		}

	/**
	 * Joins the argument pieces into one command line and starts it, then closes the child's stdin
	 * at once so PowerShell sees end of input immediately. Decoding is UTF-8 when useUTF8 is set,
	 * else encoding on a non-ENU system when it is non-null, else the platform default.
	 */
	public BufferedReader[] executeProgramOnPowerShell(String powershell,String command)
		{
			String comm = command.trim(); 
			String[] cmdargs = null;	
			
			// "none" in any letter case selects the form without a console file.
			if("none".equalsIgnoreCase( powershell ) )
				{
					cmdargs = setArgumentsForPSCommand(comm);
				}
			else
				{
					cmdargs = setArgumentsForPSCommand(powershell,comm);
				}
			
			StringBuffer finalCommand=new StringBuffer();
			
			for(int i=0;i < cmdargs.length;i++)
				{
					finalCommand = finalCommand.append(cmdargs[i]);
				}
			
			Runtime rt = Runtime.getRuntime();
		
			String pgm = finalCommand.toString();
				
			try
				{
					p = rt.exec(pgm);
			
					p.getOutputStream().close();
			
					BufferedReader[] bfReaderObjArr = new BufferedReader[2];
					if (useUTF8) {
						bfReaderObjArr[1] = new BufferedReader(new InputStreamReader(p.getErrorStream(), "UTF-8"));
						bfReaderObjArr[0] = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
					}
					else if ( (osLanguage != null && !osLanguage.equals("ENU")) ) { 
				
						if (encoding != null) {
							bfReaderObjArr[1] = new BufferedReader(new InputStreamReader(p.getErrorStream(), encoding));
							bfReaderObjArr[0] = new BufferedReader(new InputStreamReader(p.getInputStream(), encoding));
						}else {
							bfReaderObjArr[1] = new BufferedReader(new InputStreamReader(p.getErrorStream()));
							bfReaderObjArr[0] = new BufferedReader(new InputStreamReader(p.getInputStream()));
						}
				
					}
					else {
						bfReaderObjArr[1] = new BufferedReader(new InputStreamReader(p.getErrorStream()));
						bfReaderObjArr[0] = new BufferedReader(new InputStreamReader(p.getInputStream()));
					}
					return bfReaderObjArr;
				}
			catch(Exception e) {
				p = null;
				e.printStackTrace();
				return null;
			}
		}
		

	public ArrayList getExecOutputLinesFor32BitPSCommand(String command)
		{
			// Both the console file and the wrapper default to "none".
			String powershell = "none";
			String wrapper = "none";
			return getExecOutputLinesFor32BitPSCommand(powershell,command,wrapper);
		}

	public ArrayList getExecOutputLinesFor32BitPSCommand(String powershell,String command)
		{
			String wrapper = "none";
			return getExecOutputLinesFor32BitPSCommand(powershell,command,wrapper);
		}

	/**
	 * Same flow as the untimed PowerShell run, but launched through the 32-bit argument builders;
	 * returns [stdout lines, stderr lines] or null.
	 */
	public ArrayList getExecOutputLinesFor32BitPSCommand(String powershell,String command, String wrapper)
		{
			ArrayList retArrList=new ArrayList();
			BufferedReader[] bfReaderObjArr = null;
			
			try
				{
					bfReaderObjArr = executeProgramOnPowerShell32Bit(powershell,command,wrapper);
					EgStreamReaderThread tout=new EgStreamReaderThread(bfReaderObjArr[0]);
					EgStreamReaderThread terr=new EgStreamReaderThread(bfReaderObjArr[1]);
					tout.start();
					terr.start();
					p.waitFor();
					tout.join();
					terr.join();					
					ArrayList outputList = tout.getData();
					ArrayList errorList = terr.getData();
					
					retArrList.add(outputList);
					retArrList.add(errorList);
					
					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}

					return retArrList;
				}
			catch (Exception e)
				{
					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}
					e.printStackTrace();
				}
			return null;
		}
	
	/**
	 * On a JVM whose os.arch contains "64", such as "amd64", it uses cmd.exe and PowerShell from
	 * %windir%/Syswow64, the 32-bit copies; otherwise the System32 ones. A wrapper other than
	 * "none" goes between "cmd /c" and the PowerShell path. Without os.arch or windir, it falls
	 * back to plain "cmd.exe /c powershell".
	 */
	private String[] setArgumentsFor32BitPSCommand(String command,String wrapper)
		{    
			String powershell_64bit="";
			String cmd_64bit = "";
			String tempVal = System.getProperty("os.arch");
			String systemRoot = System.getenv("windir"); 
			String signedScriptArg = "ByPass";
			if( isPSSignedScriptEnabled ) {
				signedScriptArg = "RemoteSigned";
			}
		
			if (tempVal != null && systemRoot != null) {
				int osBit = tempVal.indexOf("64");
				if (osBit >= 0 ) {
					powershell_64bit=systemRoot + "/Syswow64/WindowsPowerShell/v1.0/powershell.exe";
					cmd_64bit=systemRoot + "/Syswow64/cmd.exe";
				}else {
					powershell_64bit=systemRoot + "/System32/WindowsPowerShell/v1.0/powershell.exe";
					cmd_64bit=systemRoot + "/System32/cmd.exe";
				}
				if(wrapper.equalsIgnoreCase("none")) {
					return new String[]{  
						cmd_64bit," /c ",powershell_64bit,			
						" -InputFormat none" + " -ExecutionPolicy " + signedScriptArg + " -Command ",					
						("\"" + command +"\"")
					};
				} else {
					return new String[]{
						cmd_64bit," /c ",wrapper," " + powershell_64bit, 
						(" -InputFormat none" + " -ExecutionPolicy " + signedScriptArg + " -Command "),
						("\"" + command +"\"")
					};
				}
			} 
			return new String[]{
				"cmd.exe"," /c ",("powershell" + " -InputFormat none" +
				" -ExecutionPolicy " + signedScriptArg +  " -Command "),
				("\"" + command +"\"")
			};
		}

	/**
	 * Same path selection and wrapper rule as the two-argument builder, adding -PSConsoleFile with
	 * the quoted console file after the PowerShell path.
	 */
	private String[] setArgumentsFor32BitPSCommand(String powershell, String command,String wrapper)
		{    
			String powershell_64bit="";
			String cmd_64bit = "";
			String tempVal = System.getProperty("os.arch");
			String systemRoot = System.getenv("windir");
			String signedScriptArg = "ByPass";
		
			if( isPSSignedScriptEnabled ) {
				signedScriptArg = "RemoteSigned";
			}
			if (tempVal != null && systemRoot != null) {
				int osBit = tempVal.indexOf("64");
				if (osBit >= 0) 
					{
						powershell_64bit = systemRoot+"/Syswow64/WindowsPowerShell/v1.0/powershell.exe";
						cmd_64bit = systemRoot+"/Syswow64/cmd.exe";
					}else{
						powershell_64bit=systemRoot + "/System32/WindowsPowerShell/v1.0/powershell.exe" ;
						cmd_64bit=systemRoot + "/System32/cmd.exe";
					}
				if (wrapper.equalsIgnoreCase("none")) {
					return new String[]{  
						cmd_64bit," /c ",powershell_64bit, 
						" -PSConsoleFile ",("\"" + powershell + "\""),					
						(" -InputFormat none" + " -ExecutionPolicy " + signedScriptArg + " -Command "),					
						("\"" + command +"\"")
					};
				} else{
					return new String[]{  
						cmd_64bit," /c ", wrapper, " "+ powershell_64bit,
						" -PSConsoleFile ", ("\"" + powershell + "\""), 
						(" -InputFormat none" + " -ExecutionPolicy " + signedScriptArg + " -Command "),
						("\"" + command +"\"")
					};
				}
			}
			return new String[]{
				"cmd.exe"," /c ","powershell", 
				" -PSConsoleFile ",("\"" + powershell + "\""),
				(" -InputFormat none" + " -ExecutionPolicy " + signedScriptArg + " -Command "),
				("\"" + command +"\"")			
			};
		}

	/**
	 * Same launch, stdin closing and decoding rules as executeProgramOnPowerShell, using the
	 * 32-bit argument builders.
	 */
	public BufferedReader[] executeProgramOnPowerShell32Bit(String powershell,String command,String wrapper)
		{
			String comm = command.trim();
						
			String[] cmdargs = null;	
			
			if("none".equalsIgnoreCase( powershell ) )
				{
					cmdargs = setArgumentsFor32BitPSCommand(comm,wrapper);
				}
			else
				{
					cmdargs = setArgumentsFor32BitPSCommand(powershell,comm,wrapper);
				}	
			StringBuffer finalCommand=new StringBuffer();
			
			for(int i=0;i < cmdargs.length;i++)
				{
					finalCommand = finalCommand.append(cmdargs[i]);
				}
			
			Runtime rt = Runtime.getRuntime();
			
			String pgm = finalCommand.toString();
			try
				{
					p = rt.exec(pgm); 
					p.getOutputStream().close();
					BufferedReader[] bfReaderObjArr = new BufferedReader[2]; 
			
					if (useUTF8) {
						bfReaderObjArr[1] = new BufferedReader(new InputStreamReader(p.getErrorStream(), "UTF-8"));
						bfReaderObjArr[0] = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
					}
					else if ( (osLanguage != null) && (!osLanguage.equals("ENU"))) { 
						
						if (encoding != null) {
							bfReaderObjArr[1] = new BufferedReader(new InputStreamReader(p.getErrorStream(), encoding));
							bfReaderObjArr[0] = new BufferedReader(new InputStreamReader(p.getInputStream(), encoding));
						}else {
							bfReaderObjArr[1] = new BufferedReader(new InputStreamReader(p.getErrorStream()));
							bfReaderObjArr[0] = new BufferedReader(new InputStreamReader(p.getInputStream()));
						}
					}
					else {
						bfReaderObjArr[1] = new BufferedReader(new InputStreamReader(p.getErrorStream()));
						bfReaderObjArr[0] = new BufferedReader(new InputStreamReader(p.getInputStream()));
					}
					return bfReaderObjArr; 
				}
			catch(Exception e) { 
				p = null;
				e.printStackTrace();
				return null;
			}
		}
	
	/**
	 * Takes the strings returned by EgTesterInfo.getJavaProcesses for testname and force-kills
	 * every running process whose command line contains "java" and one of those strings. Windows
	 * matches EgMgrAppPid's pid-to-command table and runs taskkill /F; other systems scan ps
	 * output and run kill -9. Its only return value is true.
	 */
	public boolean killJavaProcesses(String testname)
		{
			Hashtable procidPath=null;
			ArrayList jprocesses = null;
			String jfname = null;
			EgTesterInfo egTesterInfo = new EgTesterInfo(testname);
			
			jprocesses = egTesterInfo.getJavaProcesses();
			
			if (jprocesses != null && jprocesses.size() > 0)
				{
					if (isWindows)
						{
							EgMgrAppPid egMgrAppPid = new EgMgrAppPid();
							procidPath = egMgrAppPid.execute();
							String clearCmd="";
							// Keys of the table are used as the /PID argument, and values as the
							// command line to search.
							for (String ky : (Set<String>) procidPath.keySet())
								{
									clearCmd=(String)procidPath.get(ky);
									
									for(int j=0;j<jprocesses.size();j++)
										{
											jfname=(String)jprocesses.get(j);
											// Both tests are case-sensitive substring tests; a
											// process matching several entries gets one kill per
											// matching entry.
											if (clearCmd.indexOf("java") >= 0 && clearCmd.indexOf(jfname) >=0)
												{
													getExecOutputLines("taskkill.exe /PID "+ky+" /F");
												}
										}
								}
						}
					else
						{
							String command="";
						
							if (new File("/usr/ucb/ps").exists())
								{
									command = "/usr/ucb/ps -axww | grep \"java\"";
								}
							else
								{
									command = "ps auxww | grep \"java\"";
								}

							// The '|' in the command makes getCommandOutputLines run it through
							// "sh -c", so grep filters the listing.
							ArrayList processOutput = getCommandOutputLines(command);
							if (processOutput != null && processOutput.size() > 0)
								{
									for (int i=0; i<processOutput.size(); i++)
										{
											String line = (String)processOutput.get(i);
											line = line.trim();
		    
											String pid = "";
											// "ps auxww" lines start with the user, as in "root
											// 4120 0.5 ... java -jar x.jar", so a non-numeric
											// first token makes the second token the pid;
											// "/usr/ucb/ps -axww" lines start with the pid itself.
											if (line != null && line.indexOf(" ") > 0)
												{
													StringTokenizer stk = new StringTokenizer(line);

													// the pid is the first numeric token among the first two
													if (stk.countTokens() > 2)
														{
															pid = stk.nextToken();
															try
																{
																	Long.parseLong(pid);
																}
															catch(Exception e)
																{
																	pid = stk.nextToken();
																}
														}
												}
			    
											// Only the first token is dropped, so for ps aux
											// output the text still holds the pid and the
											// statistics columns; the match just needs "java" and
											// the entry somewhere in it.
											String command_line = line.substring(line.indexOf(" ")+1);

											for(int j=0;j<jprocesses.size();j++)
												{
													jfname=(String)jprocesses.get(j);
													if (command_line.indexOf("java") >= 0 &&
														command_line.indexOf(jfname) >=0)
														{
															getExecOutputLines("kill -9 "+pid);
														}                            
												}
										}
								}
						}
				}
			return true;
		}

	/**
	 * Ignores case by default.
	 */
	public static boolean isMatch(String stringToSearch, String pattern)
		{
			return isMatch(stringToSearch, pattern, true);
		}

	/**
	 * Glob match in which '*' stands for any run of characters. A null string or null pattern
	 * counts as a match, "*" matches everything, and a pattern without '*' needs full equality.
	 * Otherwise the pieces between stars must occur in order, the first anchored at the start and
	 * the last at the end unless the pattern starts or ends with '*'; "ab*cd*.log" matches
	 * "abxcdy.log".
	 */
	public static boolean isMatch(String stringToSearch, String pattern, boolean caseInsensitive)
		{

			if (stringToSearch == null && pattern == null)
				return true;
	
			if (stringToSearch != null && pattern == null)
				return true;
	
			if (stringToSearch == null && pattern != null)
				return true;
	
			if (pattern.equals("*"))
				return true;
	
			if (pattern.indexOf("*") < 0)
				{
					return caseInsensitive ? stringToSearch.equalsIgnoreCase(pattern) : stringToSearch.equals(pattern);
				}else 
				{
					if (caseInsensitive == true)
						{
							String tmpStrToSearch = stringToSearch.toLowerCase();	
							stringToSearch = tmpStrToSearch;
							String tmppattern = pattern.toLowerCase();	
							pattern = tmppattern;
						}
				}
	
			boolean found = false;
	 
			boolean slash_front = false;
			boolean slash_end = false;
	
			if ( !pattern.startsWith("*") )
				{
					slash_front = true;
				}
	
			if ( !pattern.endsWith("*") )
				{
					slash_end = true;
				}
	
			// StringTokenizer drops empty tokens, so consecutive stars give no empty pieces, and a
			// pattern made only of stars such as "**" gives no pieces and returns false.
			StringTokenizer strTok = new StringTokenizer(pattern, "*");
			int strToklen = strTok.countTokens();
	 
			String local_text = new String(stringToSearch);
	                
			String[] strarray = new String[strToklen];
	    
			if (strToklen <= 0)
				{
					return false;
				}
	    
			for (int i=0;i<strToklen;i++)
				{
					strarray[i] = (String)strTok.nextToken();
				}
	    
			if ( slash_front && (!local_text.startsWith(strarray[0])) )
				{
					return false;
				}

			if ( slash_end && (!local_text.endsWith(strarray[strToklen-1])) )
				{
					return false;
				}	    
	    
			int index=0;
	
			// Each piece is searched after the end of the previous one, so "*a*b*" rejects "ba":
			// "a" is found at the end, and nothing is left in which to find "b".
			for (int i=0;i<strToklen;i++)
				{
					index=local_text.indexOf(strarray[i]);
					if (index < 0)
						{
							return false;
						}else
						{
							found = true;
							local_text = local_text.substring(index+strarray[i].length());
						}
				}
		
			return found;
		}

	/**
	 * Timed run with an explicit charset on Windows, falling back to the platform default when enc
	 * is null or empty. Polls both readers like the timed PowerShell method, first after 1 second
	 * and then every 2, and on timeout returns a one-element result holding a list with the
	 * timeout message. An interrupt returns null.
	 */
	public ArrayList getExecOutputLines(String pgm, long timeout, String process, String enc)
		{
			long slept=0, sleep=1;
			ArrayList retArrList=new ArrayList();
			ArrayList outputList = null;
			ArrayList errorList =null;
			BufferedReader[] bfReaderObjArr = null;
			
			if(enc==null || enc.equals("")) 
				{
					enc=defaultEncoding;
				}

			try
				{
					if (isWindows)
						{
							bfReaderObjArr = executeProgramOnWindows(pgm, true, enc);
						}else if (isLinux || isSolaris || isAix || isHpux || isOsf1){
							bfReaderObjArr = executeProgramOnUnix(pgm, true);
						}else {
							bfReaderObjArr = executeProgramOnUnix(pgm, true);
						}			
				
					EgStreamReaderThread tout=new EgStreamReaderThread(bfReaderObjArr[0]);
					EgStreamReaderThread terr=new EgStreamReaderThread(bfReaderObjArr[1]);
					tout.start();
					terr.start();
				
					while (tout.done==false || terr.done==false)
						{
							Thread.sleep(1000*sleep);
							slept+=sleep;
							sleep = 2;
							if(slept > timeout)
								{
									tout.done = true;
									terr.done = true;
									tout.join(1000);
									terr.join(1000);
									try {
										tout.interrupt();
										Thread.yield();
										tout.stop();
									}catch(Exception ex){}
									try {
										terr.interrupt();
										Thread.yield();
										terr.stop();
									}catch(Exception ex){}
									if (p != null)
										{
											try{
												closeStreams(p);
											}catch(Exception e){}
											if (process != null && process.length() > 0)
												{
													ArrayList pids = getPid(process);
													if (pids != null && pids.size() > 0)
														{
															killProcesses(pids);
														}
												}
											p=null;
										}
									ArrayList timeoutList = new ArrayList();
									timeoutList.add("Command execution was timed out");
									retArrList.add(timeoutList);
									return retArrList;
								}
						}

					p.waitFor();

					if (tout != null)
						{
							tout.join();
							outputList = tout.getData();
						}
					if (terr != null)
						{
							terr.join();
							errorList = terr.getData();
						}
					if (outputList != null)
						retArrList.add(outputList);
						
					if (errorList != null)
						retArrList.add(errorList);
						
					if (p!=null)
						{
							closeStreams(p);	
							p = null;
						}
					
					return retArrList;
				}
			catch (InterruptedException ex){
				return null;
			}
			catch (Exception e){
				if (p!=null)
					{
						closeStreams(p);
						p = null;
					}
				e.printStackTrace();					
			}
			bfReaderObjArr=null;
			return null;    
		}
	
	/**
	 * Splits on the whole delimiter string and trims each field, keeping empty fields:
	 * "a#~#b#~##~#c" gives [a, b, "", c], and a string without the delimiter gives one element.
	 * Null or empty input gives an empty list.
	 */
	private static ArrayList myTokenizer(String strObj, String delim)
		{
			if (strObj == null || strObj.length()==0)
				return new ArrayList();

			ArrayList sArr = new ArrayList();
		
			int index = 0;
			int lastIndex = 0;
		
			String tmpStr="";
		
			index = strObj.indexOf(delim);
		
			int len = delim.length();
		
			while (index >=0)
				{
					tmpStr = strObj.substring(lastIndex, index);
					tmpStr = tmpStr.trim();
					sArr.add(tmpStr);
					lastIndex = index+len;
					index = strObj.indexOf(delim, lastIndex);
				}
		
			tmpStr = strObj.substring(lastIndex);		
			tmpStr = tmpStr.trim();
			sArr.add(tmpStr);
		
			return sArr;
		}

	// eGRunas related methods

	public ArrayList getExecOutputLinesFromeGRunas(String pgm)
		{
			// Windows-only counterpart of getExecOutputLines that uses the runas launcher, with
			// the same encoding choice. On other systems it returns an empty list without running
			// anything; a command refused by the launcher ends in the catch below and gives null.
			ArrayList retArrList=new ArrayList();
			BufferedReader[] bfReaderObjArr = null;
				
			try
				{
					if (isWindows){
						if(osLanguage != null && !osLanguage.equals("ENU") ) {
							if (encoding !=  null) {
								return getExecOutputLinesFromeGRunas(pgm,encoding);
							}else {
								if (cmdEncodings != null && cmdEncodings.size() > 0) {
									Enumeration enm = cmdEncodings.keys();
									while (enm.hasMoreElements()) {
										String key = (String)enm.nextElement();
										int index =pgm.indexOf(key);
										if (index >= 0) {
											String cmdValue =(String)cmdEncodings.get(key);
											if (cmdValue != null) {
												return getExecOutputLinesFromeGRunas(pgm,cmdValue);
											}
										}
									}
									bfReaderObjArr = executeProgramForeGRunAs(pgm, true);
								}else {
									bfReaderObjArr = executeProgramForeGRunAs(pgm, true);
								}
							}
						}else {
							bfReaderObjArr = executeProgramForeGRunAs(pgm, true);
						}

						EgStreamReaderThread tout=new EgStreamReaderThread(bfReaderObjArr[0]);
						EgStreamReaderThread terr=new EgStreamReaderThread(bfReaderObjArr[1]);
						tout.start();
						terr.start();
						p.waitFor();
						tout.join();
						terr.join();
				
						ArrayList outputList = tout.getData();
						ArrayList errorList = terr.getData();
    				
						retArrList.add(outputList);
						retArrList.add(errorList);
					
						if (p!=null)
							{
								closeStreams(p);
								p = null;
							}
					}
					return retArrList;	        
				}catch (InterruptedException ex){
				}catch (Exception e){
					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}
					e.printStackTrace();					
				}
			return null;
		}
	
	/**
	 * Runs with enc, or with the platform default when enc is empty, and repeats once through the
	 * default-decoding runas launcher when EgStreamReaderThread.reRun is set. Non-Windows systems
	 * get an empty list.
	 */
	public ArrayList getExecOutputLinesFromeGRunas(String pgm, String enc)
		{
			ArrayList retArrList=new ArrayList();
			BufferedReader[] bfReaderObjArr = null;

			if(enc==null || enc.equals("")) 
				{
					enc=defaultEncoding;
				}

			try
				{
					if (isWindows) {
						bfReaderObjArr = executeProgramForeGRunAs(pgm, true, enc);

						EgStreamReaderThread tout=new EgStreamReaderThread(bfReaderObjArr[0]);
						EgStreamReaderThread terr=new EgStreamReaderThread(bfReaderObjArr[1]);
						tout.start();
						terr.start();
						p.waitFor();
						tout.join();
						terr.join();
					
						ArrayList outputList = tout.getData();
						ArrayList errorList = terr.getData();				
					
						if(EgStreamReaderThread.reRun==true)
							{
								if (isWindows) 
									{
										bfReaderObjArr = executeProgramForeGRunAs(pgm, true);
									}
							
								tout=new EgStreamReaderThread(bfReaderObjArr[0]);
								terr=new EgStreamReaderThread(bfReaderObjArr[1]);
								tout.start();
								terr.start();
								p.waitFor();
								tout.join();
								terr.join();
								outputList = tout.getData();
								errorList = terr.getData();					
							}
	
						retArrList.add(outputList);
						retArrList.add(errorList);
					
						if (p!=null)
							{
								closeStreams(p);
								p = null;
							}
					}
					return retArrList;
				}catch (InterruptedException ex){
				}catch (Exception e){
					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}
					e.printStackTrace();					
				}
			return null;
		}
	
	/**
	 * Wraps the command in "cmd.exe /c" like executeProgramOnWindows, then returns null without
	 * starting anything when the command mentions ".ps1" but not "powershell": "cmd.exe /c
	 * run.ps1" is refused, while "cmd.exe /c powershell -File run.ps1" runs. stdin is closed right
	 * after the start.
	 */
	public BufferedReader[] executeProgramForeGRunAs(String pgm, boolean getStderrAlso)
		{
			Runtime rt = Runtime.getRuntime();

			pgm=pgm.trim();
			if (!pgm.toUpperCase().startsWith("CMD"))
				{
					pgm = "cmd.exe /c "+pgm;
				}
			if ((pgm.toLowerCase().indexOf(".ps1") > 0 )&& (pgm.toLowerCase().indexOf("powershell")==-1) ){
				return null;
			}	
			sop("getExecOutputLinesFromeGRunas:pgm = "+pgm);

			try
				{
					if (hitDebug){
						System.out.println("[EgUtilities].getExecOutputLinesFromeGRunas() before exec(pgm) ");
						System.out.println("[EgUtilities].getExecOutputLinesFromeGRunas() COMMAND => "+pgm);
					}

					p = rt.exec(pgm);
					p.getOutputStream().close();

					if (hitDebug)
						System.out.println("[EgUtilities].getExecOutputLinesFromeGRunas() after exec(pgm) ");

					BufferedReader[] bfReaderObjArr = new BufferedReader[2];

					if (useEncoding) {
						bfReaderObjArr[1] = new BufferedReader(new InputStreamReader(p.getErrorStream(), encoding));
						bfReaderObjArr[0] = new BufferedReader(new InputStreamReader(p.getInputStream(), encoding));
					}else {
						bfReaderObjArr[1] = new BufferedReader(new InputStreamReader(p.getErrorStream()));
						bfReaderObjArr[0] = new BufferedReader(new InputStreamReader(p.getInputStream()));
					}

					return bfReaderObjArr;
				}catch(Exception e) {
					p = null;
					e.printStackTrace();
					return null;
				}	
		}
	
	/**
	 * Same wrapping and ".ps1" refusal, with both streams decoded by enc; an unsupported charset
	 * name gives null.
	 */
	public BufferedReader[] executeProgramForeGRunAs(String pgm, boolean getStderrAlso, String enc){

		Runtime rt = Runtime.getRuntime();

		pgm=pgm.trim();
		if (!pgm.toUpperCase().startsWith("CMD"))
			{
				pgm = "cmd.exe /c "+pgm;
			}
		if ((pgm.toLowerCase().indexOf(".ps1") > 0 )&& (pgm.toLowerCase().indexOf("powershell")==-1) ){
			return null;
		}
		sop("executeProgramForeGRunAs:pgm = "+pgm);

		try
			{
				p = rt.exec(pgm);
				p.getOutputStream().close();
				BufferedReader[] bfReaderObjArr = new BufferedReader[2];
				bfReaderObjArr[1] = new BufferedReader(new InputStreamReader(p.getErrorStream(), enc));
				bfReaderObjArr[0] = new BufferedReader(new InputStreamReader(p.getInputStream(), enc));
				return bfReaderObjArr;
			}catch(Exception e) {
				p = null;
				e.printStackTrace();
				return null;
			}	
	}
		
	/**
	 * Gets ip address of this host from "ip addr"
	 * @return array of IPv4 addresses other than the loopback address
	 */
	public String[] getIpAddressFromIpCmd()
		{
			String ipAddresses[] = null;
			BufferedReader iadtReader = null;

			if((iadtReader = executeProgramOnUnix("ip addr")) != null) {
				ArrayList array = new ArrayList();
				String _line = null;
				try
					{
						while((_line=iadtReader.readLine()) != null) {
							if (_line.indexOf("inet") < 0) {
								continue;
							}
					   
							// The "inet" test also matches "inet6" lines, so those are dropped
							// here.
							if (_line.indexOf("inet6") >= 0) {
								continue;
							}
					
							StringTokenizer _strTokenObj = new StringTokenizer(_line);
							if (_strTokenObj.countTokens() < 2) {
								continue;
							}
		
							_strTokenObj.nextToken();
			          
							String tmp = _strTokenObj.nextToken();
							if (tmp == null || tmp.trim().length() == 0) { 
								continue;
							}
							tmp = tmp.trim();	

							// Only values in address/prefix form are kept; a token without '/' is
							// skipped.
							int slashpos = tmp.indexOf("/");
							if (slashpos < 0) {
								continue;
							}
							tmp = tmp.substring(0,slashpos);  
					
							if (tmp.equals("127.0.0.1")) {
								continue;
							}
		
							array.add(tmp);
						}
						ipAddresses = new String[array.size()];
						for(int i = 0; i < ipAddresses.length; i++) {
							ipAddresses[i] = (String)array.get(i);
						}
		     
						iadtReader.close();
						closeStreams(p);
					}
				catch(Exception e)
					{
						try
							{
								iadtReader.close();
							}
						catch(Exception e1) {}
						closeStreams(p);
						return null;
					}
			}
			return ipAddresses;
		}
		  
	/**
	 * Runs pgm through the 32-bit cmd.exe, choosing the encoding the same way as
	 * getExecOutputLines. It does not check the OS.
	 */
	public ArrayList getExecOutputLinesFor32BitCmd(String pgm)
		{
			ArrayList retArrList=new ArrayList();
			BufferedReader[] bfReaderObjArr = null;

			try
				{
					if(osLanguage != null && !osLanguage.equals("ENU") ) {
						if (encoding !=  null) {
							return getExecOutputLinesFor32BitCmd(pgm,encoding);
						}else {
							if (cmdEncodings != null && cmdEncodings.size() > 0) {
								Enumeration enm = cmdEncodings.keys();
								while (enm.hasMoreElements()) {
									String key = (String)enm.nextElement();
									int index =pgm.indexOf(key);
									if (index >= 0) {
										String cmdValue =(String)cmdEncodings.get(key);
										if (cmdValue != null) {
											return getExecOutputLinesFor32BitCmd(pgm,cmdValue);
										}
									}
								}
								bfReaderObjArr = executeProgramOnWindows32Bit(pgm, true);
							}else {
								bfReaderObjArr = executeProgramOnWindows32Bit(pgm, true);
							}
						}
					}else {
						bfReaderObjArr = executeProgramOnWindows32Bit(pgm, true);
					}

					EgStreamReaderThread tout=new EgStreamReaderThread(bfReaderObjArr[0]);
					EgStreamReaderThread terr=new EgStreamReaderThread(bfReaderObjArr[1]);
					tout.start();
					terr.start();
					// An interrupted wait is swallowed here. waitFor clears the interrupt status
					// when it throws, so the joins below wait normally.
					try {
						p.waitFor();
					}catch(Exception ex){ }
					tout.join();
					terr.join();

					ArrayList outputList = tout.getData();
					ArrayList errorList = terr.getData();

					retArrList.add(outputList);
					retArrList.add(errorList);

					if (p!=null) {
						closeStreams(p);
						p = null;
					}

					return retArrList;
				}catch (InterruptedException ex){
				}
			catch (Exception e)
				{
					if (p!=null){
						closeStreams(p);
						p = null;
					}
					e.printStackTrace();
				}

			return null;
		}

	/**
	 * Decodes with enc, or with the platform default when enc is empty, and repeats once through
	 * the default-decoding 32-bit launcher when EgStreamReaderThread.reRun is set.
	 */
	public ArrayList getExecOutputLinesFor32BitCmd(String pgm, String enc)
		{
			ArrayList retArrList=new ArrayList();
			BufferedReader[] bfReaderObjArr = null;

			if(enc==null || enc.equals("")) {
				enc=defaultEncoding;
			}
				
			try
				{
					bfReaderObjArr = executeProgramOnWindows32Bit(pgm, true,enc);
					EgStreamReaderThread tout=new EgStreamReaderThread(bfReaderObjArr[0]);
					EgStreamReaderThread terr=new EgStreamReaderThread(bfReaderObjArr[1]);
					tout.start();
					terr.start();
					p.waitFor();

					tout.join();
					terr.join();

					ArrayList outputList = tout.getData();
					ArrayList errorList = terr.getData();

					if(EgStreamReaderThread.reRun==true)
						{
							bfReaderObjArr = executeProgramOnWindows32Bit(pgm, true);

							tout=new EgStreamReaderThread(bfReaderObjArr[0]);
							terr=new EgStreamReaderThread(bfReaderObjArr[1]);
							tout.start();
							terr.start();
							p.waitFor();
							tout.join();
							terr.join();
							outputList = tout.getData();
							errorList = terr.getData();
						}

					retArrList.add(outputList);
					retArrList.add(errorList);

					if (p!=null)
						{
							closeStreams(p);
							p = null;
						}

					return retArrList;
				}catch (InterruptedException ex){
				}
			catch (Exception e) {
				if (p!=null) {
					closeStreams(p);
					p = null;
				}

				e.printStackTrace();
			}

			return null;
		}
		

	/**
	 * Takes cmd.exe from %windir%/Syswow64 when os.arch contains "64" and from System32 otherwise,
	 * giving a line such as "C:\Windows/Syswow64/cmd.exe /c ver". Without os.arch or windir it
	 * uses "cmd.exe /c" from the path. Unlike executeProgramOnWindows, it prefixes even commands
	 * that start with cmd.
	 */
	public BufferedReader[] executeProgramOnWindows32Bit(String pgm, boolean getStderrAlso) {

		Runtime rt = Runtime.getRuntime();
		pgm=pgm.trim();
		String pgm_64bit = "";
		String cmd_64bit = "";
		String tempVal = System.getProperty("os.arch");
		String systemRoot = System.getenv("windir"); 
		if (tempVal != null && systemRoot != null) {
			int osBit = tempVal.indexOf("64");
			if (osBit >= 0) {
				cmd_64bit=systemRoot + "/Syswow64/cmd.exe";
			}else {
				cmd_64bit=systemRoot + "/System32/cmd.exe";
			}
		}
		if (cmd_64bit != null && cmd_64bit.length() > 0) {
			pgm_64bit = cmd_64bit+ " /c " + pgm;
		}else {
			pgm_64bit = "cmd.exe /c "+pgm;
		}

		try
			{
				p = rt.exec(pgm_64bit);
				BufferedReader[] bfReaderObjArr = new BufferedReader[2]; 

				if (useEncoding) {
					bfReaderObjArr[1] = new BufferedReader(new InputStreamReader(p.getErrorStream(), encoding));
					bfReaderObjArr[0] = new BufferedReader(new InputStreamReader(p.getInputStream(), encoding));
				}else {
					bfReaderObjArr[1] = new BufferedReader(new InputStreamReader(p.getErrorStream()));
					bfReaderObjArr[0] = new BufferedReader(new InputStreamReader(p.getInputStream()));
				}
				return bfReaderObjArr;
			}catch(Exception e) {
				p = null;
				e.printStackTrace();
				return null;
			}
	}

	/**
	 * Same cmd.exe selection, with both streams decoded by enc; an unsupported name makes it
	 * return null.
	 */
	public BufferedReader[] executeProgramOnWindows32Bit(String pgm, boolean getStderrAlso, String enc) {

		Runtime rt = Runtime.getRuntime();
		pgm=pgm.trim();
		String pgm_64bit = "";
		String cmd_64bit = "";
		String tempVal = System.getProperty("os.arch");
		String systemRoot = System.getenv("windir"); 
		if (tempVal != null && systemRoot != null) {
			int osBit = tempVal.indexOf("64");
			if (osBit >= 0) {
				cmd_64bit = systemRoot+"/Syswow64/cmd.exe";
			}else {
				cmd_64bit = systemRoot+"/System32/cmd.exe";
			}
		}
		if (cmd_64bit != null && cmd_64bit.length() > 0) {
			pgm_64bit = cmd_64bit+ " /c " + pgm;
		}else {
			pgm_64bit = "cmd.exe /c "+pgm;
		}
	    
		try
			{
				p = rt.exec(pgm_64bit);
				BufferedReader[] bfReaderObjArr = new BufferedReader[2];
				bfReaderObjArr[1] = new BufferedReader(new InputStreamReader(p.getErrorStream(), enc));
				bfReaderObjArr[0] = new BufferedReader(new InputStreamReader(p.getInputStream(), enc));
				return bfReaderObjArr;
			}catch(Exception e) {
				p = null;
				e.printStackTrace();
				return null;
			}
	}	
	}
