/*
 * Runs the license purchase pages of a web handler: handle reads an action parameter and passes
 * control to one private step, which fills request attributes and then forwards to a page or
 * redirects. An order is kept as a LicenseInfo in the HTTP session under holderKey: prepareOrder
 * or recalculateOrder create or refresh it, submitPayment reads it to save billing details, and
 * verifyPurchase saves and activates it. Billing data moves from form parameters into the payment
 * gateway's BillingInfo through buildBillingInfo, and back into request attributes through
 * populateBilling. Three static prices are cached across requests by loadPrices, and grandFathered
 * stores its decision in the "flags" config bits so that later calls return early.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.AccentStripper;
import com.velronia.promo.BillingInfo;
import com.velronia.promo.PaymentGateway;
import com.velronia.promo.ServiceRecord;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.PriceList;
import com.velronia.wefmanager.util.LicenseChecker2;
import com.velronia.wefmanager.v.LicenseInfo;
import com.velronia.wefmanager.v.LicenseRenewal;

import unnamed.StringDecoder;

/**
 * Handler for the purchase flow; request, response, worker and the helpers dispatchToJsp,
 * displayError and sendRedirect are not declared in this class, so they come from SynaManHandler,
 * and super.handle is called before any of them is used.
 */
public class Buy extends SynaManHandler
{
	/**
	 * Category for most log calls here and for the isDebugEnabled checks that guard costlier
	 * holder.describe() output.
	 */
	private static final String	loggerTag	= "BuyingSynaMan";
	/**
	 * Session attribute key. enableUpgradeCost sets it, and showPricing and prepareOrder read it
	 * on later requests in the same session. It is unrelated to the LicenseInfo field of the same
	 * name, which holds a formatted price string.
	 */
	private static final String	upgradeCostKey	= "UseUpgradeCost";
	/**
	 * Session attribute key for the order's LicenseInfo, shared by prepareOrder, recalculateOrder,
	 * submitPayment and verifyPurchase.
	 */
	private static final String holderKey = "PurchHolder";
	/**
	 * Shown by applySerialNumber both when the key check fails and when saving the config throws.
	 */
	private static final String serialErrorMessage = "Error occurred while applying the new serial number. Please it applying it manually. An email is sent to you with instructions.";

	/**
	 * Static, so these values are shared by every instance and request. A value of -1 means it is
	 * not loaded yet. loadPrices only stores positive results, so a failed lookup keeps the last
	 * good value, and showPriceOptions shows a placeholder for any value that is not above zero.
	 */
	private static double basePrice = -1;
	private static double renewalPrice = -1;
	private static double supportPrice = -1;

	private void showUserCount ()
	{
		// A stored count of 0 counts as unset. The fallback is the number of users minus one, so 5
		// users give 4, and a single user gives 0, in which case the attribute is not set.
		int userCnt = AppConfig.getInstance ().getIntValue ("userCount", 0);
		if (userCnt == 0)
			userCnt = UserManager.getInstance ().getUsers ().size () - 1;

		if (userCnt > 0)
			request.setAttribute (StringDecoder.decode (""), userCnt + "");

		dispatchToJsp (StringDecoder.decode (""));
	}

	private void showLicense ()
	{
		LicenseRenewal lc = new LicenseRenewal ();
		// An expiry time of 0 counts as having no license, and the error page is shown instead of
		// the license details.
		long expiryTime = lc.getExpiryTime (false);
		if (expiryTime == 0)
		{
			displayError (StringDecoder.decode (""), StringDecoder.decode (""));
			return;
		}
		else
		{
			// The stored order details are read only to choose which of the two attribute pairs
			// below gets the fixed value, based on the saved key.
			LicenseInfo lInfo = lc.loadLicenseInfo ();

			request.setAttribute (StringDecoder.decode (""), FileUtil2.formatDate (expiryTime));
			request.setAttribute ("", lc.getGraceDays ());
			request.setAttribute (StringDecoder.decode (""), lc.isTrial () + "");
			request.setAttribute (StringDecoder.decode (""), lc.getDaysRemaining ());
			request.setAttribute (StringDecoder.decode (""), lc.needsRenewalPrompt ());

			if (lInfo.key.equals (""))
			{
				request.setAttribute (StringDecoder.decode (""), StringDecoder.decode (""));
				request.setAttribute (StringDecoder.decode (""), "");
			}
			else
			{
				request.setAttribute (StringDecoder.decode (""), "");
				request.setAttribute (StringDecoder.decode (""), StringDecoder.decode (""));
			}

			dispatchToJsp (StringDecoder.decode (""));
		}
	}

