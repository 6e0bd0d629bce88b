/*
 * Wraps Windows API calls made through JNA to gather host metrics: physical memory in MB, usage
 * strings for fixed drives, and a process list giving owner, PID, command line and executable
 * name. Command lines are read from each process's own memory by chaining CustomNtDll calls: basic
 * information gives the PEB address, the PEB gives the process parameters, and those give the
 * command-line buffer. getWinProcesseInstances relies on getProcessesInstances and numbers
 * repeated process names. Failures print a stack trace and return whatever was collected so far.
 */
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.Psapi;
import com.sun.jna.platform.win32.Tlhelp32;
import com.sun.jna.platform.win32.Tlhelp32.PROCESSENTRY32.ByReference;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef.DWORD;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinNT.HANDLE;
import com.sun.jna.platform.win32.WinNT.HANDLEByReference;
import com.sun.jna.platform.win32.WinNT.LARGE_INTEGER;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class EgJNAUtilities
{
	/**
	 * Divisor 1048576 that turns byte counts into MB; it is a double so the results keep their
	 * fractions.
	 */
	public static final double bytesToMB = 1024L*1024L;

/**
 * Multiplies the physical page total by the page size, then converts to MB. For example, 4194304
 * pages of 4096 bytes give 16384.0. An exception leaves the result at 0.
 */
public double getTotalMemory()
{
	double result = 0;
	try{
		Psapi.PERFORMANCE_INFORMATION perfInfo = new Psapi.PERFORMANCE_INFORMATION();
		Psapi.INSTANCE.GetPerformanceInfo(perfInfo, perfInfo.size());
		long pagesize = perfInfo.PageSize.longValue();
		long totalMemory = perfInfo.PhysicalTotal.longValue() * pagesize;
		result = totalMemory / bytesToMB;
	}catch(Exception ex){
		ex.printStackTrace();
	}
	return result;
}

/**
 * Each entry has the form drive, total MB, then ":" available MB ":" used MB ":" percent used.
 * There is no separator after the drive, so a drive "C:\" gives
 * "C:953867.0:500000.0:453867.0:47.58...".
 */
public ArrayList getDiskSpace()
{
	ArrayList result = new ArrayList();
	try{
		//gets the drive letters , based on this try, get the available bytes (free space) or total size and so..
		ArrayList driveStrings = (ArrayList)Kernel32Util.getLogicalDriveStrings();
		if(driveStrings == null || driveStrings.size() == 0 )
			return result;

		int totalDrives = driveStrings.size();
		String driveStr = null;
		for(int ind=0; ind<totalDrives; ind++)
		{
			driveStr = (String)driveStrings.get(ind);
			if(driveStr == null)
				continue;
			
			// Only fixed drives are reported; removable, network and optical drives are skipped.
			if (Kernel32.INSTANCE.GetDriveType(driveStr) != WinBase.DRIVE_FIXED)
				continue;
			
			//now we get the free bytes available
			LARGE_INTEGER.ByReference lpFreeBytesAvailable = new LARGE_INTEGER.ByReference();
			LARGE_INTEGER.ByReference lpTotalNumberOfBytes = new LARGE_INTEGER.ByReference();
			LARGE_INTEGER.ByReference lpTotalNumberOfFreeBytes = new LARGE_INTEGER.ByReference();
			// The free figure is the drive's total free bytes, not the smaller quota available to
			// the calling user.
			Kernel32.INSTANCE.GetDiskFreeSpaceEx(driveStr,lpFreeBytesAvailable,lpTotalNumberOfBytes,lpTotalNumberOfFreeBytes);
			double totalSpace = lpTotalNumberOfBytes.getValue();
			double freeSpace = lpTotalNumberOfFreeBytes.getValue();
			double usedBytes = 0;
			double memPercentage = 0;
			// Used space stays 0 when free exceeds total. The percentage is computed only when
			// total and used are both positive, and is capped at 100 below.
			if(totalSpace >= freeSpace)
				usedBytes = totalSpace - freeSpace;
			if(totalSpace > 0 && usedBytes > 0 )
				memPercentage = (usedBytes/totalSpace) * 100;
			
			double totalSpaceMB = totalSpace/bytesToMB;
			double usedSpaceMB= usedBytes/bytesToMB;
			double availableSpaceMB= freeSpace/bytesToMB;
			if(memPercentage >= 100)
			 memPercentage = 100;
			// Drops the trailing backslash, so "C:\" becomes "C:".
			int index = driveStr.lastIndexOf("\\");
			if(index >0 )
				driveStr = driveStr.substring(0, index);
			
			result.add(driveStr + ""+totalSpaceMB + ":" + availableSpaceMB + ":" + usedSpaceMB + ":"+memPercentage);
		}
	}catch(Exception ex){
		ex.printStackTrace();
	}
	return result;
}

/**
 * Copies result.size() bytes from the address in the target process into the structure's native
 * memory, then read() fills its Java fields. Any nonzero NTSTATUS returns false and leaves the
 * fields unread.
 */
private boolean readVirtualMemoryToStructure(HANDLE phandle, Pointer address, Structure result)
{
    int length = result.size();
    int status = CustomNtDll.INSTANCE.ZwReadVirtualMemory(phandle.getPointer(), address, result.getPointer(), length, null);
    if ( status != 0)
    {
      return false;
    }
    result.read();
    return status == 0;
}
/**
 * Same copy as above but into raw Memory of result.size() bytes, with no field unpacking.
 */
private boolean readVirtualMemoryToMemory(HANDLE phandle, Pointer address, Memory result)
{
    int length = (int)result.size();
    int status = CustomNtDll.INSTANCE.ZwReadVirtualMemory(phandle.getPointer(), address, result, length, null);
    if ( status != 0)
    {
      return false;
    }
    return status == 0;
}

private String getCommandLine(HANDLE phandle)
{
    String result = "";
    CustomNtDll.PROCESS_BASIC_INFORMATION basicInfo = new CustomNtDll.PROCESS_BASIC_INFORMATION();
    IntByReference read = new IntByReference();
    int length = basicInfo.size();
    try{
        // Information class 0 fills PROCESS_BASIC_INFORMATION, whose PebBaseAddress starts the
        // chain. A nonzero status, a failed read or any exception leaves the result "".
        if (CustomNtDll.INSTANCE.ZwQueryInformationProcess( phandle, 0 /*ProcessBasicInformation*/, basicInfo.getPointer(), length, read) == 0)
        {
            basicInfo.read();
            if (basicInfo != null && basicInfo.PebBaseAddress != null)
            { 
                CustomNtDll.PEB64 peb = new CustomNtDll.PEB64();
                if (   readVirtualMemoryToStructure(phandle, basicInfo.PebBaseAddress, peb) 
                	&& peb != null && peb.ProcessParameters != null
                   )
                {
                    CustomNtDll.RTL_USER_PROCESS_PARAMETERS params = new CustomNtDll.RTL_USER_PROCESS_PARAMETERS();
                    if (   readVirtualMemoryToStructure(phandle, peb.ProcessParameters, params) 
                    	&& params != null
                       )
                    { 
                        // The buffer is sized to the string's MaximumLength in bytes, and
                        // getWideString decodes UTF-16 from offset 0 up to the first null
                        // character.
                        Memory data = new Memory(params.CommandLine.MaximumLength);
                        if ( readVirtualMemoryToMemory(phandle, params.CommandLine.Buffer, data))
                        {
                            result = data.getWideString(0);
                        }
                    }
                }
            }
        }
    }catch(Exception ex){
    	//ignore it
    }
    return result;
}

public ArrayList getProcesses() 
{
    // Requests the combined rights needed for reading memory and querying. If that open fails, the
    // next line retries with query rights only.
    int PROCESS_ALL_ACCESS = WinNT.PROCESS_TERMINATE | WinNT.PROCESS_VM_READ | WinNT.PROCESS_QUERY_INFORMATION|WinNT.STANDARD_RIGHTS_REQUIRED|WinNT.SYNCHRONIZE|0xFFF;
	
	ArrayList	allProcessesList = new ArrayList();
	ByReference pe32 = new Tlhelp32.PROCESSENTRY32.ByReference();
	HANDLE hProcessSnap = Kernel32.INSTANCE.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPPROCESS, new DWORD(0));
	try
	{
		boolean ret = false;
		HANDLE hProcess = null;
		ret = Kernel32.INSTANCE.Process32First(hProcessSnap, pe32);

		while (ret) 
		{
			hProcess = Kernel32.INSTANCE.OpenProcess(PROCESS_ALL_ACCESS, false, pe32.th32ProcessID.intValue());
			if(hProcess == null )
				hProcess = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION, false, pe32.th32ProcessID.intValue());
			
			if(hProcess != null )
			{
				HANDLEByReference phToken = new HANDLEByReference();
				
				// The token supplies the owner. A process whose token cannot be opened is left out
				// of the list, and its handle is closed.
				if (!Advapi32.INSTANCE.OpenProcessToken(hProcess, WinNT.TOKEN_QUERY, phToken)) 
				{
					Kernel32.INSTANCE.CloseHandle(hProcess);
				}
				else	//success
				{ 
					String procOwner=""; 
					
					Advapi32Util.Account acc = null;
					try{
						acc = Advapi32Util.getTokenAccount(phToken.getValue());
					}catch (Exception e) {}
					if(acc != null )
					{
						String name = acc.name;
						String domain = acc.domain;
						
						if(name != null && name.length() > 0)
							procOwner = name;
						// The owner becomes "DOMAIN\name", or just the name when the domain is
						// empty.
						if(domain != null && domain.length() > 0)
							procOwner = domain+"\\" + procOwner;
						
						if(phToken.getValue() != null)
							Kernel32.INSTANCE.CloseHandle(phToken.getValue());						
						
						char[] buffer = new char[1024];
						IntByReference len = new IntByReference(buffer.length);
						// Entries have the form owner;pid;command;exe. When the command line is
						// empty, the full image path is used instead, and failing that the
						// snapshot's executable name.
						String procCmdLine =getCommandLine(hProcess);
						String procCmdLArg = "";
						if(procCmdLine != null && procCmdLine.length() > 0)
							allProcessesList.add(procOwner + ";" + pe32.th32ProcessID.intValue() + ";" + procCmdLine + ";" + new String(pe32.szExeFile).trim());
						else
						{
							// len goes in as the buffer capacity of 1024 characters and comes back
							// as the number of characters written, which bounds the String.
							procCmdLArg = Kernel32.INSTANCE.QueryFullProcessImageName(hProcess, 0, buffer, len) ? new String(buffer, 0, len.getValue()) : new String(pe32.szExeFile).trim();
							
							//if "command line" of process is not available then get process name or image name from processentry32 structure 
							allProcessesList.add(procOwner + ";" + pe32.th32ProcessID.intValue() + ";" + procCmdLArg + ";" + new String(pe32.szExeFile).trim());
						}

						Kernel32.INSTANCE.CloseHandle(hProcess);
					}
					else
					{
						if(phToken.getValue() != null)
							Kernel32.INSTANCE.CloseHandle(phToken.getValue());
						Kernel32.INSTANCE.CloseHandle(hProcess);
					}
				}	
			}

			//Process32First retrieves information about the first process encountered in a system snapshot.
			//Process32Next will move to next process to retrieve the information
			ret = Kernel32.INSTANCE.Process32Next(hProcessSnap, pe32);
		}// end of while
	} catch (Exception ex) {
		ex.printStackTrace();
	} finally {
		// The snapshot handle is closed whether the walk ends normally or by an exception.
		Kernel32.INSTANCE.CloseHandle(hProcessSnap);
	}
	return allProcessesList;
}
	
