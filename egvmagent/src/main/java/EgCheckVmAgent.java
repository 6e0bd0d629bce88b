/*
 * Entry point that runs on Windows. It reads the install directory from -dir and asks the service
 * control manager whether the eGVmAgent service is running. If it is not, it starts the service
 * with net start. It then runs one upgrade check through EgCheckUpgradeThread, and results are
 * appended to logs/error_log under the install directory.
 */
import com.eg.EgInstallInfo;
import com.zenrero.util.EgUtilities;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

public class EgCheckVmAgent {

	private static String scCmd = "sc query eGVmAgent";
	private static String entity = "EgVmCheckAgent";
	private static String eGInstallDir = "";
	private static String eGErrorLog = "";

	public static void main(String[] args){
		// Only a leading -dir pair is recognised; otherwise the install directory and log path
		// stay empty.
		if(args != null && args.length >= 2){
			if(args[0].equalsIgnoreCase("-dir")){
				eGInstallDir = (args[1]).trim();
				EgInstallInfo.setInstallDir(eGInstallDir);
				eGErrorLog = eGInstallDir + "/" + "logs" + "/"+ "error_log";
			}			 
		}
		boolean success = false;
		EgCheckVmAgent obj = new EgCheckVmAgent();
		success = obj.isVmAgentServiceRunning();
	    if(!success){
	    	obj.startVmAgentService();
	    }
        EgCheckUpgradeThread upgradeCheck = new EgCheckUpgradeThread(eGInstallDir);
        upgradeCheck.checkUpgrade();
	}
	
	
	/**
	 * Treats the first element of the exec result as the list of sc output lines. It reports
	 * running only if a trimmed line starting with STATE holds RUNNING after its first character.
	 * Any exception yields false, which leads main to start the service.
	 */
	private boolean isVmAgentServiceRunning() {
		boolean status = false;
		try{
			EgUtilities obj = EgUtilities.createInstance();
			ArrayList output = obj.getExecOutputLines(scCmd);
			if(output != null && output.size() > 0 ){
				output =  (ArrayList) output.get(0);
			}
			
			int size = 0;
			if(output != null){
				size = output.size();
			}
			for(int i = 0; i < size; i++){
				String temp = (String) output.get(i);
				if(temp == null || temp.trim().length() == 0){
					continue;
				}
				temp = temp.trim();
				if(temp.toUpperCase().startsWith("STATE")){					
					if((temp.toUpperCase()).indexOf("RUNNING") > 0){
						status = true;
						break;
					 }
				}
			}			
		}catch(Exception e){
			e.printStackTrace();
		}
			return status;
	}
	
	private void startVmAgentService(){
		try{
			EgUtilities obj = EgUtilities.createInstance();
			ArrayList output = obj.getExecOutputLines("cmd.exe /c net start eGVmAgent");
			// Fewer than two result elements is logged as a failure. After that, lines in element
			// 0 count as success; otherwise the lines in element 1 are logged as the reason.
			if(output == null || output.size() < 2){
				logToErrorFile("ERROR", entity, "Failed to start eGVmAgent...");				
			}
			if(output != null && output.size() > 0 ){
				ArrayList temp = (ArrayList) output.get(0);
				if(temp != null && temp.size() > 0 ){
					logToErrorFile("INFO", entity, "eGVmAgent started successfully...");
				}else{
					temp = (ArrayList) output.get(1);
					if(temp != null && temp.size() > 0 ){
						logToErrorFile("ERROR", entity, "eGVmAgent Failed to start,Reason is " + temp.toString());
					}					
				}				
			}
		}catch(Exception e){
			System.out.println("Failed to stop and restart " + "eGVmAgent" + "!");
			logToErrorFile("ERROR", entity, "Failed to start eGVmAgent, " + e);
		}
	}
	
	/**
	 * Unlike the upgrade class's logs this one is never rotated, and a file that cannot be opened
	 * only produces a message on stderr.
	 */
	public void logToErrorFile(String status, String clientName, String msg){
		PrintWriter fw=null;
		String temp = "" + new Date();
		try{	
			fw = new PrintWriter(new FileWriter(eGErrorLog, true));
			temp = temp+" "+status+" " + clientName + ": " + msg;	  	
		  fw.println(temp);		
		}catch(Exception e){
			System.err.println("Cannot open log file ");
			return ;			
		}  
		fw.close();
	}	
}