	/**
	   Validates the billing form and shows the order summary
	 */
	private void submitPayment ()
	{
		// A missing holder means no order was prepared in this session, so the pricing page is
		// shown with an error.
		LicenseInfo holder = (LicenseInfo) request.getSession ().getAttribute (Buy.holderKey);
		if (holder == null)
		{
			showErrorPage ();
			return;
		}

		try
		{
			// The result is thrown away; only a thrown exception matters here, and it marks the
			// company name as invalid. Re-showing the form through prepareOrder(false, ...)
			// rebuilds the holder's price fields as a non-enterprise order.
			getCompanyName ();				// Validate
		}
		catch (VelroniaException e)
		{
			// Notify caller
			request.setAttribute ("errorMsg", StringDecoder.decode (""));
			prepareOrder (false, holder);
			return;
		}

		// This also sets holder.cardMasked, depending on whether the submitted card number was a
		// masked echo.
		BillingInfo lInfo = buildBillingInfo (holder);
		try
		{
			// The gateway's billing info is replaced first and then saved. An
			// InvalidInputException message is shown as it is, while other failures get a fixed
			// prefix. In both cases the order form is shown again with the same holder.
			PaymentGateway.syncLicense ().setBillingInfo (lInfo);
			PaymentGateway.syncLicense ().saveBillingInfo ();
		}
		catch (InvalidInputException e)
		{
			// Notify caller
			request.setAttribute ("errorMsg", e.getMessage ());
			prepareOrder (false, holder);
			return;
		}
		catch (VelroniaException e1)
		{
			// Notify caller
			request.setAttribute ("errorMsg", StringDecoder.decode ("") + e1.getMessage ());
			prepareOrder (false, holder);
			return;
		}

		// Reached only after a successful save. The summary uses the holder that buildBillingInfo
		// just changed.
		showOrderSummary (holder);
	}

	/**
	   Recalculates the order after the user changed the license key or the user count
	 */
	private void recalculateOrder ()
	{
		LicenseRenewal lc = new LicenseRenewal ();
		// Starts from the persisted license info, not the session holder, and keeps the old key
		// and user count to find out what the user changed.
		LicenseInfo lInfo = lc.loadLicenseInfo ();
		int oldCount = lInfo.userCount;
		String oldKey = lInfo.key;

		// Reset serial number
		if (lInfo.serial == null || ! lInfo.serial.equals (""))
		{
			// Runs when the serial is null or not empty, so after this step the serial is never
			// null and is always empty.
			lInfo.serial = "";
			LoggingFW.log (30000, this, StringDecoder.decode (""));
		}
		// The flag is true whenever the parameter is present, whatever its value.
		lInfo.gracePeriod = ! (request.getParameter (StringDecoder.decode ("")) == null);
		lInfo.key = request.getParameter (StringDecoder.decode (""));
		// Integer.parseInt throws NumberFormatException when the parameter is missing or not
		// numeric, and nothing here catches it.
		lInfo.userCount = Integer.parseInt (request.getParameter (""));

		// Without a pending renewal and with the same key and user count, no new price is needed.
		// The info is saved as it is, including the cleared serial and the new grace flag, and the
		// user goes back home.
		if (! lc.needsRenewalPrompt () && oldKey.equals (lInfo.key) && oldCount == lInfo.userCount)
		{
			// Nothing changed; save the selection
			lc.saveLicenseInfo (lInfo);
			redirectHome ();
			return;
		}

		// Read current license
		LicenseChecker2 lChecker = new LicenseChecker2 ();
		// This expiry is used only by the upgrade branches, which keep the current license term
		// and move its end to noon of that day.
		long currentExpiry = lChecker.getExpiryTime (AppConfig.getInstance ().getStringValue (""), true);

		// Retrieve the new amount
		if (lInfo.key.equals (""))
		{
			float lAmt;
			if (lc.needsRenewalPrompt ())
			{
				lInfo.expiryTime = lc.computeExpiry (lInfo.serial, lInfo.key);
				lAmt = PaymentGateway.syncLicense ().getPrice (lInfo.userCount, "", 0, "");
				lInfo.upgradeCostKey = FileUtil2.formatCurrency (lAmt) + StringDecoder.decode ("");
			}
			else if (lInfo.userCount > oldCount)
			{
				// Upgrade order
				lAmt = PaymentGateway.syncLicense ().getPrice (lInfo.userCount - oldCount, "", lc.getExpiryTime (false), "");
				// autoRenew makes populateBilling also show holderKey, the full price for all
				// users, next to the upgrade cost.
				lInfo.autoRenew = true;
				lInfo.holderKey = FileUtil2.formatCurrency (PaymentGateway.syncLicense ().getPrice (lInfo.userCount, "", 0, "")) + StringDecoder.decode ("");
				lInfo.upgradeCostKey = FileUtil2.formatCurrency (lAmt);

				lInfo.expiryTime = FileUtils.noonOfDay (currentExpiry);
			}
			else
			{
				// Renewal or downgrade
				lAmt = PaymentGateway.syncLicense ().getPrice (lInfo.userCount, "", 0, "");
				lInfo.upgradeCostKey = FileUtil2.formatCurrency (lAmt) + StringDecoder.decode ("");
				lInfo.expiryTime = lc.computeExpiry (lInfo.serial, lInfo.key);
			}
			// amount always holds the price actually charged: for an upgrade this is only the cost
			// of the added users.
			lInfo.amount = lAmt;
			lInfo.description = "Monthly";
			lInfo.hostName = "Free";
			lInfo.owner = lInfo.userCount + StringDecoder.decode ("");
			// This is float division, so a user count of 0 gives Infinity or NaN instead of an
			// exception. For example, an amount of 150.0 for 15 users shows 10.0 per user.
			lInfo.productName = FileUtil2.formatCurrency (lInfo.amount / lInfo.userCount) + StringDecoder.decode ("");
		}
		else
		{
			// Matches the branch above except for the description and the way the per-user price
			// is worked out.
			float lAmt;
			if (lc.needsRenewalPrompt ())
			{
				lAmt = PaymentGateway.syncLicense ().getPrice (lInfo.userCount, "", 0, "");
				lInfo.expiryTime = lc.computeExpiry (lInfo.serial, lInfo.key);
				lInfo.upgradeCostKey = FileUtil2.formatCurrency (lAmt) + StringDecoder.decode ("");
			}
			else if (lInfo.userCount > oldCount)
			{
				// Upgrade order
				lAmt = PaymentGateway.syncLicense ().getPrice (lInfo.userCount - oldCount, "", lc.getExpiryTime (false), "");
				lInfo.autoRenew = true;
				lInfo.holderKey = FileUtil2.formatCurrency (PaymentGateway.syncLicense ().getPrice (lInfo.userCount, "", 0, "")) + StringDecoder.decode ("");
				lInfo.upgradeCostKey = FileUtil2.formatCurrency (lAmt);

				lInfo.expiryTime = FileUtils.noonOfDay (currentExpiry);
			}
			else
			{
				// Renewal or downgrade
				lAmt = PaymentGateway.syncLicense ().getPrice (lInfo.userCount, "", 0, "");
				lInfo.upgradeCostKey = FileUtil2.formatCurrency (lAmt) + StringDecoder.decode ("");
				lInfo.expiryTime = lc.computeExpiry (lInfo.serial, lInfo.key);
			}
			lInfo.amount = lAmt;
			lInfo.description = "Yearly";
			lInfo.hostName = "Free";
			lInfo.owner = lInfo.userCount + StringDecoder.decode ("");
			// The per-user price comes from a fresh full price for all users and not from lAmt.
			// For an upgrade from 10 to 15 users, lAmt covers 5 users, but this divides the
			// 15-user price by 15.
			float lPrice = PaymentGateway.syncLicense ().getPrice (lInfo.userCount, "", 0, "");
			lInfo.productName = FileUtil2.formatCurrency (lPrice / lInfo.userCount) + StringDecoder.decode ("");
		}

		// Push it back into session
		request.getSession ().setAttribute (Buy.holderKey, lInfo);
		populateBilling (lInfo);
		dispatchToJsp (StringDecoder.decode (""));
	}