/**
 * Lists each snapshot process's executable name, renaming "[System Process]" to "Idle", and always
 * appends "_Total" last.
 */
private ArrayList getProcessesInstances() 
{
	ArrayList	allProcessesList = new ArrayList();
	ByReference pe32 = new Tlhelp32.PROCESSENTRY32.ByReference();
	HANDLE hProcessSnap = Kernel32.INSTANCE.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPPROCESS, new DWORD(0));
	try
	{
		boolean ret = false;
		ret = Kernel32.INSTANCE.Process32First(hProcessSnap, pe32);
		String procName = null;
		String exeName = null;
		while (ret) 
		{
			// szExeFile is a fixed char array padded with null characters; trim() removes them
			// because they sort below a space.
			exeName = new String(pe32.szExeFile);
			if(exeName != null && exeName.trim().length() > 0)
			{
				procName = exeName.trim();
				if(procName.equalsIgnoreCase("[System Process]"))
					procName = "Idle";
				allProcessesList.add(procName);
			}
			//Process32First retrieves information about the first process encountered in a system snapshot.
			//Process32Next will move to next process to retrieve the information
			ret = Kernel32.INSTANCE.Process32Next(hProcessSnap, pe32);
		}// end of while
	} catch (Exception ex) {
		ex.printStackTrace();
	} finally {
		Kernel32.INSTANCE.CloseHandle(hProcessSnap);
	}
	allProcessesList.add("_Total");
	return allProcessesList;
	}	

	
