import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinNT.HANDLE;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

/**
 * The parts of ntdll.dll that EgJNAUtilities uses to read another process's command line,
 * with the structures laid out as 64-bit Windows lays them out.
 */
public interface CustomNtDll extends StdCallLibrary {

	/**
	 * Loaded when the interface is first used; without ntdll, as off Windows, that first use
	 * fails.
	 */
	CustomNtDll INSTANCE = Native.load("ntdll", CustomNtDll.class);

	int ZwQueryInformationProcess(HANDLE processHandle, int processInformationClass, Pointer processInformation, int processInformationLength, IntByReference returnLength);

	int ZwReadVirtualMemory(Pointer processHandle, Pointer baseAddress, Pointer buffer, int bufferLength, IntByReference numberOfBytesRead);

	/**
	 * With 8-byte pointers PebBaseAddress sits at offset 8.
	 */
	@Structure.FieldOrder({ "Reserved1", "PebBaseAddress", "Reserved2", "UniqueProcessId", "Reserved3" })
	public static class PROCESS_BASIC_INFORMATION extends Structure {
		public Pointer Reserved1;
		public Pointer PebBaseAddress;
		public Pointer[] Reserved2 = new Pointer[2];
		public Pointer UniqueProcessId;
		public Pointer Reserved3;
	}

	/** The start of the PEB, up to ProcessParameters (at 0x20). */
	@Structure.FieldOrder({ "Reserved1", "Reserved2", "ProcessParameters" })
	public static class PEB64 extends Structure {
		// 4 bytes, padded to 8 for pointer alignment, plus 3 × 8 gives 32 = 0x20.
		public byte[] Reserved1 = new byte[4];
		public Pointer[] Reserved2 = new Pointer[3];
		public Pointer ProcessParameters;
	}

	@Structure.FieldOrder({ "Length", "MaximumLength", "Buffer" })
	public static class UNICODE_STRING extends Structure {
		// Length and MaximumLength count bytes of UTF-16, not characters.
		public short Length;
		public short MaximumLength;
		public Pointer Buffer;
	}

	/** The start of RTL_USER_PROCESS_PARAMETERS, up to CommandLine (at 0x70). */
	@Structure.FieldOrder({ "Reserved1", "Reserved2", "ImagePathName", "CommandLine" })
	public static class RTL_USER_PROCESS_PARAMETERS extends Structure {
		// 16 + 10 × 8 = 96 (0x60) for ImagePathName, and a 16-byte UNICODE_STRING puts CommandLine
		// at 0x70.
		public byte[] Reserved1 = new byte[16];
		public Pointer[] Reserved2 = new Pointer[10];
		public UNICODE_STRING ImagePathName;
		public UNICODE_STRING CommandLine;
	}
}
