/*
 * Records which manager a VM agent connects to and how to reach it. On construction it loads the
 * existing settings from lib/eg_managersetup.ini under the install directory, which it reads from
 * the EGVMAGENT_INSTALL_DIR environment variable through a shell command. It then takes the
 * nickname, manager host, port, SSL, certificate-trust and proxy answers either from ten
 * command-line arguments or from console prompts. The nickname is written at once to its own file,
 * but the other settings are written back only after isValidURL manages to open a connection to
 * the manager. The answers live in instance fields that enableSSL and isValidURL read, and this
 * instance is also handed to SetManagerDetailsClosure as the default authenticator, so security
 * must be set before enableSSL and both SSL and proxy setup must finish before the connection
 * test.
 */
import com.eg.EgCrypt;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SetManagerDetails{
	FileInputStream readFile=null;
	FileOutputStream writeFile=null;
	/**
	 * Console reader created in the interactive branch; checkforValidInput creates one itself if
	 * it is still null.
	 */
	BufferedReader stdinReader=null;
	int total;
	String strNickName,strMgrIp,strMgrPort;
	String choice = "y";
	String authChoice = "y";
	/**
	 * These hold "true" or "false" after the interactive answers are normalised; in the argument
	 * path they keep whatever text was passed, such as "Yes".
	 */
	String ssl="false";
	String security="false";
	String proxy = "n";
	String proxyip =null;
	String proxyport=null;
	String proxyuser=null;
	String proxypwd=null;
	String http="";
	/**
	 * Field initialisers run in textual order, so installDir is resolved here before mgrfile and
	 * vmagentNick below are built from it; isWindows is static and is already set by then.
	 */
	String installDir= getVmAgentInstallDir();

	public static boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf("win") >=0;

	String mgrfile = installDir+"/lib/eg_managersetup.ini";

	String vmagentNick = installDir+"/lib/egvmagent_nick.ini";
	File managerFile = new File(mgrfile);
	Properties props = new Properties();
	private File vmAgentNickFile=null;
	/**
	 * Read by isValidURL to decide whether the connection test goes through an HTTP proxy.
	 */
	boolean useProxy = false;
	/**
	 * Set only in the interactive branch, when both the proxy username and password were read.
	 */
	boolean isAuthenticationRequired = false;

	/**
	 * Asks a shell to print EGVMAGENT_INSTALL_DIR (cmd on Windows, printenv elsewhere) and returns
	 * the first output line trimmed; returns null when the command cannot start, prints nothing,
	 * prints an empty line or reading fails.
	 */
	public static String getVmAgentInstallDir(){
		String programStr;
		if(isWindows)
			programStr = "cmd /c echo %EGVMAGENT_INSTALL_DIR%";
		else
			programStr = "printenv EGVMAGENT_INSTALL_DIR";
			
		BufferedReader in;			
		String installDir = null;
		if((in = executeProgram(programStr)) != null){
			try{
				if((installDir = in.readLine()) != null){
					in.close();
					installDir.trim();
					if(installDir.equals("") ){
						System.out.println("Failed to get eG Install Dir ...");		
						return null;
					}
					return installDir.trim();
				}		
				
			}catch(Exception e){
				e.printStackTrace();
				return null; 
			}
		}
		System.out.println("Execution of command for install dir failed!");		
		return null;
	}
	

	/**
	 * Starts the command and returns a UTF-8 reader over its standard output without waiting for
	 * it to finish, or null if the process cannot be started; Runtime.exec(String) splits the
	 * command on whitespace with no shell quoting.
	 */
	public static BufferedReader executeProgram(String command) {
	    Runtime r = Runtime.getRuntime();
	    BufferedReader inputStream = null;
	    Process p = null;
	    try {
		p = r.exec(command);
		if(p == null)
		    return null;

		inputStream = new BufferedReader(new InputStreamReader(p.getInputStream(),"UTF-8"));

            }
	    catch(Exception ex) {
               return null;
            }
	   
               return inputStream;
	} 
	
	public static void main(String args[]) throws IOException{
		new SetManagerDetails(args);
	}

	/**
	 * The nickname file path is set first because setMgrDetails writes the nickname before
	 * anything else.
	 */
	public SetManagerDetails(String args[]) throws IOException{
		vmAgentNickFile = new File(vmagentNick);
		setMgrDetails(mgrfile,args);
	}

	public void setMgrDetails(String agentEnvFile,String args[]) throws IOException{
		// Creating an empty file on first run lets props.load below succeed with no entries.
		if(!managerFile.exists()){
			managerFile.createNewFile();
		}
		FileInputStream fis = null; 
		try{
			fis = new FileInputStream(mgrfile); 
			if (fis != null)
				props.load(fis);
			fis.close();
		}catch(Exception exp){
			try{
				if (fis != null)
					fis.close();
			}catch(Exception fext){}
			// A failed load is only reported; the run goes on with whatever properties were read.
			System.out.println("Error = "+exp);
		}
		// Ten or more arguments select the non-interactive path, in this order: nickname, manager
		// host, port, ssl, security, proxy flag, proxy host, proxy port, proxy user, proxy
		// password; extra arguments are ignored and fewer fall back to prompting.
		if(args!=null && args.length >= 10){
			strNickName = args[0];
			if(strNickName != null)
			writeStringToFile(strNickName);
			strMgrIp = args[1];
			strMgrPort = args[2];
			ssl = args[3];
			security = args[4];
			// security is assigned above, before this point, because enableSSL reads it to decide
			// whether to replace the default trust handling.
			if(ssl.equalsIgnoreCase("Yes") || ssl.equalsIgnoreCase("Y") || ssl.equalsIgnoreCase("true"))
			{
				http = "https://";
				enableSSL();
			}
			else {
				http = "http://";
			}
			proxy = args[5];
			proxyip = args[6];
			proxyport = args[7];
			proxyuser=args[8];
			proxypwd = args[9];
			if(proxy.equalsIgnoreCase("Yes") || proxy.equalsIgnoreCase("Y") || proxy.equalsIgnoreCase("true")){
				useProxy = true;
				// In this path the authenticator is installed whenever the proxy flag is on,
				// whether or not credentials were given.
				Authenticator.setDefault(new SetManagerDetailsClosure(this));
			}
			System.out.println("Trying to connect to the eG Manager...");
			
			String urlString = http+strMgrIp+":"+strMgrPort;
			if(isValidURL(urlString)){
				System.out.println("Connected to "+urlString);
				// Settings are saved only after a successful connection; on failure the file keeps
				// its earlier contents.
				updateManagerDetails(strMgrIp,strMgrPort,ssl,security,proxy,proxyip,proxyport,proxyuser,proxypwd,http);
			}else{
				System.out.println("**********************************************************");
				System.out.println("Connection failed for "+urlString);
				System.out.println("Possible Reasons are");
				System.out.println("1. Manager URL is not valid");
				System.out.println("2. Manager is not started");
				System.out.println("");
				System.out.println("**********************************************************");
			}

		}else{
			System.out.println("This script configures the eG Manager that the VM agent will connect to.");
			System.out.println("************************************************************************");


			System.out.println("");
			stdinReader = new BufferedReader(new InputStreamReader(System.in));
			// choice is set to "Yes" just before the test, so the prompting block always runs.
			choice = "Yes";
			if(choice.equalsIgnoreCase("Yes") || choice.equalsIgnoreCase("Y")){
				System.out.println("Please specify the Cloud Desktop component that this VM Agent is a part off.");
				System.out.print("This Cloud Desktop component must exist on the eG Manager: ");
				strNickName = stdinReader.readLine().trim();
				if(strNickName != null)
				writeStringToFile(strNickName);

				System.out.print("Please enter the eG Manager IP/Name to which the VM Agent should connect: ");
				strMgrIp = stdinReader.readLine();
				System.out.print("Please enter the Port on which the VM Agent connects to the eG Manager: ");
				strMgrPort = stdinReader.readLine();
				System.out.print("Is the eG Manager SSL enabled (Yes/No)? ");
				ssl = stdinReader.readLine();
				if(ssl.equalsIgnoreCase("Yes") || ssl.equalsIgnoreCase("Y") || ssl.equalsIgnoreCase("true"))
				{
					ssl = "true";
				}
				else if(ssl.equalsIgnoreCase("No") || ssl.equalsIgnoreCase("N") || ssl.equalsIgnoreCase("false"))
				{
					ssl = "false";
				}
				else
				{
					// checkforValidInput keeps asking until it gets Yes/Y/No/N and returns "true"
					// or "false", so ssl always ends up as one of those two strings.
					ssl = checkforValidInput();
				}
				// The trust question is asked only for SSL; otherwise security keeps its default
				// "false".
				if(ssl.equalsIgnoreCase("true"))
				{
					System.out.print("Is the eG Manager configured to use trusted certificates (Yes/No)? ");
					security = stdinReader.readLine();
					if(security.equalsIgnoreCase("Yes") || security.equalsIgnoreCase("Y") || security.equalsIgnoreCase("true"))
					{
						security = "true";
					}
					else if(security.equalsIgnoreCase("No") || security.equalsIgnoreCase("N") || security.equalsIgnoreCase("false"))
					{
						security = "false";
					}
					else
					{
						security = checkforValidInput();
					}

				}
				System.out.print("Should the VM Agent use a proxy server to connect to the eG Manager (Yes/No)?");
				proxy = stdinReader.readLine();
				// Unlike the SSL answers, "true" and "false" are not accepted directly here and go
				// through checkforValidInput like any other unexpected answer.
				if(proxy.equalsIgnoreCase("Yes") || proxy.equalsIgnoreCase("Y"))
				{
					proxy = "true";
				}
				else if(proxy.equalsIgnoreCase("No") || proxy.equalsIgnoreCase("N"))
				{
					proxy = "false";
				}
				else{
					if(checkforValidInput().equalsIgnoreCase("true"))
					proxy = "true";
					else
					proxy = "false";
				}

				if(proxy.equalsIgnoreCase("true")){
					System.out.print("Please enter the proxy IP/Name: ");
					proxyip = stdinReader.readLine();
					System.out.print("Please enter the proxy port: ");
					proxyport = stdinReader.readLine();
					System.out.print("Does the proxy require user authentication (Yes/No)? ");
					authChoice = stdinReader.readLine();
					boolean authentication = false;
					if(authChoice.equalsIgnoreCase("Yes") || authChoice.equalsIgnoreCase("Y") || authChoice.equalsIgnoreCase("true"))
					{
						authentication = true;
					}
					else if(authChoice.equalsIgnoreCase("No") || authChoice.equalsIgnoreCase("N") || authChoice.equalsIgnoreCase("false"))
					{
						authentication = false;
					}
					else{
						if(checkforValidInput().equalsIgnoreCase("true"))
						authentication = true;
						else
						authentication = false;
					}
					if(authentication == true){
						System.out.print("Please enter the proxy username: ");
						proxyuser = stdinReader.readLine();
						System.out.print("Please enter the proxy password: ");
						proxypwd = stdinReader.readLine();
					}

					// readLine returns null only at end of input, so an empty answer still counts
					// as present and turns the proxy on.
					if(proxyip != null && proxyport!= null){
						useProxy = true;
					}
					if(proxyuser != null && proxypwd != null){
						isAuthenticationRequired = true;
					}

				}
				// The default authenticator is installed only when both credentials were entered.
				if(isAuthenticationRequired){
					Authenticator.setDefault(new SetManagerDetailsClosure(this));
				}
				
				// ssl is already normalised to "true" or "false" here, so only the "true" test can
				// match.
				if(ssl.equalsIgnoreCase("Yes") || ssl.equalsIgnoreCase("Y") || ssl.equalsIgnoreCase("true"))
				{
					http = "https://";
					enableSSL();
				}
				else 
					http = "http://";

				System.out.println("Trying to connect to the eG Manager...");
				String urlString = http+strMgrIp+":"+strMgrPort;
				
				if(isValidURL(urlString)){
					System.out.println("Connected to "+urlString);
					updateManagerDetails(strMgrIp,strMgrPort,ssl,security,proxy,proxyip,proxyport,proxyuser,proxypwd,http);
				}else{
					System.out.println("**********************************************************");
					System.out.println("Connection failed for "+urlString);
					System.out.println("Possible Reasons are");
					System.out.println("1. Manager URL is not valid");
					System.out.println("2. Manager is not started");
					System.out.println("");
					System.out.println("**********************************************************");
				}


			}
		}
	}

	/**
	 * Each value is stored only when it is non-empty, so a blank answer leaves the value loaded
	 * from the file in place; nothing is changed or written unless the manager host is non-empty,
	 * and host and port are stored together only when the port is also non-empty.
	 */
	public void updateManagerDetails(String strMgrIp,String strMgrPort,String ssl,String security,String proxy,String proxyip,String proxyport,String proxyuser,String proxypwd,String http) throws IOException{
		if(strMgrIp!=null && strMgrIp.length()>0){
			if(strMgrPort!=null && strMgrPort.length()>0){
				props.setProperty("ManagerIP",strMgrIp);
				props.setProperty("ManagerPort",strMgrPort);
			}
			if(ssl!=null && ssl.length()>0){
				props.setProperty("isSSL",ssl);
			}
			if(security!=null && security.length()>0){
				props.setProperty("HighSecurity",security);
			}
			if(proxy!=null && proxy.length()>0){
				props.setProperty("ProxySet",proxy);
			}
			if(proxyip!=null && proxyip.length()>0){
				props.setProperty("proxyHost",proxyip);
			}
			if(proxyport!=null && proxyport.length()>0){
				props.setProperty("proxyPort",proxyport);
			}
			if(proxyuser!=null && proxyuser.length()>0){
				props.setProperty("proxyUserName",proxyuser);
			}
			if(proxypwd!=null && proxypwd.length()>0){
				// The proxy password is passed through EgCrypt.encrypt before it is stored.
				props.setProperty("proxyPassword",EgCrypt.encrypt(proxypwd));
			}
			if(http!=null && http.length()>0 && strMgrIp!=null && strMgrIp.length()>0 && strMgrPort!=null && strMgrPort.length()>0){
				String url = http+strMgrIp+":"+strMgrPort+"/final/servlet";
				props.setProperty("url",url);
			}
			try{
				File f=new File(mgrfile);
				FileOutputStream out = new FileOutputStream(f);
				// Rewrites the whole file from props, so keys loaded earlier but not touched here
				// are written back unchanged.
				props.store(out,"");
				out.close();
				System.out.println("Details of the eG Manager have been successfully configured in the file: "+mgrfile);
			}catch(Exception exp){
				exp.printStackTrace();
			}


		}
	}

	/**
	 * Opens a connection, through the HTTP proxy when useProxy is set, and reports true if
	 * connect() returns within the 10000 ms connect timeout; no request is sent. For https the TLS
	 * handshake also happens in connect(), so the trust settings from enableSSL apply here. Every
	 * failure is printed and turned into false.
	 */
	public boolean isValidURL(String urlString) throws IOException{
		HttpURLConnection connection = null;
		boolean status = false;
		try {
			URL url = new URL(urlString);
			int timeout = 10000;
			try{
				
				if(useProxy)
				{
					// A missing or non-numeric proxy port leaves 0 here instead of failing.
					int proxyPortNumber = 0;
					try{
					if(proxyport != null)
					{
					proxyPortNumber = Integer.parseInt(proxyport.trim());
					}
				   }catch(Exception npfe){}
					// A port outside 0 to 65535 makes InetSocketAddress throw
					// IllegalArgumentException, which the generic catch below turns into "Invalid
					// Details" and false.
					InetSocketAddress sockaddr = new InetSocketAddress(proxyip,proxyPortNumber);
					Proxy proxy = new Proxy(Proxy.Type.HTTP,sockaddr);
					connection = (HttpURLConnection) url.openConnection(proxy);
				}else
					connection = (HttpURLConnection) url.openConnection();
				

				connection.setConnectTimeout(timeout);
				connection.connect();
				status = true;
				connection.disconnect();
			}catch(UnknownHostException exception){
				System.out.println("------------------- Not Valid URL -------------------");
				status = false;
			}catch(ConnectException connexp){
				System.out.println("------------------- Connection is timed out ------------------");
				status = false;
			}catch(SocketTimeoutException sexp){
				System.out.println("------------------Connection is timed out -------------------");
				status = false;
			}catch(Exception exp){
				System.out.println("------------------Invalid Details-------------------");
				status = false;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			status = false;
		}
		return status;
	}

	/**
	 * Loops until the user types Yes/Y or No/N in any case and returns "true" or "false"; the raw
	 * answer is also left in authChoice.
	 */
	public String checkforValidInput() throws IOException
	{
		String status = "false";

		while(true)
		{
			if(stdinReader == null)
				stdinReader = new BufferedReader(new InputStreamReader(System.in));
			System.out.println("Invalid input. Please enter only (Yes/No)");
			authChoice = stdinReader.readLine();
			if(authChoice.equalsIgnoreCase("Yes") || authChoice.equalsIgnoreCase("Y"))
			{
				status = "true";
				break;
			}
			else if (authChoice.equalsIgnoreCase("No") || authChoice.equalsIgnoreCase("N"))
			{
				status = "false";
				break;
			}
		}
		return status;
	}

	/**
	 * Overwrites the nickname file with content; writeBytes keeps only the low eight bits of each
	 * character, so the text is written one byte per char. Errors are printed, not thrown.
	 */
	private void writeStringToFile(String content) {
		DataOutputStream dos = null;
		try {
			dos = new DataOutputStream(new FileOutputStream(vmAgentNickFile));
			dos.writeBytes(content);
			dos.flush();
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			try {	
				dos.close();
			} catch ( Exception e ) {}
			dos = null;
		}
		
	}


	/**
	 * This must run before any HTTPS connection is opened, because the socket factory and hostname
	 * verifier set here are JVM-wide defaults used by connections created afterwards, including
	 * the one in isValidURL.
	 */
	public void enableSSL() {
		try {
			EgVmagentSSL.enableSSL();
			// Accept the manager's certificate when it is not a trusted one
			if(security.equalsIgnoreCase("false") || security.equalsIgnoreCase("no")){	
				try{
				MyX509TrustManager trustManager = new MyX509TrustManager();
				KeyManager[] keyManagers = null;
				TrustManager[] trustManagers = {trustManager};
				
				SSLContext sslContext = SSLContext.getInstance("SSL");
				// Null key managers let the installed provider choose its default ones.
				sslContext.init(keyManagers,trustManagers,new SecureRandom());
				HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
				HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
				}catch(Exception exb){
					exb.printStackTrace();
				}
			}

		}catch(Exception exc){
			exc.printStackTrace();
		}
	}

}