	private void showPage ()
	{
		// With a null holder, only the form parameters, the saved billing info and one fixed
		// attribute are shown.
		populateBilling (null);
		dispatchToJsp (StringDecoder.decode (""));
	}

	/**
	 * Asks the payment gateway whether the configured company name and stored key together form a
	 * valid license. grandFathered uses this for license statuses other than 2.
	 */
	boolean validateSerial ()
	{
	    return PaymentGateway.syncLicense ().isValidLicense (
	    		AppConfig.getInstance ().getStringValue ("company"), 
	    		AppConfig.getInstance ().getStringValue (""));
	}

	private void showPriceOptions ()
	{
		String EMPTY_PRICE_TAG = StringDecoder.decode ("");
		String orderUrl = StringDecoder.decode ("");
		// Built from the page host and the application path, then passed to the page as a request
		// attribute.
		String ual = getPageUrlHost () + StringDecoder.decode ("") + worker.getAppPath () + StringDecoder.decode ("");
	    // Refreshes the static price cache before reading it; values that fail to load keep their
	    // old value or -1.
	    loadPrices ();

		if (Buy.renewalPrice > 0)
			request.setAttribute (StringDecoder.decode (""), FileUtil2.formatCurrency (Buy.renewalPrice));
		else
			request.setAttribute (StringDecoder.decode (""), EMPTY_PRICE_TAG);

		if (Buy.supportPrice > 0)
			request.setAttribute (StringDecoder.decode (""), FileUtil2.formatCurrency (Buy.supportPrice));
		else
			request.setAttribute (StringDecoder.decode (""), EMPTY_PRICE_TAG);

		if (Buy.basePrice > 0)
			request.setAttribute (StringDecoder.decode (""), FileUtil2.formatCurrency (Buy.basePrice));
		else
			request.setAttribute (StringDecoder.decode (""), EMPTY_PRICE_TAG);

		request.setAttribute (StringDecoder.decode (""), orderUrl + StringDecoder.decode (""));
		request.setAttribute (StringDecoder.decode (""), orderUrl + StringDecoder.decode (""));
		request.setAttribute (StringDecoder.decode (""), orderUrl + StringDecoder.decode (""));
		request.setAttribute (StringDecoder.decode (""), StringDecoder.decode (""));
		request.setAttribute (StringDecoder.decode (""), ual);
		request.setAttribute ("", LicBean.getInstance ().getLicType ());
		LoggingFW.log (10000, Buy.loggerTag, StringDecoder.decode (""));
		dispatchToJsp (StringDecoder.decode (""));
	}

