/*
 * One lazily created shared instance sends every service request through call. call turns
 * alternating name and value arguments into a UTF-8 form, posts it, and loads the name=value reply
 * into Properties. The query methods swallow service failures and return a fixed fallback of -1,
 * false or null, so callers cannot tell a refusal from an outage; only saveBillingInfo throws. The
 * BillingInfo it holds is set by callers and read when saving.
 */
package com.velronia.promo;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.wefmanager.bean.ResourceDirector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Client of the vendor's payment service: prices, billing details and orders.
 * The service is reached at the vendor URL; the setting (system property) "vendor.url" points it elsewhere.
 * Each call is a form POST to [url]/payment/[call]; the service answers with name=value lines.
 */
public class PaymentGateway {

	private static PaymentGateway instance;

	private BillingInfo billingInfo;

	private PaymentGateway() {
	}

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized PaymentGateway getInstance() {
		if (instance == null) {
			instance = new PaymentGateway();
		}
		return instance;
	}

	/** The gateway holding the billing details of this installation's licence. */
	public static PaymentGateway syncLicense() {
		// Makes no service call; it only returns the shared instance.
		return getInstance();
	}

	/**
	 * Price of a licence for the given user count, serial and key; when expiryTime is set, the price of the
	 * users added until that time. Returns -1 when the service gives no price.
	 */
	public float getPrice(int userCount, String serial, long expiryTime, String key) {
		try {
			Properties reply = call("price", "users", userCount + "", "serial", serial, "expiry", expiryTime + "", "key", key);
			// A missing price defaults to "-1", and a non-numeric one throws
			// NumberFormatException, which also ends at -1.
			return Float.parseFloat(reply.getProperty("price", "-1"));
		} catch (VelroniaException | NumberFormatException e) {
			return -1;
		}
	}

	/** True when the service has passed the cut-off date of the current offer. */
	public boolean isPastCutoff() {
		try {
			// parseBoolean is true only for "true" in any case, so a missing or unexpected value
			// means false.
			return Boolean.parseBoolean(call("cutoff").getProperty("pastCutoff"));
		} catch (VelroniaException e) {
			return false;
		}
	}

	/** True when the service knows the key as a valid licence of the company. */
	public boolean isValidLicense(String company, String key) {
		try {
			return Boolean.parseBoolean(call("validate", "company", company, "key", key).getProperty("valid"));
		} catch (VelroniaException e) {
			return false;
		}
	}

	/** Places the order; the record's rank is ServiceRecord.STATUS_ACTIVE once it is paid. Null when the service fails. */
	public ServiceRecord submitOrder(ProductOrder order) {
		try {
			Properties reply = call("order", "company", order.company, "serial", order.serial, "product", order.product,
					"parentId", order.parentId + "", "price", order.price + "", "amount", order.amount + "",
					"quantity", order.quantity + "", "note", order.note, "start", order.startTime + "", "end", order.endTime + "");
			ServiceRecord record = new ServiceRecord();
			// A missing status becomes STATUS_UNKNOWN; the reply's user count is stored as the
			// record's retry count.
			record.setRank(Integer.parseInt(reply.getProperty("status", ServiceRecord.STATUS_UNKNOWN + "")));
			record.setTitle(reply.getProperty("message", ""));
			record.setToken(reply.getProperty("key", ""));
			record.setComment(reply.getProperty("serial", ""));
			record.setRetryCount(Integer.parseInt(reply.getProperty("users", "0")));
			record.setTimestamp(System.currentTimeMillis());
			return record;
		} catch (VelroniaException | NumberFormatException e) {
			// A non-numeric status or user count returns null, the same as an unreachable service.
			return null;
		}
	}

	public BillingInfo getBillingInfo() {
		return billingInfo;
	}

	public void setBillingInfo(BillingInfo billingInfo) {
		this.billingInfo = billingInfo;
	}

	/**
	 * Sends the billing details to the service.
	 * @throws InvalidInputException when the service refuses them (its message says why)
	 * @throws VelroniaException when the service cannot be reached
	 */
	public void saveBillingInfo() throws InvalidInputException, VelroniaException {
		// With no billing details set, an empty BillingInfo is sent, so every field goes out as an
		// empty value or 0.
		BillingInfo b = billingInfo == null ? new BillingInfo() : billingInfo;
		Properties reply = call("billing", "organization", b.getOrganization(), "contact", b.getContactName(),
				"email", b.getEmail(), "phone", b.getPhoneNumber(), "address", b.getAddress(), "city", b.getCity(),
				"state", b.getState(), "users", b.getMaxUsers() + "");
		if (!Boolean.parseBoolean(reply.getProperty("saved"))) {
			throw new InvalidInputException(reply.getProperty("message", ""));
		}
	}

	private Properties call(String name, String... params) throws VelroniaException {
		// The property is read on every call, so a change takes effect without a restart.
		String base = System.getProperty("vendor.url", ResourceDirector.getInstance().getVendorUrlAndPath(true));
		StringBuilder form = new StringBuilder();
		try {
			// Stepping by two pairs each name with the next value. A trailing name without a value
			// is dropped, and null values are sent empty, so ("users", "5", "key", null) gives
			// users=5&key=.
			for (int i = 0; i + 1 < params.length; i += 2) {
				form.append(form.length() == 0 ? "" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(base + "/payment/" + name).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// Enabling output makes HttpURLConnection send a POST.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			// Any status but 200, including other 2xx codes, counts as failure.
			if (conn.getResponseCode() != 200) {
				throw new VelroniaException("payment service answered " + conn.getResponseCode());
			}
			Properties reply = new Properties();
			try (InputStream in = conn.getInputStream()) {
				// Properties.load reads the bytes as ISO 8859-1 and also accepts ':' as the
				// separator.
				reply.load(new ByteArrayInputStream(in.readAllBytes()));
			}
			return reply;
		} catch (IOException e) {
			// A malformed base URL, a timeout or a refused connection all arrive here as
			// IOException.
			throw new VelroniaException("payment service not reached: " + e.getMessage());
		}
	}
}
