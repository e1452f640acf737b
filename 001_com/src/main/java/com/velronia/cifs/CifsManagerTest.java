package com.velronia.cifs;

import com.velronia.core.util.FileUtil;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class CifsManagerTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		
		super.setUp();
		
	}

	@Override
	protected void tearDown() throws Exception {

		super.tearDown();
	}

	public void testMountManager() {

		CifsManager.init(null);

		MountHolder holder = CifsManager.getInstance ().findHolder ( StringDecoder.decode (""));
		MountHolder validatedNonNullHolder = holder;
		assertNotNull (holder);
		
		// Make sure the holder was loaded correctly
		assertEquals (holder.getActualCommand (), StringDecoder.decode (""));
		assertEquals (holder.getFriendlyName (), StringDecoder.decode (""));
		assertEquals (holder.getHostName (), StringDecoder.decode (""));
		assertEquals (holder.getMountToPath (), StringDecoder.decode (""));
		assertEquals (holder.getUserID (), StringDecoder.decode (""));
		assertEquals (holder.getPassword (), "");

		// Make sure the command arguments are computed for the holder
		String[] args;
		assertNotNull (args = CifsManager.getInstance ().getCommandArgs ( StringDecoder.decode ("")));
		assertEquals (2, args.length);
		assertEquals ( StringDecoder.decode (""), args[0]);
		assertEquals ( StringDecoder.decode (""), args[1]);

		// Now, let's add a holder.
		CifsManager.getInstance ().addOrUpdateHolder(StringDecoder.decode (""),
		StringDecoder.decode (""),
		StringDecoder.decode (""),
		StringDecoder.decode (""),
		StringDecoder.decode (""));
		
		// Get the holder we just created
		holder = CifsManager.getInstance ().findHolder ( StringDecoder.decode (""));
		assertNotNull (holder);
		
		// Update file system type
		holder.setFileSystemType( StringDecoder.decode (""));
		
		// Save the configuration to a file so we can read it back later
		boolean b = CifsManager.getInstance ().saveConfig();

		// Now let's see if we read back.
		CifsManager.getInstance ().reload();
		assertEquals (holder.getFriendlyName (), StringDecoder.decode (""));
		assertEquals (holder.getHostName (), StringDecoder.decode (""));
		assertEquals (holder.getMountToPath (), StringDecoder.decode (""));
		assertEquals (holder.getUserID (), StringDecoder.decode (""));
		assertEquals (holder.getPassword (), StringDecoder.decode (""));
		assertEquals (holder.getFileSystemType (), StringDecoder.decode (""));

		String t = FileUtil.join (args = CifsManager.getInstance ().getCommandArgs( StringDecoder.decode ("")), StringDecoder.decode (""));
		assertEquals ( StringDecoder.decode (""), t);

		// Do a mount
		StringBuffer output = new StringBuffer ();
		StringBuffer error = new StringBuffer ();
		StringBuffer mountCommand = new StringBuffer ();

		int r = CifsManager.getInstance ().executeMount(StringDecoder.decode (""), output, error, mountCommand);
		System.out.println ( StringDecoder.decode ("") + r);
		System.out.println ( StringDecoder.decode ("") + output.toString ());
		System.out.println ( StringDecoder.decode ("") + error.toString ());

		// Do unmount now
		b = CifsManager.getInstance ().unmount(StringDecoder.decode (""), false);
		assertTrue (b);
		
		// This mount must not exist now.
		holder = CifsManager.getInstance ().findHolder ( StringDecoder.decode (""));
		assertNull (holder);
	}
}