	private void populateBilling (LicenseInfo holder)
	{
		// Attributes are filled in three passes: order details from the holder, then submitted
		// form fields, then the saved BillingInfo. A later pass writes the same names, so saved
		// billing data wins over what the user just typed whenever it exists.
		String company;

		// Now pull information from holder
		if (holder != null)
		{
			request.setAttribute (StringDecoder.decode (""), holder.description);
			request.setAttribute (StringDecoder.decode (""), holder.hostName);
			request.setAttribute (StringDecoder.decode (""), holder.upgradeCostKey);
			request.setAttribute (StringDecoder.decode (""), holder.owner);

			if (holder.productName != null)
				request.setAttribute (StringDecoder.decode (""), holder.productName);

			if (holder.autoRenew)
			{
				request.setAttribute (StringDecoder.decode (""), StringDecoder.decode (""));
				request.setAttribute (StringDecoder.decode (""), holder.holderKey);
			}

			if (holder.expiryTime > 0)
				request.setAttribute (StringDecoder.decode (""), FileUtil2.formatDate (holder.expiryTime));

			if (LoggingFW.isDebugEnabled (Buy.loggerTag))
			{
				LoggingFW.log (10000, Buy.loggerTag, holder.describe ());
			}
		}
		else
			request.setAttribute (StringDecoder.decode (""), StringDecoder.decode (""));

		try
		{
			// The cleaned company name is used, and a debug line records when it differs from what
			// was typed.
			company = getCompanyName ();

			if (LoggingFW.isDebugEnabled (Buy.loggerTag))
			{
				if (! company.equals (request.getParameter ("company")))
				{
					LoggingFW.log (10000, Buy.loggerTag, StringDecoder.decode ("") + request.getParameter ("company"));
				}
			}
		}
		catch (VelroniaException e)
		{
			// When cleaning fails, the raw parameter is shown so the user can correct it.
			company = request.getParameter ("company");
		}

		if (request.getParameter ("address1") != null)
			request.setAttribute ("address1", request.getParameter ("address1"));
		if (request.getParameter ("address2") != null)
			request.setAttribute ("address2", request.getParameter ("address2"));
		if (request.getParameter ("bemail") != null)
			request.setAttribute ("bemail", request.getParameter ("bemail"));
		if (request.getParameter ("ccName") != null)
			request.setAttribute ("ccName", request.getParameter ("ccName"));
		if (request.getParameter ("ccNumber") != null)
			request.setAttribute ("ccNumber", request.getParameter ("ccNumber"));
		// The card number is copied under a second attribute name as well. The saved-info pass
		// below may mask that copy.
		if (request.getParameter ("ccNumber") != null)
			request.setAttribute (StringDecoder.decode (""), request.getParameter ("ccNumber"));
		if (request.getParameter ("ccType") != null)
			request.setAttribute ("ccType", request.getParameter ("ccType"));
		if (request.getParameter (StringDecoder.decode ("")) != null)
			request.setAttribute (StringDecoder.decode (""), request.getParameter (StringDecoder.decode ("")));
		if (request.getParameter ("city") != null)
			request.setAttribute ("city", request.getParameter ("city"));
		// The attribute is set only when the raw parameter exists, but it holds the cleaned name.
		if (request.getParameter ("company") != null)
			request.setAttribute ("company", company);
		if (request.getParameter ("contactFN") != null)
			request.setAttribute ("contactFN", request.getParameter ("contactFN"));
		if (request.getParameter ("contactLN") != null)
			request.setAttribute ("contactLN", request.getParameter ("contactLN"));
		if (request.getParameter ("contactMI") != null)
			request.setAttribute ("contactMI", request.getParameter ("contactMI"));
		if (request.getParameter ("country") != null)
			request.setAttribute ("country", request.getParameter ("country"));
		if (request.getParameter ("email") != null)
			request.setAttribute ("email", request.getParameter ("email"));
		if (request.getParameter ("expMonth") != null)
			request.setAttribute ("expMonth", request.getParameter ("expMonth"));
		if (request.getParameter ("expYear") != null)
			request.setAttribute ("expYear", request.getParameter ("expYear"));
		if (request.getParameter ("jTitle") != null)
			request.setAttribute ("jTitle", request.getParameter ("jTitle"));
		if (request.getParameter ("learnedHow") != null)
			request.setAttribute ("learnedHow", request.getParameter ("learnedHow"));
		if (request.getParameter ("phone") != null)
			request.setAttribute ("phone", request.getParameter ("phone"));
		if (request.getParameter ("secCode") != null)
			request.setAttribute ("secCode", request.getParameter ("secCode"));
		if (request.getParameter ("state") != null)
			request.setAttribute ("state", request.getParameter ("state"));
		if (request.getParameter ("zip") != null)
			request.setAttribute ("zip", request.getParameter ("zip"));

		// With no saved billing info, the echoed form values stay as the final attributes.
		BillingInfo lInfo = PaymentGateway.syncLicense ().getBillingInfo ();
		if (lInfo == null)
			return;

		// Each attribute reads back the BillingInfo accessor that buildBillingInfo fills from the
		// same form field (address1 with state, ccNumber with email, and so on), so the two
		// methods must be changed together. learnedHow is the one exception: buildBillingInfo
		// fills that accessor from a fixed value.
		request.setAttribute ("address1", lInfo.getState ());
		request.setAttribute ("address2", lInfo.getPaymentMethod ());
		request.setAttribute ("bemail", lInfo.getInvoiceNumber ());
		request.setAttribute ("ccName", lInfo.getCustomerName ());
		request.setAttribute ("ccNumber", lInfo.getEmail ());
		// The card is masked when there is no holder or when the last submission sent a masked
		// echo, so only the last four characters show again.
		if (holder == null ||holder.cardMasked)
			request.setAttribute (StringDecoder.decode (""), maskCardNumber (lInfo.getEmail ()));
		else
			request.setAttribute (StringDecoder.decode (""), lInfo.getEmail ());

		request.setAttribute ("ccType", lInfo.getLicenseType () + "");
		request.setAttribute (StringDecoder.decode (""), lInfo.getLicenseTypeLabel ());
		request.setAttribute ("city", lInfo.getLocality ());
		request.setAttribute ("company", lInfo.getOrganization ());
		request.setAttribute ("contactFN", lInfo.getBillingCycle ());
		request.setAttribute ("contactLN", lInfo.getPlanName ());
		request.setAttribute ("contactMI", lInfo.getCompanyName ());
		request.setAttribute ("country", lInfo.getAddress ());
		request.setAttribute ("email", lInfo.getCity ());
		request.setAttribute (StringDecoder.decode (""), lInfo.getDisplayCode ());
		request.setAttribute ("expMonth", lInfo.getQuantity () + "");
		request.setAttribute ("expYear", lInfo.getSeatCount () + "");
		request.setAttribute ("jTitle", lInfo.getStartDate ());
		request.setAttribute ("learnedHow", lInfo.getLicenseKey ());
		request.setAttribute ("phone", lInfo.getPhoneNumber ());
		request.setAttribute ("secCode", lInfo.getContactName ());
		request.setAttribute ("state", lInfo.getTransactionId ());
		request.setAttribute ("zip", lInfo.getProductName ());
	}

