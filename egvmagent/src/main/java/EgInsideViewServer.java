/*
 * Starts the agent. It reads -HomeDir and -ServerPort argument pairs, logs this host's name, FQDN
 * and non-loopback addresses, writes them with the port and versions to
 * lib/egvmagent_settings.properties, and records whether the Windows DesktopExperience feature is
 * enabled. The presence of lib/eg_managersetup.ini then sets isToPushData, which must be settled
 * before startEgInsideView reads it to pick a helper. In push mode main only sleeps. Otherwise it
 * accepts sockets forever and hands each one to an EgInsideViewWorker kept in the shared static
 * threads list, which is capped at workers entries.
 */
import com.eg.EgInstallInfo;
import com.zenrero.util.EgUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Properties;

/**
 * This program demonstrates how to implement a multithreaded server program. The server program will handle
 * servicing multiple client programs at the same time.
 */

public class EgInsideViewServer
{
 /**
  * Cap on the threads list: below it each accepted socket gets a newly appended worker, and at it
  * a finished or dead worker's slot must be reused.
  */
 static int workers = 5;
 /**
  * Raw list of EgInsideViewWorker entries, read and changed only from main's accept loop in this
  * class.
  */
 static ArrayList threads = new ArrayList();
 static int timeout = 0; //0 - not timeout

 /**
  * Written by main after the eg_managersetup.ini check and read by startEgInsideView, so main must
  * set it before that call.
  */
 static private boolean isToPushData = false;
 /**
  * Only ever set to true, by setDesktopExperiencFeature when dism output reports the feature
  * enabled.
  */
 public static boolean isDesktopExperienceEnabled = false;

