/*
 * Runs live promo checks for product 39 against a server chosen by a system property set before
 * each test, and relies on fields from an earlier successful check surviving later failed ones.
 */
package com.velronia.promo;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class PromoCodeTest {

   @After
   public void tearDown() throws Exception {
   }

   @Before
   public void setUp() throws Exception {
      System.setProperty( StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
   }

   @Test
   public void testPromoCodeRedemption() {
      PromoCodeChecker pcc = new PromoCodeChecker(39);
      Assert.assertTrue(pcc.checkPromoCode(StringDecoder.decode(""))); //$NON-NLS-1$
      // This check fails with status 2, yet amount and lifetime keep the values from the first
      // success because validateCode returns before reassigning them.
      Assert.assertFalse(pcc.checkPromoCode(StringDecoder.decode("")));  //$NON-NLS-1$
      Assert.assertEquals(10, pcc.getAmount(), 0.001); 
      Assert.assertEquals(2, pcc.getStatus());
      Assert.assertTrue(pcc.isLifetime());
      
      
      Assert.assertFalse(pcc.checkPromoCode(StringDecoder.decode(""))); //$NON-NLS-1$
      Assert.assertEquals(10, pcc.getAmount(), 0.001); 
      Assert.assertEquals(4, pcc.getStatus());
      Assert.assertTrue(pcc.isLifetime());
   }

}