	private void redirectHome ()
	{
		sendRedirect (StringDecoder.decode (""));
	}

	/**
	   Prepares the order page for the chosen license model
	 */
	private void prepareOrder (boolean isEnterpriseCase, LicenseInfo holder)
	{
		// A negative price for one user counts as pricing being unavailable, and the pricing page
		// is shown with an error instead of an order.
		float lAmt = PaymentGateway.syncLicense ().getPrice (1, "", 0, "");
		if (lAmt < 0)
		{
			request.setAttribute ("errorMsg", StringDecoder.decode (""));
			showPricing ();
			return;
		}

		if (holder == null)
		{
			// The new holder is put into the session right away. Later field changes reach the
			// session through this same reference.
			holder = new LicenseInfo ();								// Create a transfer object
			request.getSession ().setAttribute (Buy.holderKey, holder);
		}

		// Copy user preference
		holder.enterpriseFlag = isEnterpriseCase;
		// As in recalculateOrder, the flag is true whenever the parameter is present, whatever its
		// value.
		holder.gracePeriod = ! (request.getParameter (StringDecoder.decode ("")) == null);

		if (isEnterpriseCase)
		{
			// The key and user count change only when their parameters are sent, so a holder
			// reused from the session keeps its earlier values. A non-numeric count throws
			// NumberFormatException.
			if (request.getParameter (StringDecoder.decode ("")) != null)
				holder.key = request.getParameter (StringDecoder.decode (""));
			if (request.getParameter ("") != null)
				holder.userCount = Integer.parseInt (request.getParameter (""));

			LicenseRenewal lRenewal = new LicenseRenewal ();
			// The expiry is computed with an empty serial, matching the serial this branch sets
			// below.
			holder.expiryTime = lRenewal.computeExpiry ("", holder.key);

			// Same monthly and yearly pricing as recalculateOrder's renewal path; the division
			// gives Infinity or NaN when the user count is 0.
			if (holder.key.equals (""))
			{
				holder.amount = PaymentGateway.syncLicense ().getPrice (holder.userCount, "", 0, "");
				holder.description = "Monthly";
				holder.hostName = "Free";
				holder.upgradeCostKey = FileUtil2.formatCurrency (holder.amount) + StringDecoder.decode ("");
				holder.owner = holder.userCount + StringDecoder.decode ("");
				holder.productName = FileUtil2.formatCurrency (holder.amount / holder.userCount) + StringDecoder.decode ("");
			}
			else
			{
				holder.amount = PaymentGateway.syncLicense ().getPrice (holder.userCount, "", 0, "");
				holder.description = "Yearly";
				holder.hostName = "Free";
				holder.upgradeCostKey = FileUtil2.formatCurrency (holder.amount) + StringDecoder.decode ("");
				holder.owner = holder.userCount + StringDecoder.decode ("");
				float lPrice = PaymentGateway.syncLicense ().getPrice (holder.userCount, "", 0, "");
				holder.productName = FileUtil2.formatCurrency (lPrice / holder.userCount) + StringDecoder.decode ("");
			}
			holder.serial = "";
		}
		else
		{
			// This branch runs when a parameter matches a fixed value. It builds a support-only
			// order for a user count of 0. productName is set to null so that populateBilling
			// skips the per-user price attribute.
			if (request.getParameter (StringDecoder.decode ("")) != null &&
					request.getParameter (StringDecoder.decode ("")).equals (StringDecoder.decode ("")))
			{
				lAmt = PaymentGateway.syncLicense ().getPrice (0, "", 0, "");
				holder.key = "";
				holder.userCount = 0;
				holder.owner = "Support Contract Renewal.";
				holder.amount = lAmt;
				holder.description = "Yearly";
				holder.hostName = "Support with free upgrades";
				holder.upgradeCostKey = FileUtil2.formatCurrency (lAmt);
				holder.productName = null;
				holder.serial = "";
			}
			else
			{
				String serialNumber = "";
				if (request.getSession ().getAttribute (Buy.upgradeCostKey) != null &&
						request.getSession ().getAttribute (Buy.upgradeCostKey).equals (StringDecoder.decode ("")))
					serialNumber = "";
				holder.key = "";
				holder.userCount = 0;
				holder.owner = "Perpetual license with unlimited users.";
				// serialNumber is both passed to the price lookup and stored as the holder's
				// serial.
				holder.amount = PaymentGateway.syncLicense ().getPrice (0, serialNumber, 0, "");
				holder.description = "One-time, with optional yearly support";
				holder.hostName = "Free for 1 year";
				holder.upgradeCostKey = FileUtil2.formatCurrency (holder.amount);
				holder.productName = null;
				holder.serial = serialNumber;
			}
		}
		// Runs for every branch, so the holder's details and any earlier form input are shown on
		// the order page.
		populateBilling (holder);
		dispatchToJsp (StringDecoder.decode (""));
	}

