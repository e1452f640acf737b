/*
 * Turns one level off on the shared LogLevelManager and reads it back through isLevelEnabled and
 * through the getEnabledLevels bit mask; an unknown flag must throw. The logger is reset after
 * each test because the singleton and the Log4j logger outlive it.
 */
package com.velronia.wefmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velronia.commons.exception.InvalidInputException;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Test;

/** Log level changes: a level switched off no longer logs debug messages; a flag that names no level is refused. */
public class LogLevelManagerTest {

	@After
	public void restoreTheLogger() {
		Logger logger = Logger.getLogger(LogLevelManager.DEFAULT_LOGGER_NAME);
		// A null level makes the logger inherit its level from its ancestors again.
		logger.setLevel(null);
		logger.setAdditivity(true);
	}

	@Test
	public void aLevelSwitchedOffNoLongerLogsDebugMessages() throws Exception {
		LogLevelManager manager = LogLevelManager.getInstance();
		manager.setLevelEnabled(LogLevelManager.LEVEL_FLAG_1, false);
		assertFalse(manager.isLevelEnabled(LogLevelManager.LEVEL_FLAG_1));
		assertEquals(0, manager.getEnabledLevels() & LogLevelManager.LEVEL_FLAG_1);
	}

	@Test(expected = InvalidInputException.class)
	public void aFlagThatNamesNoLevelIsRefused() throws Exception {
		LogLevelManager.getInstance().isLevelEnabled(3);
	}
}
