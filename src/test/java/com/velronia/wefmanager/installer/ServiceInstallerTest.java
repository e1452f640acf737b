/*
 * Calls the installer's settings loader through reflection and then install and remove. Each must
 * return the not-found code when the wrapper executable is missing.
 */
package com.velronia.wefmanager.installer;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

import com.velronia.commons.util.ServiceInstaller;

/**
 * Installing or removing the OS service as main does (settings loaded, then install or remove): without the
 * wrapper executable both end at "executable not found" before anything is run.
 */
public class ServiceInstallerTest {

	@Test
	public void missingWrapperEndsInstallAndRemove() throws Exception {
		SynaManServiceInstaller installer = new SynaManServiceInstaller();
		// loadSettings cannot be called from here, so the test reaches it through reflection. It
		// must run before installService and uninstallService, as it does in main.
		Method loadSettings = SynaManServiceInstaller.class.getDeclaredMethod("loadSettings");
		loadSettings.setAccessible(true);
		loadSettings.invoke(installer);
		assertEquals(ServiceInstaller.RETCODE_EXE_NOT_FOUND, installer.installService(true));
		assertEquals(ServiceInstaller.RETCODE_EXE_NOT_FOUND, installer.uninstallService());
	}
}