	private void showErrorPage ()
	{
		// Shared by submitPayment and verifyPurchase when no order holder is found in the session.
		request.setAttribute ("errorMsg", StringDecoder.decode (""));
		showPricing ();
	}

    /**
     * Determines whether this installation is grandfathered. The result of
     * the check is persisted in the flags.
     */
	public boolean grandFathered ()
	{
		// Bit 1 records "grandfathered" and bit 2 records "not grandfathered". If either is set,
		// the stored decision is returned: flags 1 give true, flags 2 give false.
		long wFlags = AppConfig.getInstance().getLongValue ("flags", 0);
		boolean grandFathered = BitUtils.hasBits (wFlags, 1L);
		boolean previouslyLicensed = BitUtils.hasBits (wFlags, 2L);

		if (previouslyLicensed || grandFathered)
			return grandFathered;

		LicenseChecker2 lc = new LicenseChecker2 ();
		int licensedStatus = lc.getLicenseStatus (false);
		// Status 2 counts as grandfathered directly; other statuses above 1, apart from 100,
		// depend on validateSerial; status 1 or lower, and status 100, are not grandfathered. For
		// example, status 3 with a valid serial returns true.
		if (licensedStatus > 1 && licensedStatus != 100)
		{
			if (licensedStatus == 2)
			{
				LoggingFW.log (10000, Buy.loggerTag, StringDecoder.decode (""));
				grandFathered = true;
			}
			else
			{
				LoggingFW.log (10000, Buy.loggerTag, StringDecoder.decode (""));
				grandFathered = validateSerial ();
				LoggingFW.log (10000, Buy.loggerTag, StringDecoder.decode ("") + grandFathered);
			}
		}
		else
		{
			LoggingFW.log (10000, Buy.loggerTag, StringDecoder.decode (""));
			grandFathered = false;
		}

		// Persist
		long newFlags = BitUtils.setBits (wFlags, grandFathered ? 1 : 2);

		try
		{
			LoggingFW.log (20000, this, StringDecoder.decode ("") + wFlags + StringDecoder.decode ("") + newFlags);
			// If saving throws InvalidInputException, the error is only logged and the computed
			// result is still returned.
			AppConfig.getInstance ().setConfigValue ("flags", newFlags + "", (short) 2);
			AppConfig.getInstance ().saveConfig ();
		}
		catch (InvalidInputException e)
		{
			LoggingFW.log (40000, this, StringDecoder.decode ("") + e.getMessage ());
		}

		if (grandFathered)
			return true;
		return false;
	}

	private void processPayment ()
	{
		// A null holder means no card-masking flag and no maximum user count are written.
		BillingInfo lInfo = buildBillingInfo (null);
		try
		{
			PaymentGateway.syncLicense ().setBillingInfo (lInfo);
			PaymentGateway.syncLicense ().saveBillingInfo ();
			// The redirect happens only after the save succeeds. On failure, errorMsg and the
			// billing attributes are set instead.
			redirectHome ();
		}
		catch (InvalidInputException e)
		{
			request.setAttribute ("errorMsg", e.getMessage ());
			populateBilling (null);
		}
		catch (VelroniaException e1)
		{
			request.setAttribute ("errorMsg", StringDecoder.decode ("") + e1.getMessage ());
			populateBilling (null);
		}
	}

	private void applySerialNumber()
	{
		String key		= request.getParameter ("");
		String company	= request.getParameter (StringDecoder.decode (""));

		LicenseChecker2 lc = new LicenseChecker2();
		// Any status above 0 counts as a valid key for the given company.
		int status = lc.checkKey(key, company, 0);
		if (status > 0)
		{
			try
			{
				// The company name and key are saved together so that later license checks read a
				// matching pair.
				AppConfig.getInstance().setConfigValue("company", company, (short) 1);
				AppConfig.getInstance().setConfigValue("", key, (short) 1);
				AppConfig.getInstance().saveConfig();

				// Refresh the license bean
				LicBean.getInstance().update();
		
				// Show main page
				worker.forward (StringDecoder.decode (""), request, response);
			}
			catch (InvalidInputException e)
			{
				displayError(StringDecoder.decode (""), Buy.serialErrorMessage);
			}
		}
		else
		{
			displayError(StringDecoder.decode (""), Buy.serialErrorMessage);
		}
	}

