/*
 * Tests KeyStoreUtil against keystore files. testDefaultKeys runs checkKeyStore on two file name
 * and password pairs. checkKeyStore loads the keystore, prints its aliases, key and certificate
 * chain, and asserts on what getKey and getCertificate return for the first alias. Only the call
 * whose password matches a fixed value goes on to check two more keystores. testEncryptedRoundTrip
 * creates a 2048-bit key pair on first use and checks that encrypt then decrypt gives back the
 * input for both flag values.
 */
package com.velronia.auth2;

import java.io.File;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import com.velronia.core.error.ProcessingException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class KeyStoreTest extends TestCase {

    public void testDefaultKeys() {
        checkKeyStore("", StringDecoder.decode(""));
        checkKeyStore(StringDecoder.decode(""), StringDecoder.decode(""));
    }
    
    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }
    
    public void testEncryptedRoundTrip() {
        File keyFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
        File dataFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));   
        // Only keyFile is checked, so once it exists later runs reuse the files already on disk.
        if (!keyFile.exists()) {
            KeyStoreUtil util = new KeyStoreUtil();
            util.generateKeyPair(keyFile, dataFile, 2048);
        }
        
        // The two-argument constructor works on the file pair; the no-argument instance above is
        // used only to generate it.
        KeyStoreUtil util = new KeyStoreUtil(keyFile, dataFile);
        String junk = StringDecoder.decode("");
        try {
            String encrypted = util.encrypt(junk, false);
            String decrypted = util.decrypt(encrypted, false);
            assertEquals(junk, decrypted);

            // The second pass flips the boolean flag, and decrypt must use the same flag as
            // encrypt to get the text back.
            encrypted = util.encrypt(junk, true);
            decrypted = util.decrypt(encrypted, true);
            assertEquals(junk, decrypted);
            
            
        } catch (ProcessingException e) {
            // A ProcessingException from either pass becomes a test failure carrying its message.
            fail(e.getMessage());
        }
    }
    
    private void checkKeyStore(String keyStoreFileName, String keyStorePass) {
        
        File file = new File(StringDecoder.decode(""), keyStoreFileName);
        KeyStoreUtil util = new KeyStoreUtil();
        
        KeyStore ks = util.loadKeyStore(file, "", keyStorePass);
        Enumeration aliases = null;
        assertNotNull(ks);
            
        aliases = util.listAliases(ks);
        assertNotNull(aliases);

        String alias = null;
        // Get first alias
        while(aliases.hasMoreElements()) {
            String aliasTemp = (String) aliases.nextElement();
            if(alias == null) {
                alias = aliasTemp;
            }
            System.out.println(aliasTemp);
        }
        
        try {
            
            Key key = ks.getKey(alias, "".toCharArray());
            if (key != null) {
                if (key instanceof PrivateKey) {
                    PrivateKey privateKey = (PrivateKey) key;
                    System.out.println(StringDecoder.decode("") + privateKey.toString());
                }
                System.out.println(StringDecoder.decode("") + key.getAlgorithm() + StringDecoder.decode("") + key.getFormat() + StringDecoder.decode("") + key.getClass().getName());
            }

            // KeyStore.getCertificateChain returns null when the alias has no chain, and the null
            // branch skips printing.
            Certificate[] chain = ks.getCertificateChain(alias);
            if(chain == null) {
                // do nothing
            } else {
                for(Certificate c : chain) {
                    PublicKey pubkey = c.getPublicKey();
                    // getCertificateAlias gives the alias of the first entry whose certificate
                    // matches c.
                    String aliasType = ks.getCertificateAlias(c);
                    System.out.println(StringDecoder.decode("") + aliasType);
                    System.out.println(StringDecoder.decode("") + pubkey.getFormat() + StringDecoder.decode("") + pubkey.getAlgorithm());
                    System.out.println(StringDecoder.decode("") + c.toString());
                }
            }
        } catch (Exception e) {
            fail(e.getMessage());
        }
        
        // Get the key
        Object key = util.getKey(ks, alias, "");
        assertNotNull(key);
        
        Certificate cert = util.getCertificate(ks, alias);
        // For this first store the test expects no certificate under the alias, though getKey must
        // find a key.
        assertNull(cert);

        // Calls with any other password stop here, so only one of the two testDefaultKeys calls
        // checks the later keystores.
        if(!keyStorePass.equals(StringDecoder.decode(""))) {
            return;
        }
        
        System.out.println(StringDecoder.decode(""));

        file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
        util = new KeyStoreUtil();
        // The later stores are opened with the two-argument loadKeyStore overload, not the
        // three-argument one used above.
        ks = util.loadKeyStore(file, "");
        assertNotNull(ks);
        
        aliases = util.listAliases(ks);
        assertNotNull(aliases);

        while(aliases.hasMoreElements()) {
            System.out.println((String) aliases.nextElement());
        }
        
        // Here the alias is fixed rather than taken from the enumeration, and both a key and a
        // certificate must exist under it.
        key = util.getKey(ks, StringDecoder.decode(""), "");
        assertNotNull(key);
      
        cert = util.getCertificate(ks, StringDecoder.decode(""));
        assertNotNull(cert);
        
        // The cast is guarded, so a non-X.509 certificate skips printing the subject name.
        if(cert instanceof X509Certificate) {
            X509Certificate x509 = (X509Certificate) cert;
            System.out.println(StringDecoder.decode("") + x509.getSubjectX500Principal().getName());
        }
        
        System.out.println(StringDecoder.decode(""));
        file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
        util = new KeyStoreUtil();
        ks = util.loadKeyStore(file, "");
        assertNotNull(ks);

        aliases  = util.listAliases(ks);
        assertNotNull(aliases);
        while(aliases.hasMoreElements()) {
            System.out.println((String) aliases.nextElement());
        }
        
        // Trying to get the key
        PrivateKey privateKey = util.getKey(ks, StringDecoder.decode(""), null);
        // With a null password, getKey must return null for this alias rather than throw.
        assertNull(privateKey);
    }
}