 /*
  * Main
  */
 public static void main(String args[]) throws Exception
 {

	 
     // Default port, kept when -ServerPort is absent and restored when its value does not parse.
     int portNo      = 60001;
  
     String installDir = "";
     String tmpP = "";

     String arg = "";
     
     // Arguments are taken as flag/value pairs, so an unrecognised flag also skips the value after
     // it. A flag in the last position makes args[i+1] throw ArrayIndexOutOfBoundsException out of
     // main.
     for(int i = 0; i < args.length; i+=2){
       arg = args[i];
       System.out.println(arg);
       if (arg.equalsIgnoreCase("-HomeDir"))
       {
           installDir = args[i+1];
           // The directory goes both to EgInstallInfo and to the local installDir, which later
           // builds every lib/ path.
           EgInstallInfo.setInstallDir(installDir);
           System.out.println(installDir);
       }
       else if(arg.equalsIgnoreCase("-ServerPort"))
       {
           tmpP = args[i+1];
           System.out.println(tmpP);
           try {
           	// A value such as "abc" fails to parse and falls back to 60001.
           	portNo = Integer.parseInt(tmpP);
           }catch (Exception e) {
           	 portNo = 60001;
           }
       } 
     }


    System.out.println("eGVmAgent Version: "+EgInstallInfo.version);
    try 
    {
    	// Host name lookup falls back in order: the resolver, then the COMPUTERNAME variable, then
    	// HOSTNAME.
    	InetAddress localHost = InetAddress.getLocalHost(); 
    	String hostName = localHost.getHostName();
    	if (hostName == null || hostName.trim().length() == 0) {
    		hostName = System.getenv("COMPUTERNAME");
    		if (hostName == null || hostName.trim().length() == 0) {
    			hostName = System.getenv("HOSTNAME");
    		}
    	}
    	String canonicalHostName = localHost.getCanonicalHostName();
    	String ipAddress = "";
    	
    	if (hostName != null) {
    		InetAddress[] allByName = InetAddress.getAllByName(hostName);
    		if (allByName != null) {
    			for (InetAddress inetAddress : allByName) {
					if (inetAddress != null && !inetAddress.isLoopbackAddress() && !inetAddress.isAnyLocalAddress()) {
						String hostAddress = inetAddress.getHostAddress();
						if (hostAddress != null && hostAddress.trim().length() != 0) {
							if (ipAddress.trim().length() == 0) {
								ipAddress = hostAddress;
							} else {
								ipAddress += "," + hostAddress;
							}
						}
					}
				}
    		}
    	}
    	
    	// "-" replaces any empty value so each printed and stored field has content.
    	if (hostName == null || hostName.trim().length() == 0) {
    		hostName = "-";
    	}
    	if (canonicalHostName == null || canonicalHostName.trim().length() == 0) {
    		canonicalHostName = "-";
    	}
    	if (ipAddress == null || ipAddress.trim().length() == 0) {
    		ipAddress = "-";
    	}
    	
    	System.out.println("JREVersion: " + System.getProperty("java.version"));
        System.out.println("Hostname: " + hostName);
        System.out.println("FQDN: " +  canonicalHostName);
        System.out.println("IPAddresses: " +  ipAddress);
        
        // The store replaces any earlier settings file. An IOException only prints its trace, and
        // startup goes on.
        Properties properties = new Properties();
        
    	properties.setProperty("InstallDirectory", installDir);
    	properties.setProperty("ServerPort", portNo + "");
    	properties.setProperty("eGVmAgentVersion", EgInstallInfo.version);
    	properties.setProperty("JREVersion", System.getProperty("java.version"));
    	properties.setProperty("Hostname", hostName);
    	properties.setProperty("FQDN", canonicalHostName);
    	properties.setProperty("IPAddresses", ipAddress);
    	 
    	File sFile = new File(installDir + "/lib/egvmagent_settings.properties");
    	
        FileOutputStream fileOutputStream = new FileOutputStream(sFile);
        properties.store(fileOutputStream, "eGVmAgent Settings");
        fileOutputStream.close();
    	
      }
      catch (IOException e){
    	  e.printStackTrace();
      }
	// Runs before the mode is chosen, so isDesktopExperienceEnabled is settled before any helper
	// or worker starts.
	setDesktopExperiencFeature();
	// Whether this file exists decides push mode versus listening on portNo.
	String inputFileName = installDir + "/lib/eg_managersetup.ini";
	try{
		File f = new File(inputFileName);
		if(f.exists()){
			//start "ReadRemoteAgentInfo"
			startToGetRemoteAgentInfo(installDir);	 
			isToPushData = true;
		}else{
			isToPushData = false;
		}
	}catch (Exception e) {
		e.printStackTrace();
	}
    
     // Must follow the isToPushData assignment above, since the helper class depends on it.
     EgInsideViewServer.startEgInsideView(installDir);
     
     if(!isToPushData){
         // A bind failure such as a port already in use propagates out of main.
         ServerSocket serverSock = new ServerSocket(portNo);
          
          while(true)
          {
            Socket socket = serverSock.accept();  
            //We add threads to the list, so that we can check,
            //to see if that thread is used or not. If not we reuse it.
            EgInsideViewWorker ws = null;
            // While the list holds fewer than workers entries, the socket gets a new worker and
            // the loop returns to accept.
            int size = threads.size();
            if(size < workers){
                    ws = new EgInsideViewWorker(installDir, socket);
                    threads.add(ws);
                    
                    continue;
             }

             // At the cap, the first slot whose worker is null, done or no longer alive is
             // overwritten with a worker for this socket.
             while(true)
             { 
                    boolean done = false;
                    for(int ind = 0; ind < size; ind++)
                    {
                         ws = (EgInsideViewWorker) threads.get(ind);
                        System.out.println("WS done is " + ws.done + " for " + ind);
                        if(!ws.done)
                            System.out.println("Command is " + ws.cmd);
                         if(ws == null || ws.done || !ws.isAlive()) 
                         {
                            ws = new EgInsideViewWorker(installDir, socket);
                            threads.set(ind, ws);
                            done = true;
                            break;
                        }

                    }

                   // After a slot is filled, all finished or dead entries are removed. After
                   // remove(ind) the later entries shift left, so ind and size both drop by one;
                   // for [A(done), B], A is removed, B moves to index 0, ind goes to -1, and the
                   // next pass checks B.
                   if(done)
                   {
                      //check for dead one, if there remove it
                      size = threads.size();                 
                      for(int ind = 0; ind < size; ind++){
                         ws = ( EgInsideViewWorker) threads.get(ind);
                          System.out.println("WS done is " + ws.done + " for " + ind);
                          if(!ws.done)
                            System.out.println("WS still working on command  " + ws.cmd); 
                         if(ws == null || ws.done || !ws.isAlive()){ 
                           threads.remove(ind); 
                           ind=ind-1;//To adjust to the removed one
                           size=size-1;//removed one
                          }
                      }
                      break;
                   }
                   else
                   { //all threads fully utilized

                    try{
                        // When every worker is busy, the scan repeats every 250 ms. The accepted
                        // socket waits, and no new connection is accepted meanwhile.
                        Thread.sleep(250);
                    }catch(Exception ex){}

                   }
             }
         }
         }else{
         // no need to do anything.  just sleep for a long long long time.
         while(true){
         	try{
         		// Keeps the process alive in push mode, waking every 15 minutes and doing nothing.
         		Thread.sleep(15*60*1000);
         	}catch(Exception ex){}
         }
         
         }
  }
 
 
 