	private void showPricing()
	{
		String askingForUpgradeCost = "";
		if (request.getSession ().getAttribute (Buy.upgradeCostKey) != null &&
				request.getSession ().getAttribute (Buy.upgradeCostKey).equals (StringDecoder.decode ("")))
			askingForUpgradeCost = "";
		// Two figures are looked up, the price for 0 users and the price for 1 user, and passed to
		// the page as formatted currency.
		float monthlyCost = PaymentGateway.syncLicense ().getPrice (0, askingForUpgradeCost, 0, "");
		float annualCost = PaymentGateway.syncLicense ().getPrice (1, "", 0, "");

		String sAmtMonth = FileUtil2.formatCurrency (monthlyCost);
		String sAmtAnnual = FileUtil2.formatCurrency (annualCost);
		request.setAttribute (StringDecoder.decode (""), sAmtMonth);
		request.setAttribute (StringDecoder.decode (""), sAmtAnnual);

		LoggingFW.log (10000, Buy.loggerTag, StringDecoder.decode (""));
		dispatchToJsp (StringDecoder.decode (""));
	}

	private String maskCardNumber (String cardNumber)
	{
		// Null or empty input gives an empty string, and strings shorter than 5 characters come
		// back unmasked. Otherwise everything except the last four characters is replaced by 'X':
		// a 16-digit number gives 12 'X' characters and its last four digits.
		if (cardNumber == null || cardNumber.isEmpty ())
			return "";

		if (cardNumber.length () < 5)
			return cardNumber;

		int pos = cardNumber.length () - 4;
		String maskPart = FileUtil2.pad("", pos, 'X');
		String originalPart = cardNumber.substring (pos);
		return maskPart + originalPart;
	}

	private void loadPrices()
	{
		PriceList pList = new PriceList();
		// Each price is looked up by its id, and only a positive result replaces the cached value,
		// so a failed lookup keeps the old value.
		double tempPrice = pList.getPrice(28, 1);
		if (tempPrice > 0)
			Buy.basePrice = tempPrice;

		tempPrice = pList.getPrice(33, 1);
		if (tempPrice > 0)
			Buy.renewalPrice = tempPrice;

		tempPrice = pList.getPrice(34, 1);
		if (tempPrice > 0)
			Buy.supportPrice = tempPrice;

		// Logs all three cached prices after each load, including any that are still -1.
		LoggingFW.log(10000, Buy.loggerTag, StringDecoder.decode ("") + Buy.basePrice + StringDecoder.decode ("") + Buy.renewalPrice + StringDecoder.decode ("") + Buy.supportPrice);
	}

	@Override
	public boolean handle ()
	{
		// Must run first, because it prepares the request state that the steps below use.
		super.handle ();
		String action = request.getParameter (StringDecoder.decode (""));
		// Set for every action, so any page can show the admin address.
		request.setAttribute ("adminEmail", AppConfig.getInstance ().getStringValue ("adminEmail"));
		LoggingFW.log (10000, Buy.loggerTag, StringDecoder.decode (""));

		// Actions are compared in order and the first match wins. A missing or unknown action goes
		// to routeDefault.
		if (action != null && action.equals (StringDecoder.decode ("")))
			applySerialNumber ();
		else if (action != null && action.equals (StringDecoder.decode ("")))
			showBillingForm ();
		else if (action != null && action.equals (StringDecoder.decode ("")))
			prepareOrder (false, null);
		else if (action != null && action.equals (StringDecoder.decode ("")))
			prepareOrder (true, null);
		else if (action != null && action.equals (StringDecoder.decode ("")))
			showUserCount ();
		else if (action != null && action.equals (StringDecoder.decode ("")))
			submitPayment ();
		else if (action != null && action.equals (StringDecoder.decode ("")))
			showLicense ();
		else if (action != null && action.equals (StringDecoder.decode ("")))
			showPage ();
		else if (action != null && action.equals (StringDecoder.decode ("")))
			processPayment ();
		else if (action != null && action.equals (StringDecoder.decode ("")))
			recalculateOrder ();
		else if (action != null && action.equals (StringDecoder.decode ("")))
			verifyPurchase ();
		else if (action != null && action.equals (StringDecoder.decode ("")))
			enableUpgradeCost ();
		else if (action != null && action.equals (StringDecoder.decode ("")))
			syncLicense ();
		else
			routeDefault   ();
		// Always reports the request as handled, including after an error page.
		return true;
	}

	private void routeDefault()
	{
		// Grandfathered installations see the price options page; all others see the standard
		// pricing page.
		if (grandFathered ())
			showPriceOptions   ();
		else
		{
			// Price points
			showPricing ();
		}
	}

	private void showOrderSummary (LicenseInfo lInfo)
	{
		// The holder now carries the card-masking flag set by buildBillingInfo, which decides
		// whether the card copy is masked.
		populateBilling (lInfo);
		dispatchToJsp (StringDecoder.decode (""));
	}

	private void showBillingForm ()
	{
		dispatchToJsp (StringDecoder.decode (""));
	}

	private void enableUpgradeCost ()
	{
		LicenseRenewal lc = new LicenseRenewal ();
		// A recently active license gets a message page, and no upgrade-cost flag is stored in the
		// session.
		if (lc.isRecentlyActive ())
		{
			request.setAttribute (StringDecoder.decode (""), StringDecoder.decode (""));
			dispatchToJsp (StringDecoder.decode (""));
			return;
		}

		// Persist for later use
		request.getSession ().setAttribute (Buy.upgradeCostKey, StringDecoder.decode (""));
		showPricing ();
	}

