/*
 * Saves the LDAP settings file under a second name in the config folder before each test and
 * copies it back afterwards, so entries the test adds do not remain. The single test adds one
 * entry, then checks that both the same store and a fresh store return exactly that entry with its
 * field values unchanged.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.fileio.FileInfoPrinter;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LdapConfigTest {

   @Before
   public void setUp() throws Exception {
      File fileSwd = LdapSettingsStore.getConfigFile();
      File fileSwe = new File(StaticConfig.getInstance().getConfigFolder(), unnamed.M.B(""));
      fileSwe.delete();   // Don't really care whether it really exists or not
      // The backup is made by copying the live file onto the backup name just deleted; tearDown
      // copies in the opposite direction.
      FileInfoPrinter.createFileOperations().copyFile(fileSwd, fileSwe);
      if (fileSwd.exists()) {
         System.out.println(unnamed.M.B(""));
      }
   }

   @After
   public void tearDown() throws Exception {
      File fileDestination = LdapSettingsStore.getConfigFile();
      File fileSource = new File(StaticConfig.getInstance().getConfigFolder(), unnamed.M.B(""));
      // Deleting first means the restore replaces the file this test modified.
      fileDestination.delete();   // Don't really care whether it really exists or not
      FileInfoPrinter.createFileOperations().copyFile(fileSource, fileDestination);
   }

   @Test
   public void testAddAndList() {
      LdapSettingsStore store = new LdapSettingsStore();
      store.loadEntries();
      
      LdapSettings settings = new LdapSettings();
      settings.domain = "ForYourDomain.com";
      settings.host = "YourHostName";
      settings.baseDn = "";
      settings.memberOf = "";
      store.addEntry(settings);
      
      // Expects exactly one entry, so the store must hold none before the add.
      Assert.assertEquals(1L, store.loadEntries().size());
      
      // A new instance shows the entry is read back again rather than kept only in the first
      // store.
      store = new LdapSettingsStore();
      List<LdapSettings> entries = store.loadEntries();
      Assert.assertTrue(entries.size() == 1);
      
      settings = entries.get(0);
      Assert.assertEquals("ForYourDomain.com", settings.domain);
      Assert.assertEquals("YourHostName", settings.host);
      Assert.assertEquals("", settings.baseDn);
      Assert.assertEquals("", settings.memberOf);
   }

}