 //isDesktopExperienceFeatureEnabled in Win
	public static void setDesktopExperiencFeature() {
		try {

		String command = "dism /english /online /get-featureinfo /featurename:DesktopExperience";		
	
		ArrayList featureList =EgUtilities.createInstance().getExecOutputLines(command);
		System.out.println("[EgInsideViewServer] featureList " + featureList);
		// When the exec helper returns two or more entries, its first entry is cast to the list of
		// output lines.
		if (featureList != null && featureList.size() >=2 ) {
			featureList =(ArrayList) featureList.get(0);
		}
		
		if (featureList == null) {
			featureList = new ArrayList<String>();
		}
		String line = null;
		String parsedTrimmedLine = null;
		int endIndex = 0;
		int total = featureList.size();
		for (int index = 0; index < total; index++) {
			line = (String) featureList.get(index);
			if (line == null || line.trim().length() == 0){
				continue;
			}
			parsedTrimmedLine = line.trim();
			parsedTrimmedLine = parsedTrimmedLine.toLowerCase();
			endIndex = parsedTrimmedLine.indexOf("state");
			// A line containing both "state" and "enabled", compared in lower case as in "State :
			// Enabled", sets the flag and stops the scan.
			if (endIndex >= 0 && parsedTrimmedLine.indexOf("enabled") >= 0) {
				isDesktopExperienceEnabled = true;
				break;
			}
		}
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
		System.out.println("[EgInsideViewServer] isDesktopExperienceEnabled " + isDesktopExperienceEnabled);
	}
 
 /**
  * Starts EgInsideViewPushHelper in push mode, otherwise EgInsideViewHelper, both given the
  * install directory.
  */
 public static void startEgInsideView(String installDir){
 	if(isToPushData){
 		System.out.println("This vmagent will push data to remote agent. ");
 		EgInsideViewPushHelper egInsideViewHelper = new EgInsideViewPushHelper(installDir);
 		egInsideViewHelper.start();
 	}else{
 		EgInsideViewHelper egInsideViewHelper = new EgInsideViewHelper(installDir);
 		egInsideViewHelper.start();
 	}
 	
 }
 
 /**
  * Starts an EgCheckRemoteAgent for the install directory; main calls it only when
  * eg_managersetup.ini exists.
  */
 public static void startToGetRemoteAgentInfo(String installDir){
 	EgCheckRemoteAgent egCheckRemoteAgent = new EgCheckRemoteAgent(installDir);
 	egCheckRemoteAgent.start();
 }
  
}