/**
 * Strips the text from ".exe" onward, matched case-insensitively, then suffixes repeats with the
 * count of earlier matches. Three svchost.exe entries become "svchost", "svchost#1" (one equal
 * entry before it) and "svchost#2" (an equal entry plus one starting with "svchost#").
 */
public String[] getWinProcesseInstances() 
{
	ArrayList allProcesses = getProcessesInstances();
	
	int size=0;
	if(allProcesses != null)
		size = allProcesses.size();
	if(size == 0)
		return null;

	Vector uniqueVector = new Vector();
	String temp = null;
	String tempL = null;
	int count = 0;
	for(int i=0;i<size;i++)
	{
		count = 0;
		temp = (String)allProcesses.get(i);
		int exeIndex = temp.toLowerCase().indexOf(".exe");
		if(exeIndex > 0)
			temp = temp.substring(0, exeIndex);
		tempL = temp + "#";

		for(int i1=0; i1< uniqueVector.size();i1++)
		{
			String uiTemp = (String)uniqueVector.get(i1);
			if(uiTemp.equalsIgnoreCase(temp))
				count++;
			else if(uiTemp.startsWith(tempL))
				count++;
		}
		//count will grow for duplicate process names
		if(count > 0)
			temp = temp + "#" + count;
		uniqueVector.addElement(temp);
	}

	if(uniqueVector == null || uniqueVector.size() == 0 )
		return null;
	size = uniqueVector.size();
	String[] result =new String[size];
	for(int i=0;i<size;i++){
		result[i] = (String)uniqueVector.get(i);
	}
	return result;
}


/**
 * Prints each result so the JNA calls can be checked from the command line on a Windows host.
 */
public static void main(String args[])
{
	EgJNAUtilities egJNAUtilities = new EgJNAUtilities();
	System.out.println("TotalMemory "+ egJNAUtilities.getTotalMemory());
	System.out.println("DiskSpace "+ egJNAUtilities.getDiskSpace());
	System.out.println("Processes "+ egJNAUtilities.getProcesses());
	System.out.println("Processes Instances "+ Arrays.asList(egJNAUtilities.getWinProcesseInstances()));
}
}
