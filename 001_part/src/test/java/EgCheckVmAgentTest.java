import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EgCheckVmAgentTest {

	@Test
	void logsThatTheServiceCannotBeStartedAndGoesOn(@TempDir File dir) throws Exception {
		new File(dir, "logs").mkdirs();
		EgCheckVmAgent.main(new String[] { "-dir", dir.getPath() });
		String log = new String(Files.readAllBytes(new File(dir, "logs/error_log").toPath()));
		assertTrue(log.contains("ERROR EgVmCheckAgent: Failed to start eGVmAgent..."), log);
		// no manager ini: the upgrade check that follows finds nothing to do
		assertFalse(new File(dir, "lib/eg_managersetup.ini").exists());
	}
}