	private BillingInfo buildBillingInfo (LicenseInfo holder)
	{
		// The gateway's saved billing info is reused when present, so fields that are not written
		// here keep their stored values.
		BillingInfo lInfo = PaymentGateway.syncLicense ().getBillingInfo ();
		if (lInfo == null)
			lInfo = new BillingInfo ();

		lInfo.setState (request.getParameter ("address1"));
		lInfo.setPaymentMethod (request.getParameter ("address2"));
		lInfo.setInvoiceNumber (request.getParameter ("bemail"));
		lInfo.setCustomerName (request.getParameter ("ccName"));

		// When the card number is missing or starts with the mask prefix, it is the masked echo
		// from populateBilling. The stored number is then kept, and the holder is marked so the
		// next page masks it again.
		if (request.getParameter ("ccNumber") == null ||
				request.getParameter ("ccNumber").startsWith (StringDecoder.decode ("")))
		{
			if (holder != null)
				holder.cardMasked = true;
		}
		else
		{
			if (holder != null)
				holder.cardMasked = false;
			lInfo.setEmail (request.getParameter ("ccNumber"));
		}

		// ccType, expMonth and expYear go through Integer.parseInt, which throws
		// NumberFormatException on missing or non-numeric input; nothing here catches it.
		lInfo.setLicenseType (Integer.parseInt (request.getParameter ("ccType")));
		lInfo.setLocality (request.getParameter ("city"));

		try
		{
			// Uses the cleaned company name, or the raw parameter when cleaning throws, as in
			// populateBilling.
			lInfo.setOrganization (getCompanyName ());
		}
		catch (VelroniaException e)
		{
			lInfo.setOrganization (request.getParameter ("company"));
		}

		lInfo.setBillingCycle (request.getParameter ("contactFN"));
		lInfo.setPlanName (request.getParameter ("contactLN"));
		lInfo.setCompanyName (request.getParameter ("contactMI"));
		lInfo.setAddress (request.getParameter ("country"));
		lInfo.setCity (request.getParameter ("email"));
		lInfo.setQuantity (Integer.parseInt (request.getParameter ("expMonth")));
		lInfo.setSeatCount (Integer.parseInt (request.getParameter ("expYear")));
		lInfo.setStartDate (request.getParameter ("jTitle"));
		lInfo.setLicenseKey (StringDecoder.decode (""));
		// The maximum user count is set only when there is an order holder; processPayment passes
		// null.
		if (holder != null)
			lInfo.setMaxUsers (holder.userCount);
		lInfo.setPhoneNumber (request.getParameter ("phone"));
		lInfo.setContactName (request.getParameter ("secCode"));
		lInfo.setTransactionId (request.getParameter ("state"));
		lInfo.setProductName (request.getParameter ("zip"));

		return lInfo;
	}

	private void verifyPurchase ()
	{
		// Without a session holder there is nothing to save or activate, so a warning is logged
		// and the error page is shown.
		LicenseInfo holder = (LicenseInfo) request.getSession ().getAttribute (Buy.holderKey);
		if (holder == null)
		{
			LoggingFW.log (30000, this, StringDecoder.decode (""));
			showErrorPage ();
			return;
		}

		// Save
		LicenseRenewal lc = new LicenseRenewal ();
		// The order is saved before activation, so it is kept even if activation fails.
		lc.saveLicenseInfo (holder);
		if (LoggingFW.isDebugEnabled (Buy.loggerTag))
			LoggingFW.log (10000, Buy.loggerTag, StringDecoder.decode ("") + holder.describe ());

		// Activate
		ServiceRecord sr = lc.activate (holder);
		// A null record counts as activation failure. Rank 1 counts as success. Any other rank
		// shows the record's title as the error.
		if (sr == null)
		{
			LoggingFW.log (40000, this, StringDecoder.decode (""));
			request.setAttribute ("errorMsg", StringDecoder.decode (""));
			showPricing ();
		}
		else if (sr.getRank () == 1)
		{
			LoggingFW.log (10000, Buy.loggerTag, StringDecoder.decode (""));
			redirectHome ();
		}
		else
		{
			LoggingFW.log (30000, Buy.loggerTag, StringDecoder.decode ("") + sr.getTitle ());
			request.setAttribute ("errorMsg", StringDecoder.decode ("") + sr.getTitle ());
			showPricing ();
		}
	}

	private String getCompanyName () throws VelroniaException
	{
		// Callers treat a thrown exception from this method as an invalid company name:
		// submitPayment blocks payment, while populateBilling and buildBillingInfo fall back to
		// the raw parameter.
		String cName = request.getParameter ("company");

		// Replace characters that are not plain ASCII
		cName = FileUtils.cleanText (cName);
		cName = new AccentStripper().normalizeToAscii(cName);
		LoggingFW.log (10000, this, StringDecoder.decode ("") + cName);
		return cName;
	}

	private void syncLicense()
	{
		// Runs the license renewal step and then sends the user home. It is unrelated to the
		// static PaymentGateway.syncLicense accessor.
		new LicenseRenewal().runRenewal();
		redirectHome();
	}
}
