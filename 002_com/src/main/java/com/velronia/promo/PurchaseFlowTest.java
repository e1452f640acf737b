/*
 * Tests drive the shared TransferAgent singleton through price quotes, promotion status, a renewal
 * check, saving and reloading license settings, and placing orders. Order helpers set contact
 * fields on the agent's current BillingInfo, build a ProductOrder, call placeOrder and check the
 * rank of the returned ServiceRecord; some then delete the newest customer row. Support-extension
 * checks first insert a parent customer and its orders row directly through the shared connection,
 * order support against that parent's serial, then read the stored support end back. Product id
 * and license info set on the agent by one step are still in place for the next call.
 */
package com.velronia.promo;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ExpiringKeyCodec;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.FileUtils;
import com.velronia.webapp.db.ExCustomer;
import com.velronia.webapp.db.ExOrders;
import com.velronia.webapp.db.query.RemoveCustomer;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class PurchaseFlowTest {

	/**
	 * Set once by connect and shared by every database helper; if pool creation throws, the trace
	 * is printed and this stays null.
	 */
	Connection connection = null;
	
	/**
	 * Deletes a customer by its id; used for the parent row that checkSupportExtension inserts
	 * itself.
	 */
	private void removeCustomer (int idNo) {
		new RemoveCustomer (connection, idNo).removeNow ();
	}

	@Test
	public void testRenewal() {
		// Sets quantity 2 and seat count 2020 on the license info the agent returns, then expects
		// checkRenewal to return true for that state.
		BillingInfo o = TransferAgent.getInstance().getLicenseInfo();
		o.setQuantity(2);
		o.setSeatCount(2020);
		
		boolean b = TransferAgent.getInstance().checkRenewal();
		Assert.assertTrue (b);
	}

	@Test
	public void testSupportOrders() {
		// All-zero and empty arguments give the base quote, reused as the plain order price, the
		// trial price and the parent customer's cost.
		float nOverTimeBasic = TransferAgent.getInstance().calculatePrice(0, "", 0, "");
		createOrder (nOverTimeBasic);
		float nOverTimeTrial = nOverTimeBasic;
		createTrialOrder (nOverTimeTrial );
		// The third argument is one day (86400000 ms) in the past; the quote must be positive
		// before it is used for the licensed order and the support orders.
		float nOverTimeLicensed = TransferAgent.getInstance().calculatePrice(0, "", System.currentTimeMillis () - 86400000L, "");
		Assert.assertTrue (nOverTimeLicensed > 0);
		createLicensedOrder (nOverTimeLicensed);
		
		// Purchased 375 days ago, support ended 10 days ago
		checkSupportExtension (nOverTimeBasic, nOverTimeLicensed, System.currentTimeMillis () - 32400000000L, System.currentTimeMillis () - 864000000L);
		// Purchased 355 days ago, support ends in 10 days
		checkSupportExtension (nOverTimeBasic, nOverTimeLicensed, System.currentTimeMillis () - 30672000000L, System.currentTimeMillis () + 864000000L);
		
		// Quote for first argument 20, placed by createOrderWithExpiry on an order built with
		// parentId 20.
		float nLimitedTime = TransferAgent.getInstance().calculatePrice(20, "", 0, "");
		Assert.assertTrue (nLimitedTime > 0);
		createOrderWithExpiry (nLimitedTime);
		
		// createLicensedOrder switched the agent to product 36; this puts it back on 33, the id
		// setUp selects, and reloads stored settings as testSaveSettings does after saving.
		TransferAgent.getInstance().setProductId (33);
		TransferAgent.getInstance().loadSettings ();
	}

	@After
	public void tearDown() throws Exception {
	}

	/**
	 * Plain order with no company, no serial, parent 0 and zero start and end times; rank 1 is
	 * expected.
	 */
	private void createOrder(float price) {
		BillingInfo o = TransferAgent.getInstance().getLicenseInfo();
		o.setContactName(StringDecoder.decode(""));
		o.setEmail(StringDecoder.decode(""));
		
		ProductOrder order = new ProductOrder ("", "", 0, price, "", 0, 0);
		order.setProduct(StringDecoder.decode(""));
		
		ServiceRecord record = TransferAgent.getInstance().placeOrder(order);
		
		
		Assert.assertNotNull(StringDecoder.decode(""), record);
		Assert.assertEquals(1, record.getRank());
		
		removeLastCustomer2 ();
	}

	/**
	 * No id is known here, so 0 is passed and removeLastCustomer is called instead of removeNow.
	 */
	private void removeLastCustomer2() {
		new RemoveCustomer (connection, 0).removeLastCustomer();
	}
	
	/**
	 * Places an order with preset start and end times and checks the expiry date carried by the returned record
	 * @param price
	 */
	private void createOrderWithExpiry(float price) {
		TransferAgent.getInstance().setProductId (33);
		
		// Start, end and the expected expiry below all come from this one day-rounded time, so the
		// exact equality check compares like with like.
		long now = FileUtils.roundToDay (System.currentTimeMillis());
		
		BillingInfo o = TransferAgent.getInstance().getLicenseInfo();
		o.setContactName(StringDecoder.decode(""));
		o.setEmail(StringDecoder.decode(""));
		
		ProductOrder order = new ProductOrder ("", "", 20, price, "", now, now);
		order.setProduct(StringDecoder.decode(""));
		
		ServiceRecord record = TransferAgent.getInstance().placeOrder(order);
		
		Assert.assertNotNull(StringDecoder.decode(""), record);
		Assert.assertEquals(1, record.getRank());
		
		// The record's comment is decoded with ExpiringKeyCodec; customerID holds the resulting
		// expiry time in milliseconds, not an id.
		long customerID = new ExpiringKeyCodec ().getExpiryDate (record.comment).getTime ();
		Assert.assertEquals (FileUtils.toExpiryTime(now), customerID);
		
		removeLastCustomer2 ();
	}

	private void connect () {
		// Returning early keeps setUp, which runs before each test, from creating a new pool when
		// a connection is already open.
		if (connection != null) 
			return;
		try {
			// Minimum and maximum of 1 give a pool of one connection.
			ConnectionPool.createPool(StringDecoder.decode(""), StringDecoder.decode(""), 
					"", StringDecoder.decode(""), 1, 1);
			connection = ConnectionPool.getInstance().getConnection();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Insert a new row to customer table and associated row in orders table
	 * @param productId
	 * @param comp_Name Customer name
	 * @param cost Purchase cost 
	 * @param dOp Date of purchase. Expected to be in the past
	 * @param supportEnds End of support, or zero if none
	 * @param parentId
	 * @param type Type passed on when creating the serial number
	 * @param startDate Start date passed on when creating the serial number
	 * @param serial Receives the serial number created for product 33
	 * @return id of the new customer
	 */
	private int insertCustomer(int productId, String comp_Name, float cost, long dOp, long supportEnds, int parentId, int type, long startDate, StringBuffer serial) {
		// The customer row is filled before insert; its id, read after insert, links the orders
		// row.
		ExCustomer customer = new ExCustomer(connection);
		customer.setAddress1(StringDecoder.decode(""));
		customer.setClientIP(StringDecoder.decode(""));
		customer.setCompName(comp_Name);
		customer.setCost(new BigDecimal (cost));
		customer.setDop(new Timestamp (dOp));
		customer.setEmail(StringDecoder.decode(""));
		customer.setFName(StringDecoder.decode(""));
		customer.setLName(StringDecoder.decode(""));
		customer.setParentId(parentId);
		customer.setPro_ID(productId);
		// With a support end the row gets both a support flag and an end timestamp; with zero only
		// the flag is set and support end stays unset.
		if (supportEnds > 0) {
			customer.setSupportPurchased("");
			customer.setSupportEnds(new Timestamp (supportEnds));
		} else {
			customer.setSupportPurchased(StringDecoder.decode(""));
		}
		
		try {
			customer.insert();
			// Only product 33 appends a serial, so for other ids the caller's buffer is left
			// unchanged.
			if (productId == 33) {
				serial.append(customer.createSerialNumberForSynaman (3, type, startDate).getSerialNum());
			}
			
			// Insert a record in orders table
			ExOrders orders = new ExOrders (connection);
			orders.setDescription(StringDecoder.decode(""));
			orders.setId_No(customer.getId_No());
			orders.setIsPrimary(""); 
			orders.setPro_id(productId);
			// Quantity 1, so total and unit cost are both the customer's cost.
			orders.setQty(1);
			// The receipt number starts with the new customer's id.
			orders.setReceiptNo("" + customer.getId_No() + StringDecoder.decode(""));
			orders.setTotalCost(new BigDecimal (cost));
			orders.setUnitCost(new BigDecimal (cost));	// We are assuming it buying only 1 item
			orders.insert();
			
		} catch (SQLException e) {
			// A failed insert is only printed; the method still returns whatever id the customer
			// object holds.
			e.printStackTrace();
		}
		return customer.getId_No();
	}

	/**
	 * Tests that if support extension is active then it is in fact extended by 1 yr
	 * @param nOverTimeBasic Cost of the existing customer's purchase
	 * @param nOverTimeLicensed Price of the support order
	 */
	private void checkSupportExtension (float nOverTimeBasic, float nOverTimeLicensed, long dOp, long supportEnd) {
		
		// Receives the parent's serial, which the support order below carries so that the order
		// applies to that customer.
		StringBuffer serial = new StringBuffer ();
		// Parent is product 33 with cost nOverTimeBasic, bought at dOp, support ending at
		// supportEnd.
		int parentId = insertCustomer(33, StringDecoder.decode(""), nOverTimeBasic, dOp, supportEnd, 0, 0, 0, serial);
		
		BillingInfo o = TransferAgent.getInstance().getLicenseInfo();
		o.setContactName(StringDecoder.decode(""));
		o.setEmail(StringDecoder.decode(""));
		
		// Start and end are both now plus 31536000000 ms, that is 365 days.
		ProductOrder order = new ProductOrder (StringDecoder.decode(""), serial.toString(), 0, nOverTimeLicensed, "", System.currentTimeMillis () + 31536000000L, System.currentTimeMillis () + 31536000000L);
		order.setProduct(StringDecoder.decode(""));
		
		ServiceRecord record = TransferAgent.getInstance().placeOrder(order);
		
		Assert.assertNotNull(StringDecoder.decode(""), record);
		Assert.assertEquals(1, record.getRank());
		
		// Fetch customer and test the support end date
		ExCustomer c = new ExCustomer (connection);
		// Re-reads the parent row so the support end written by placeOrder is visible.
		boolean b = c.fetchByPk (parentId);		// Should be true becuase we have just created it
		
		Assert.assertTrue(b);
		Assert.assertNotNull(c.getSupportEnds());
		
		long expecting;
		// Support still running more than a day from now is extended from its old end, otherwise
		// from today. Example: support ending in 10 days (864000000 ms) expects now + 864000000 +
		// 31536000000, i.e. 375 days ahead; support that ended 10 days ago expects now + 365 days.
		if (supportEnd > System.currentTimeMillis () + 86400000L) {
			dOp = c.getSupportEnds().getTime ();
			expecting = supportEnd + 31536000000L;
			
			b = Math.abs (expecting - dOp) < 3600000L;	// 1 hr precision should be fine
			String s = StringDecoder.decode("");
			// Failure message shows the expected and the stored support end side by side.
			s += FileUtils.formatTime (expecting) + StringDecoder.decode("") + FileUtils.formatTime (dOp);
			Assert.assertTrue (s, b);
		} else {
			// supportEnd is reused here to hold the stored end time.
			supportEnd = c.getSupportEnds().getTime ();
			expecting = System.currentTimeMillis () + 31536000000L;
			b = Math.abs (expecting - supportEnd) < 3600000L;	// 1 hr precision should be fine
			Assert.assertTrue (b);
		}
		
		// Remove the order's customer record, then the parent customer
		removeLastCustomer2 ();
		// The parent goes last, after the customer row the order created.
		removeCustomer (parentId);
	}

	private void createTrialOrder(float price) {
		ProductOrder order = new ProductOrder ("", "", 0, price, "", 0, 0);
		order.setProduct(StringDecoder.decode(""));
		
		BillingInfo o = TransferAgent.getInstance().getLicenseInfo();
		o.setContactName(StringDecoder.decode(""));
		o.setEmail(StringDecoder.decode(""));
		
		ServiceRecord record = TransferAgent.getInstance().placeOrder(order);
		
		Assert.assertNotNull(StringDecoder.decode(""), record);
		// A trial order uses the same inputs as createOrder but is expected to get rank 4.
		Assert.assertEquals(4, record.getRank());
	}

	@Test
	public void testPricing(){
		// One minute ahead; the offsets below add 15 days (1296000000 ms), 1 day (86400000 ms) and
		// 20 days (1728000000 ms).
		long time = (System.currentTimeMillis () + 60000L);
		
		// First test for product 39
		TransferAgent.getInstance().setProductId (39);
		TransferAgent.getInstance().loadPricing();
		// For product 39 each quote is 8 times the first argument: 100 gives 800, 125 gives 1000,
		// 126 gives 1008.
		Assert.assertEquals(800.0, TransferAgent.getInstance().calculatePrice(100, "", time, ""), 0.02);
		Assert.assertEquals(1000.0, TransferAgent.getInstance().calculatePrice(125, "", time, ""), 0.02);
		Assert.assertEquals(1008.0, TransferAgent.getInstance().calculatePrice(126, "", time, ""), 0.02);
		
		long amount = TransferAgent.getInstance().getPromotionStatus ("");
		Assert.assertEquals(0, amount);				
		amount = TransferAgent.getInstance().getPromotionStatus ("");
		Assert.assertEquals(0, amount);
		amount = TransferAgent.getInstance().getPromotionStatus ("");
		Assert.assertEquals(1, amount);				
		
		// Now test for product 33
		TransferAgent.getInstance().setProductId (33);
		TransferAgent.getInstance().loadPricing();
		System.setProperty (StringDecoder.decode(""), StringDecoder.decode(""));
		System.setProperty (StringDecoder.decode(""), StringDecoder.decode(""));
		double cost = TransferAgent.getInstance().calculatePrice(0, "", 0, "");
		// With the two properties set, the quote is expected to be -1.
		Assert.assertEquals (-1, cost, 0.02);
		
		// Reset so that the below tests do not fail
		System.clearProperty (StringDecoder.decode(""));
		System.clearProperty (StringDecoder.decode(""));
		
		long over2Weeks = time + 1296000000L;
		long within2Days = time + 86400000L;
		// At 15 days the quote for 1 is 2.0; at 1 day it is 0.13333, which is 2.0 divided by 15.
		Assert.assertEquals(2.0, TransferAgent.getInstance().calculatePrice(1, "", over2Weeks, ""), 0.02);
		Assert.assertEquals(0.13333, TransferAgent.getInstance().calculatePrice(1, "", within2Days, ""), 0.02);

		long after6Months = time + 1728000000L;
		// At 20 days, 10 and 11 cost 2 each (20 and 22), while 9 costs about 24, more than 10.
		Assert.assertEquals(23.999399999999998, TransferAgent.getInstance().calculatePrice(9, "", after6Months, ""), 0.02);
		Assert.assertEquals(20.0, TransferAgent.getInstance().calculatePrice(10, "", after6Months, ""), 0.02);
		Assert.assertEquals(22.0, TransferAgent.getInstance().calculatePrice(11, "", after6Months, ""), 0.02);
		
		// 50 gives 22 each (1100) and 49 gives 33 each (1617), so the per-unit price drops at 50.
		Assert.assertEquals(1100.0, TransferAgent.getInstance().calculatePrice(50, "", time, ""), 0.02);
		Assert.assertEquals(1617.0, TransferAgent.getInstance().calculatePrice(49, "", time, ""), 0.02);
		
		cost = TransferAgent.getInstance().calculatePrice(10, "", time, "");
		Assert.assertEquals (330.0, cost, 0.02);
		
		// 9 and 1 give 44 each, against 33 each for 10 just above, so another step sits at 10.
		Assert.assertEquals(396.0, TransferAgent.getInstance().calculatePrice(9, "", time, ""), 0.02);
		Assert.assertEquals(44.0, TransferAgent.getInstance().calculatePrice(1, "", time, ""), 0.02);
		// Per unit, 101 and 100 give 1.5, 99 down to 50 give 2, 49 down to 10 give 3, and 9 and 5
		// give 4, so the price per unit falls at 10, 50 and 100.
		Assert.assertEquals(151.5, TransferAgent.getInstance().calculatePrice(101, "", time, ""), 0.02);
		Assert.assertEquals(150.0, TransferAgent.getInstance().calculatePrice(100, "", time, ""), 0.02);
		Assert.assertEquals(198.0, TransferAgent.getInstance().calculatePrice(99, "", time, ""), 0.02);

		
		Assert.assertEquals(102.0, TransferAgent.getInstance().calculatePrice(51, "", time, ""), 0.02);
		Assert.assertEquals(100.0, TransferAgent.getInstance().calculatePrice(50, "", time, ""), 0.02);
		Assert.assertEquals(147.0, TransferAgent.getInstance().calculatePrice(49, "", time, ""), 0.02);

		Assert.assertEquals(120.0, TransferAgent.getInstance().calculatePrice(40, "", time, ""), 0.02);
		Assert.assertEquals(33.0, TransferAgent.getInstance().calculatePrice(11, "", time, ""), 0.02);
		Assert.assertEquals(30.0, TransferAgent.getInstance().calculatePrice(10, "", time, ""), 0.02);
		Assert.assertEquals(20.0, TransferAgent.getInstance().calculatePrice(5, "", time, ""), 0.02);
		
		Assert.assertEquals(36.0, TransferAgent.getInstance().calculatePrice(9, "", time, ""), 0.02);

		cost = TransferAgent.getInstance().calculatePrice(0, "", 0, "");
		Assert.assertEquals (1999.0, cost, 0.02);

		double introductory = TransferAgent.getInstance().calculatePrice(0, "", 0, "");
		Assert.assertEquals (449.0, introductory, 0.02);

		double halfOff = TransferAgent.getInstance().calculatePrice(0, "", 0, "");
		Assert.assertEquals (999.0, halfOff, 0.02);
		
		amount = TransferAgent.getInstance().getPromotionStatus ("");
		Assert.assertEquals(1, amount);
		amount = TransferAgent.getInstance().getPromotionStatus ("");
		Assert.assertEquals(1, amount);
		amount = TransferAgent.getInstance().getPromotionStatus ("");
		Assert.assertEquals(1, amount);
	}
	
	@Test
	public void testSaveSettings() {
		// Every field is set, so saving and loading round-trip a full BillingInfo.
		BillingInfo o = new BillingInfo ();
		o.setState (StringDecoder.decode(""));
		o.setCustomerName (StringDecoder.decode(""));
		o.setEmail (StringDecoder.decode(""));
		o.setLicenseType (0);
		o.setOrderId (StringDecoder.decode(""));
		o.setExpiryDate (StringDecoder.decode(""));
		o.setBillingCycle (StringDecoder.decode(""));
		o.setPlanName(StringDecoder.decode(""));
		o.setQuantity (3);
		o.setSeatCount (2025);
		o.setAddress(StringDecoder.decode(""));
		o.setCity(StringDecoder.decode(""));
		o.setStartDate(StringDecoder.decode(""));
		o.setPhoneNumber(StringDecoder.decode(""));
		o.setTransactionId (StringDecoder.decode(""));
		o.setContactName (StringDecoder.decode(""));
		o.setProductName(StringDecoder.decode(""));
		
		BillingInfo previous = TransferAgent.getInstance().getLicenseInfo();
		// When a license is already saved, its email must match the one about to be saved.
		if (previous != null && TransferAgent.getInstance().isLicenseSaved()) {
			Assert.assertEquals (o.getEmail (), previous.getEmail ());
		}
		
		try {
			TransferAgent.getInstance().setLicenseInfo (o);
			// Save, reload and read back; customer name and email must survive, and either checked
			// exception turns into a test failure.
			TransferAgent.getInstance().saveSettings();
			TransferAgent.getInstance().loadSettings();
			BillingInfo saved = TransferAgent.getInstance().getLicenseInfo();
			Assert.assertEquals (o.getCustomerName (), saved.getCustomerName ());
			Assert.assertEquals (o.getEmail (), saved.getEmail ());
		} catch (VelroniaException e) {
			Assert.fail (e.getMessage ());
		} catch (InvalidInputException e) {
			Assert.fail (e.getMessage ());
		}
	}

	/**
	 * This is same as create order only it specifies a serial number in the order
	 * @param price
	 */
	private void createLicensedOrder(float price) {
		// Switches the agent to product 36 and leaves it there; unlike createOrder, the order
		// carries a company and a serial, and rank 3 is expected.
		TransferAgent.getInstance().setProductId (36);
		BillingInfo o = TransferAgent.getInstance().getLicenseInfo();
		o.setContactName(StringDecoder.decode(""));
		o.setEmail(StringDecoder.decode(""));
		
		// Start and end are both 365 days from now.
		ProductOrder order = new ProductOrder (StringDecoder.decode(""), StringDecoder.decode(""), 0, price, "", System.currentTimeMillis () + 31536000000L, System.currentTimeMillis () + 31536000000L);
		order.setProduct(StringDecoder.decode(""));
		
		ServiceRecord record = TransferAgent.getInstance().placeOrder(order);
		
		Assert.assertNotNull(StringDecoder.decode(""), record);
		Assert.assertEquals(3, record.getRank());
	}

	@Before
	public void setUp() throws Exception {
		System.setProperty (StringDecoder.decode(""), StringDecoder.decode(""));
		TransferAgent.getInstance().setProductId (33);
		connect ();
	}

}
