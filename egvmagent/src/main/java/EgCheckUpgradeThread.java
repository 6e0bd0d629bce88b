/*
 * Decides on each call whether this agent's turn has come to look for an upgrade, and if so
 * downloads and installs a package from the manager. checkUpgrade keeps a rolling counter and a
 * randomly chosen slot in the manager ini file, and calls startUpgrade only when the two meet.
 * startUpgrade reads the URL, SSL, proxy and authentication settings into fields and sets
 * process-wide SSL and proxy defaults. connectAndDownloadUpgradePack then posts the agent's
 * identity, and getFile saves the returned package. The package name, ID and saved path are left
 * in fields, which startUpgrade passes to the installer.
 */
import com.eg.ConnectionThread;
import com.eg.EgInstallInfo;
import com.eg.EgManagerObject;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class EgCheckUpgradeThread {
	
	public static boolean upgradeThreadStarted = false;
	public static EgCheckUpgradeThread thread = null;
	public String installDir = "";
	public String errorLogLoc = "";
	public String egAgentAutoUpgradeOut = "";
	public String strManagerIniLoc = "";
	public String urlString = "";
	public String packageName = "";
	public String packageID = "";
	public String filePath = "";
	private boolean isAuthenticationRequired = false;
	private String proxyUserName = null;
	private String proxyPassword = null;
	private String proxyHost = null;
	private String proxyPort = null;
	private String sslFlag = null;
    private boolean highSecurity = false;
	/**
	 * Length of the counter cycle: the counter runs from 0 through 288 and the start slot is drawn
	 * from 0 through 287, so each agent attempts an upgrade once per cycle of calls, at its own
	 * random offset.
	 */
	private int targetCounter = 288;



	/**
	 * Derives all log and ini paths from the install directory; eg_manager.ini is preferred, and
	 * eg_managersetup.ini is used only when it does not exist.
	 */
	public EgCheckUpgradeThread(String dirName){		
		installDir = dirName;	
		errorLogLoc = installDir + "/" + "logs" + "/"+ "error_log";
		egAgentAutoUpgradeOut = installDir + "/" + "logs" + "/"+ "VmAutoUpgradelog.log";
		strManagerIniLoc = installDir + "/" + "lib" + "/"+ "eg_manager.ini";
		File f = new File(strManagerIniLoc);
		if(!f.exists() ){
			strManagerIniLoc = installDir + "/" + "lib" + "/"+ "eg_managersetup.ini";
		}
	}	
	
	public void checkUpgrade(){

        // Set the protocols allowed for HTTPS connections
        System.setProperty("https.protocols", "SSLv3,TLSv1,TLSv1.1,TLSv1.2");

		
		Properties props = EgManagerObject.loadEgManagerIniFile(strManagerIniLoc);
		
		// A missing or empty ini file skips everything, so no counter or slot is stored.
		if(props != null && props.size() > 0){
			String startUP = props.getProperty("StartUpgradeProcessAt");
			String counterStr = props.getProperty("UpgradeCounter");
			int curr_tr = 0, curr_counter = 0;
			String startUPToStore = "0";
			if(startUP != null && startUP.length() > 0){
				startUPToStore = startUP;
				// A stored slot that fails to parse leaves curr_tr at 0, but the raw text is still
				// written back unchanged.
				try{
					curr_tr = Integer.parseInt(startUP);
				}catch(Exception e){				
				}				
			}else{				
				// On the first run no slot is stored yet, so this agent's slot is picked at random
				// from 0 to targetCounter-1.
				Random r = new Random();
				startUPToStore = Integer.toString(r.nextInt(targetCounter));
			}
			if(counterStr != null && counterStr.length() > 0){
				try{
					curr_counter = Integer.parseInt(counterStr);
				}catch(Exception e){
				}
			}
			
			// Example: UpgradeCounter 288 gives 289, which wraps to 0. With StartUpgradeProcessAt
			// 5 and UpgradeCounter 4, this call computes 5 and the upgrade runs.
			int cntrTosave = curr_counter+1;
			if(cntrTosave > targetCounter){
				cntrTosave = 0;
			}
			// After an attempt a fresh slot is drawn, and props is cleared so the ini is re-read
			// before saving; the save then starts from the file as it stands after the upgrade,
			// not from the copy read before it.
			if(curr_tr == cntrTosave){
				startUpgrade();							
				Random r = new Random();
				startUPToStore = Integer.toString(r.nextInt(targetCounter));
				props = null;
			}
			
			if(props == null){
				props = EgManagerObject.loadEgManagerIniFile(strManagerIniLoc);
			}
			
			// Counter and slot are written back on every call, so the cycle advances by one per
			// call.
			props.setProperty("UpgradeCounter", (cntrTosave + ""));
			props.setProperty("StartUpgradeProcessAt", startUPToStore);
			EgManagerObject.storeEgManagerIniFile(props, strManagerIniLoc);
			props = null;		
		}		
	}
	
	
	/**
	 * Reads the connection settings afresh from the ini on each attempt; a missing or empty file
	 * makes it do nothing.
	 */
	public void startUpgrade(){

		Properties props = EgManagerObject.loadEgManagerIniFile(strManagerIniLoc);
		if(props != null && props.size() > 0){
			urlString = props.getProperty("url");
			
			String isAuth = props.getProperty("IsAuthenticationRequired");
			if(isAuth != null && isAuth.equalsIgnoreCase("true")){
				isAuthenticationRequired = true;
			}else{
				isAuthenticationRequired = false;
			}

		    String securityFlag = props.getProperty("HighSecurity");
		    if (securityFlag != null && securityFlag.equalsIgnoreCase("true")) {
				highSecurity = true;
			} else {
				highSecurity = false;
			}
			sslFlag = props.getProperty("isSSL");
			// enableSSL reads sslFlag and highSecurity, so both must be set before this call.
			enableSSL();
			//Checking for the support of Proxy. If it is configured getting the Host Name, Port Password, User Name.
			String ipsflag = props.getProperty("IsProxySet");
			if(ipsflag != null && ipsflag.equalsIgnoreCase("true")){
				proxyHost = props.getProperty("ProxyHost");
				proxyPort = props.getProperty("ProxyPort");
				// The proxy is applied only when both host and port are present and neither is the
				// literal none or null, in any case.
				if(proxyHost != null && proxyPort != null && 
						!proxyHost.equalsIgnoreCase("none") && !proxyHost.equalsIgnoreCase("null") && 
						!proxyPort.equalsIgnoreCase("null") && !proxyPort.equalsIgnoreCase("none")){
					setProxy(proxyHost,proxyPort);
				}	
				
				if(isAuthenticationRequired){
					proxyUserName = props.getProperty("ProxyUser");
					proxyPassword = props.getProperty("ProxyPassword");
					if(proxyUserName != null && proxyPassword != null){
						// Installs a JVM-wide default Authenticator, so these credentials answer
						// any authentication request made later in this process. The password is
						// read from the field each time one is requested.
						Authenticator.setDefault( new Authenticator() { 
							  @Override
							  protected PasswordAuthentication getPasswordAuthentication() { 
							    return new PasswordAuthentication(proxyUserName, proxyPassword.toCharArray()); 
							  }});
					}
				}				
			}
			
			// Installation runs only after a package was fully saved; getFile set filePath and
			// packageID during the download.
			if(connectAndDownloadUpgradePack()){
				EgVmAgentPackageInstaller vmInstobj = new EgVmAgentPackageInstaller(filePath, installDir, packageID);
				boolean result = vmInstobj.installThePackage();
				if(!result){
					vmInstobj.writeToVmAgentAutoUpgradeLog("INFO ", "EgVmAgentPackageInstaller : Installation failed", "");
					vmInstobj.logToErrorFile("ERROR", "EgVmAgentPackageInstaller", "Installation Failed");					
				}
			}
		}
  }

	/**
	 * Sleeps for the given number of milliseconds and swallows any interruption.
	 */
	public void threadSleep(long sleepTime){
		try{
			Thread.sleep(sleepTime);
		}catch(Exception e){			
		}
	}
  
  /**
   * Returns true only when the server answered HTTP 200 and getFile saved a package; every other
   * outcome, including URL and connection errors, returns false.
   */
  public boolean connectAndDownloadUpgradePack(){    
	   HttpURLConnection connection = null;
	   Properties props = EgManagerObject.loadEgManagerIniFile(strManagerIniLoc);
	   String IDFromProp = props.getProperty("LastUpgradedID");
	   
	   URL url = null ;
	    try {
	       // The servlet path is appended directly to the configured base URL.
	       url = new URL(urlString+"/com.eg.VMUpgradeServlet");
	      }catch(MalformedURLException m){
	        m.printStackTrace();
			return false;
	      }catch(Exception e){
			e.printStackTrace();
			return false;
		  }   
	    try{
	    	connection = getConnection(url);
	    	if(connection == null){ 
	    		writeToVmAgentAutoUpgradeLog("EgCheckUpgradeThread : Unable to connect the eG manager...");
	    		return false;
	    	}
	    	ConnectionThread connectionThread = null;
	    	// Request payload, in order: a leading "1", the last upgraded package ID, the OS name
	    	// and the agent version. It is handed to ConnectionThread along with the connection.
	    	ArrayList vmElementsToSend = new ArrayList();
	    	vmElementsToSend.add("1");
	    	// A last-upgraded ID that is absent, empty or the literal null is sent as NONE.
	    	if(IDFromProp == null || IDFromProp.length() == 0 || IDFromProp.equalsIgnoreCase("null")){
	    		IDFromProp = "NONE";    		
	    	}
	    	vmElementsToSend.add(IDFromProp);
	    	vmElementsToSend.add(System.getProperty("os.name"));
	    	vmElementsToSend.add(EgInstallInfo.getAgentVersion());
	    	
	    	connectionThread = new ConnectionThread(connection, false, null, false, vmElementsToSend,null,0);
	    	// Waits up to three minutes for the ConnectionThread. Its response code is read only
	    	// if it finished; otherwise the default of 0 fails the HTTP_OK test.
	    	boolean result = checkForTimeout(connectionThread, true);
	    	int responseCode = 0;
	    	if(result){
	    		responseCode = connectionThread.code;
	    	}
	    	if(responseCode == HttpURLConnection.HTTP_OK){    		
	    		int status = getFile(connection);
	    		if(status == 0){
	    			connection.disconnect();
	    			return true;	    			
	    		}else{
	    			connection.disconnect();
	    			return false;
	    		}
	    	}else{
	    		connection.disconnect();
    			return false;	    		
	    	}  		   
	    }catch(Exception e){
	    	writeToErrorLog("INFO", "Exception", e.toString());
	    	e.printStackTrace();
	    	return false;
	    }
	}
  
  /**
   * Returns 0 when a package was saved, and 1 for a no-package reply, an error reply or any
   * exception.
   */
  private int getFile(HttpURLConnection connection){
		InputStream in;
		DataInputStream dataIn = null;
		FileOutputStream f = null;
		String temp;
		try{
			in = connection.getInputStream(); 			
			if(in == null)  { 
				return 1; 				
			 }
			byte[] responseStart = new byte[4];
			dataIn = new DataInputStream(in);
			// readFully needs four bytes; a shorter response throws EOFException and ends in the
			// catch block, which returns 1.
			dataIn.readFully(responseStart);
			temp = new String(responseStart); //get the response code

			// The first four bytes are either a status code or the first characters of the package
			// name.
			if(temp.equals("RC02")){
				writeToVmAgentAutoUpgradeLog("No package to upgrade");
				return 1;
			}else if(temp.equals("RC01")){
				writeToVmAgentAutoUpgradeLog("Attempt to download upgrade package has resulted in an error code of " + temp);
				return 1;			
			}else{
				// Response layout: <package name>$<package id>$<package bytes>
				StringBuffer pName = new StringBuffer();
				// Example: a body of pkg.zip$42$ followed by the package bytes gives packageName
				// pkg.zip and packageID 42, and the rest of the stream becomes the file contents.
				pName.append(new String(responseStart));
				byte[] pNamebuffer = new byte[1];
				while(true){					
					// Bytes are read one at a time so that the stream stays positioned just after
					// the dollar delimiter.
					if(dataIn.read(pNamebuffer) < 0) throw new EOFException("response ends in the package name");
					if(new String(pNamebuffer).equals("$")){
						break;
					}
					pName.append(new String(pNamebuffer));
				}
				packageName = pName.toString();
				
				StringBuffer pID = new StringBuffer();
				byte[] pIDbuffer = new byte[1];
				while(true){					
					if(dataIn.read(pIDbuffer) < 0) throw new EOFException("response ends in the package id");
					if(new String(pIDbuffer).equals("$")){
						break;
					}
					pID.append(new String(pIDbuffer));
				}				
				packageID = pID.toString();		
				
				writeToVmAgentAutoUpgradeLog("Going to download " + packageName);
				// Only the last path element of the sent name is used, so the file lands directly
				// in the install directory; an existing file of that name is overwritten.
				File theFile = new File(installDir + System.getProperty("file.separator") +  new File(packageName).getName());
				filePath = theFile.getAbsolutePath();
				f = new FileOutputStream(theFile);
				int s = 0;
				// Copies byte by byte until the end of the stream; no length is sent, so the
				// package ends where the response ends.
				while ((s = dataIn.read()) != -1){   					
						f.write(s);
				}
				f.close() ;
				dataIn.close();
				writeToVmAgentAutoUpgradeLog("File has been downloaded and is available for install");
			}		
			return 0;		
		} catch(Exception e) {
			System.out.println(e);	
			try{
				// Closes whatever was opened before the failure; a partly written file may remain
				// on disk.
				if(f != null){
					f.close();	
				}
				if(dataIn != null){
					dataIn.close();
				}
			}catch(Exception e1){				
			}
			e.printStackTrace();
			return 1;
		} 
  }
	
  /**
   * Sets the JVM-wide proxy system properties, using the https.* names unless sslFlag is null or
   * exactly false, and the plain names otherwise. Prior values are captured first so that a failed
   * put can restore them; returns true once all three are set.
   */
  public boolean setProxy(String proxy,String port){
		String proxySet = null;
	    String systemproxy = null;
	    String proxyport = null;
		boolean result = false;
	    // This test is case-sensitive, unlike the one in enableSSL, so isSSL set to FALSE selects
	    // the https names here.
	    if( (sslFlag !=null) && (!(sslFlag.equals("false")))){		
	        try {
	          systemproxy = (String)System.getProperties().get("https.proxyHost");
	          proxyport = (String)System.getProperties().get("https.proxyPort");
	          proxySet=(String)System.getProperties().get("https.proxySet");
	        } catch(Exception e) {
	          e.printStackTrace();
	        }	
	        try {
		          System.getProperties().put("https.proxySet","true");
		          System.getProperties().put("https.proxyHost",proxy );
		          System.getProperties().put("https.proxyPort",port);
		          result = true;
	        } catch(Exception e) {
	        	result = false;
	          e.printStackTrace();
	          System.getProperties().put("https.proxySet",proxySet);
	          System.getProperties().put("https.proxyHost",systemproxy);
	          System.getProperties().put("https.proxyPort",proxyport);		          
	        }
	    }else{
	        try {
	          proxySet = (String)System.getProperties().get("proxySet");
	          systemproxy = (String)System.getProperties().get("proxyHost");
	          proxyport = (String)System.getProperties().get("proxyPort");
	        } catch(Exception e) {
	          e.printStackTrace();
	        }
	        try {
		          System.getProperties().put("proxySet","true");
		          System.getProperties().put("proxyHost",proxy );
		          System.getProperties().put("proxyPort",port);
		          result = true;
	        } catch(Exception e) {
	        	result = false;
	          e.printStackTrace();
	          //if setting proxy is not successful reinitialize it to old values
	          System.getProperties().put("proxySet",proxySet);
	          System.getProperties().put("proxyHost",systemproxy);
	          System.getProperties().put("proxyPort",proxyport);		          
	        }
	    }
		return result;
	}
  
  /**
   * Acts only when isSSL is true, in any case. With HighSecurity off, every later
   * HttpsURLConnection in the process uses a socket factory built on MyX509TrustManager and the
   * MyHostnameVerifier in place of the defaults.
   */
  private void enableSSL() {
	    if ((sslFlag!=null) && (sslFlag.equalsIgnoreCase("true"))) {
	      EgVmagentSSL ssl=EgVmagentSSL.getInstance();
	      ssl.enableSSL();
	      SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
	      if (!highSecurity) {
	        try {
	          MyX509TrustManager xtm = new MyX509TrustManager();
	          KeyManager[] km = null;
	          TrustManager[] tm = { xtm };
	          SSLContext ctx = SSLContext.getInstance("SSL");
	          ctx.init(km, tm, new SecureRandom());
	          SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();
	          HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
	          HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
	        } catch(Exception e) {
	          e.printStackTrace();
	        }
	      }
	    }
	  }
  
  /**
   * Appends one timestamped line. Once the file reaches 1,000,000 bytes it is renamed to
   * error_log.1 before writing; synchronized serialises writers on this instance.
   */
  private synchronized void writeToErrorLog(String logLevel, String className, String msg) {
		PrintWriter fw=null;
		String temp="";
		File f1 = new File(errorLogLoc);
		if(f1.exists()){
			if(f1.length() >= 1000000L){
				EgManagerObject.fileRename(errorLogLoc, errorLogLoc + ".1");
			}
		}
		try{	
			fw=new PrintWriter(new FileWriter(errorLogLoc,true)); 
			temp = new Date() + " " + logLevel + " " + className + msg;
		    fw.println(temp);
		}catch(Exception e){
			System.err.println("writeToErrorLog: Cannot open log file ");
		}finally{
			try{
				if(fw != null){
					fw.close();
				}
			}catch(Exception e){				
			}
		}	 
	 }
  
  /**
   * Rotates the auto-upgrade log by size in the same way. If the file cannot be opened, the
   * failure is reported on stderr and the message is dropped.
   */
  public synchronized void writeToVmAgentAutoUpgradeLog(String msg){
  String temp="";
	  PrintWriter fw=null;
	  temp = String.valueOf(new Date());
	  File f1 = new File(egAgentAutoUpgradeOut);
		if(f1.exists() && f1.length() >= 1000000L ){
			EgManagerObject.fileRename(egAgentAutoUpgradeOut, egAgentAutoUpgradeOut + ".1");
		}
		try{	
			fw = new PrintWriter(new FileWriter(egAgentAutoUpgradeOut, true)); 
		}catch(Exception e){
			System.err.println("writeToVmAgentAutoUpgradeLog: Cannot open log file ");
			return;
		}
		fw.println(temp + " : " + msg);		
		fw.close();
	}
  
  /**
   * Builds the POST connection. When a proxy host is configured, it is set on this connection
   * directly as well as through the system properties, and an unparsable port becomes 0. Any
   * failure returns null, which the caller logs as unable to connect.
   */
  private HttpURLConnection getConnection(URL url)     	{
		HttpURLConnection connection = null;
		try{
			if(proxyHost != null && proxyHost.length() > 0){
				int tempPort = 0;
				try{
					if(proxyPort != null){						
						tempPort = Integer.parseInt(proxyPort.trim());
					}
				}catch(Exception e1){
				}
				InetSocketAddress addr = new InetSocketAddress(proxyHost, tempPort);
				Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
				connection = (HttpURLConnection)url.openConnection(proxy); 
			}else{
				connection = (HttpURLConnection)url.openConnection();
			}			
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setRequestProperty("Content-length","" + 0);
		}catch(Exception exception){
			connection = null;
			System.out.println("Exception occured while getting HTTP connection for the URL :" + url);
			writeToVmAgentAutoUpgradeLog("Exception occured while getting HTTP connection for the URL :" + url);	
			exception.printStackTrace();
		}
		return connection;
	}
  
  /**
   * Polls the worker every 250 ms and returns true as soon as its done flag is set. The wait is
   * floored at three minutes: 1 × 60000 is below 3 × 60000, so totalWaitTime becomes 180000 ms. On
   * timeout, or if the clock moves backwards, the thread is interrupted and stopped and false is
   * returned.
   */
  public boolean checkForTimeout(ConnectionThread cThread, boolean lockAgentForCommand)
  {
    long totalWaitTime;
    long timeIncrement;
    totalWaitTime = 1L * 60000L;
    long minWaitTime = 60000L * 3L;
    
    if (totalWaitTime < minWaitTime) {
        totalWaitTime = minWaitTime;
    }
    
    long def_sleep_interval = 250;
    long elapsedTime = 0;
    timeIncrement = def_sleep_interval;
    long temp;
    do
    {
        temp = System.currentTimeMillis(); 
        suspendForPeriod(def_sleep_interval);
        if (cThread.done) {
        	return true;
        }
        temp = System.currentTimeMillis() - temp;
        elapsedTime = elapsedTime + temp ;
        if ((elapsedTime >= totalWaitTime) || (temp < 0)) {
               break;
        }
        // The final sleep is cut to the time remaining; for example, with 100 ms left it sleeps
        // 100 ms instead of 250.
        if ((totalWaitTime - elapsedTime) < timeIncrement) {
               timeIncrement = totalWaitTime - elapsedTime;
        }
        def_sleep_interval = timeIncrement;
        if (def_sleep_interval <= 0) {
               break;
        }
     } while(true);
    cThread.interrupt();
    Thread.yield();
    cThread.stop();
    return false;
  }
  /**
   * Swallows the interruption so the polling loop simply carries on timing.
   */
  private void suspendForPeriod(long period) {
	    try {
	        Thread.sleep(period);
	    } catch (InterruptedException e) {}
	    }
  
  /**
   * Manual entry point: runs one check against a fixed Windows install path, then writes a start
   * line to the error log.
   */
  public static void main(String[] args){
	  EgCheckUpgradeThread obj = new EgCheckUpgradeThread("C:\\eGVmAgent");
	  obj.checkUpgrade();
	  obj.writeToErrorLog("INFO", "eGVm Upgrade Thread has been started", "");
  }
}
