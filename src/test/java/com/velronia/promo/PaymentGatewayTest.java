/*
 * Runs PaymentGateway against a local VendorServer whose paid flag the test sets. It covers
 * pricing, licence checks and orders, and a service that cannot be reached.
 */
package com.velronia.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.VendorServer;

/** The purchase path against the payment service's stand-in: priced, refused as a licence, unpaid until a test pays. */
public class PaymentGatewayTest {

	private VendorServer vendor;

	@Before
	public void startVendor() throws Exception {
		// Port 0 gives a free port, and vendor.url tells the gateway where the server is
		// listening.
		vendor = new VendorServer(0);
		System.setProperty("vendor.url", "http://127.0.0.1:" + vendor.getPort());
	}

	@After
	public void stopVendor() {
		// The paid flag is static, so it is cleared after each test to keep the next test unpaid.
		VendorServer.setPaid(false);
		vendor.stop();
		System.clearProperty("vendor.url");
	}

	@Test
	public void ordersStayUnpaidAndKeysUnknownUntilPaid() {
		PaymentGateway gateway = PaymentGateway.getInstance();
		assertEquals(50f, gateway.getPrice(4, "", 0, ""), 0.001f);
		assertFalse(gateway.isValidLicense("company", "any key"));

		ProductOrder order = new ProductOrder("company", "", 4, 50f, "", 0, 0);
		// Until the server reports payment, submitting leaves the order pending.
		assertEquals(ServiceRecord.STATUS_PENDING, gateway.submitOrder(order).getRank());

		VendorServer.setPaid(true);
		// Submitting the same order again after payment returns it as active.
		ServiceRecord paid = gateway.submitOrder(order);
		assertEquals(ServiceRecord.STATUS_ACTIVE, paid.getRank());
		assertEquals("", paid.getToken());
	}

	@Test
	public void anUnreachableServiceGivesNoPriceAndNoOrder() {
		// With the server stopped before any call, the price comes back as -1 and the order as
		// null rather than throwing.
		vendor.stop();
		assertEquals(-1f, PaymentGateway.getInstance().getPrice(4, "", 0, ""), 0f);
		assertNull(PaymentGateway.getInstance().submitOrder(new ProductOrder("c", "", 1, 1f, "", 0, 0)));
	}
}
