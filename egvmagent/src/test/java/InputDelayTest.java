import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Off Windows the performance objects have no instances: the readers give an empty result, and cache it. */
class InputDelayTest {

	@Test
	void readersGiveAnEmptyResultWithoutInstancesAndCacheIt() {
		ArrayList session = UserSessionInputDelay.getInstance().getUserSessionInputDelayData();
		assertEquals(List.of(List.of(), List.of()), session);
		// assertSame, not assertEquals: the second call must give the cached list itself.
		assertSame(session, UserSessionInputDelay.getInstance().getUserSessionInputDelayData());
		ArrayList process = UserProcessInputDelay.getInstance().getUserProcessInputDelayData();
		assertEquals(List.of(List.of(), List.of()), process);
		assertSame(process, UserProcessInputDelay.getInstance().getUserProcessInputDelayData());
	}
}
