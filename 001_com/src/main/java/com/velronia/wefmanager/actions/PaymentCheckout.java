/*
 * Runs a license purchase and renewal flow as a servlet action. handleRequest reads one action
 * parameter and calls one handler, which sets request attributes and then renders a page with
 * showPage, redirects, forwards or shows an error. The order record is a LicenseInfo kept in the
 * HTTP session: prepareOrder or updateOrder builds it, and savePayment and validateProduct read it
 * back. Billing details go through the PaymentHolder held by the VelroniaPaymentGateway singleton.
 * copyStateFrom refills the form attributes from the record, the request parameters and that
 * holder, so pages can show earlier input again. Prices come from gateway getCost calls and from
 * RateLookup rates cached in static fields.
 */
package com.velronia.wefmanager.actions;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.util.AccentStripper;
import com.velronia.util.BitMask;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.Settings;
import com.velronia.spg.PaymentHolder;
import com.velronia.spg.ProductInfo;
import com.velronia.spg.VelroniaPaymentGateway;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.license.LicenseInfo;
import com.velronia.wefmanager.license.LicenseManager;
import com.velronia.wefmanager.license2.LicenseChecker;
import com.velronia.wefmanager.license2.RateLookup;
import unnamed.StringDecoder;

/**
 * 
 * For the most part, previous form's parameters are cached in the page. This way, user
 * can go back and forth multiple times without having to restart.
 * ITs merely a convenience issue.
 * 
 */
public class PaymentCheckout extends BaseDiagnosticServlet
{
	// Master attributes
	private static final String sessionAttribute="";

	private static final String companyAttribute="";
	private static final String errorAttribute	="";
	private static final String licenseAttribute	="";
	
	/**
	 * A value of -1 means not yet loaded. loadPricing overwrites a price only with a positive
	 * rate, so a failed lookup keeps the last good value. These fields are static, so every
	 * instance and request shares them.
	 */
	private static double basePrice = -1d, upgradePrice = -1d, renewalPrice = -1d; 
	
	/**
	 * Keeps the last four characters and covers the rest with the prefix that FileUtils.pad builds
	 * from length i and 'X'. Null or empty input gives "", and input of up to four characters is
	 * returned unchanged.
	 */
	private String maskCardNumber(String str)
	{
		if (str == null || str.isEmpty() )
			return "";
		if (str.length() < 5)
			return str;

		// For a 10-character number, i is 6: the first six positions are covered and substring(6)
		// keeps the last four.
		int i = str.length() - 4;
		return FileUtils.pad("", i, 'X') + str.substring(i);
	}

	/**
	 * Builds the fallback page that many error paths in this class return to. It shows the
	 * one-time product cost and the single-user upgrade cost, each formatted by
	 * FileUtils.formatAmount.
	 */
	private void showPriceSummary()
	{
		String productCode=StringDecoder.decode("");
		// The product code is switched to an alternate code only when this session value is
		// present and equals the decoded marker. prepareOrder makes the same choice, so the
		// summary and the one-time order are priced alike.
		if( request.getSession().getAttribute("")!=null && request.getSession().getAttribute("").equals(StringDecoder.decode("")) )
			productCode=StringDecoder.decode("");

		// A count of 0 prices the product selected above. The next call uses count 1, which
		// prepareOrder marks as the upgrade.
		float cost=VelroniaPaymentGateway.getInstance().getCost(0,productCode, 0L, StringDecoder.decode(""));
		float upgradeCost=VelroniaPaymentGateway.getInstance().getCost(1,"", 0L, "");

		String costStr=FileUtils.formatAmount(cost);
		String upgradeCost1=FileUtils.formatAmount(upgradeCost);
		
		request.setAttribute(StringDecoder.decode(""),costStr);
		request.setAttribute(StringDecoder.decode(""), upgradeCost1);
		LoggingFW.log(10000, "", 
				StringDecoder.decode(""));
		
		showPage(StringDecoder.decode(""));

	}

		/**
		 * Completes a purchase from the session record. A missing record sends the user to the
		 * price summary with an error. Otherwise the record is saved, purchaseLicense is called,
		 * and the result decides between a redirect and a redisplay.
		 */
		private void validateProduct()
		{
	 		LicenseInfo pi;
			if( (pi=(LicenseInfo)request.getSession().getAttribute(""))==null)
			{
				LoggingFW.log(30000, this, 
						StringDecoder.decode(""));
				handleMissingSession();
				return;
			}
			
			LicenseManager lm=new LicenseManager();
			// The record is saved before the purchase is tried, so it is stored whatever the
			// purchase outcome.
			lm.saveLicense(pi);
			if( LoggingFW.isEnabled(""))
	 			LoggingFW.log(10000,  	"",StringDecoder.decode("")+pi.describe());
			
	 		ProductInfo lpi;
			
	 		// A null result is treated as a failed call: the error is put on the request and the
	 		// price summary is shown again.
	 		if( (lpi=lm.purchaseLicense(pi))==null)
			{
				LoggingFW.log(40000, this, 					StringDecoder.decode(""));
				request.setAttribute("", 					StringDecoder.decode(""));
				showPriceSummary();
				return;
			}
			 			 
			// Only status 1 counts as success. Any other status has its message appended to the
			// error text and sends the user back to the summary.
			if( lpi.getStatus()==1 )
			{
				LoggingFW.log(10000,  	"", 				StringDecoder.decode(""));
				goToNextPage();
			}
			else
			{
				LoggingFW.log(30000,  	"", 
						StringDecoder.decode("")+lpi.getMessage());
				request.setAttribute("", 
						StringDecoder.decode("")+lpi.getMessage());
				showPriceSummary();
			}
	 	}

	/**
	 * Runs when the action is absent or unknown. An expired license, as decided by
	 * checkLicenseStatus, leads to the renewal price page; otherwise the purchase summary is
	 * shown.
	 */
	private void showStartPage()
	{
		if( checkLicenseStatus())
			showLicensePage();
		else
			showPriceSummary();
	}

	/**
	 * A recent renewal gets its own message page. Otherwise a session marker is set before
	 * showPriceSummary runs, and that summary compares the same session attribute when it picks
	 * the product code.
	 */
	private void handleTrialCheck()
	{
		LicenseManager lm = new LicenseManager();
		if( lm.isRecentlyRenewed())
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showPage(StringDecoder.decode(""));
		}
		else
		{
			request.getSession().setAttribute("", StringDecoder.decode(""));
			showPriceSummary();
		}
	}
	
	/**
	 * Passes two configured settings values to the gateway. checkLicenseStatus uses a true result
	 * as its expired flag for statuses other than 2.
	 */
	boolean isGrandfatheredCustomer()
	{
		return VelroniaPaymentGateway.getInstance().isGrandfathered(
				Settings.getInstance().getString(""), 
				Settings.getInstance().getString(""));
	}
	
	@Override
	public boolean handleRequest()
	{
		// The base class handling runs first. Its return value is ignored, and this method returns
		// true on every path.
		super.handleRequest();
		
		// Every branch below checks for null, so a request with no action parameter falls through
		// to showStartPage.
		String action = request.getParameter(StringDecoder.decode(""));

		// Valid for all pages
		request.setAttribute("", Settings.getInstance().getString(""));
		LoggingFW.log(10000, "", StringDecoder.decode(""));
		
 		// The branches are tested in order and exactly one handler runs per request. Each handler
 		// must produce the response itself, by rendering, redirecting or forwarding.
 		if( action!=null && action.equals(StringDecoder.decode("")))
			activateKey();
 
 		else if( action!=null && action.equals(StringDecoder.decode("")))
			showPaymentForm();
 
 		else if( action!=null && action.equals(StringDecoder.decode("")))
			prepareOrder(false, null);
 
 		else if( action!=null && action.equals(StringDecoder.decode("")))
			prepareOrder(true, null);

		else if( action!=null && action.equals(StringDecoder.decode("")))
			showSeatCount();
 
 		else if( action!=null && action.equals(StringDecoder.decode("")))
			savePayment();
 
 		else if( action!=null && action.equals(StringDecoder.decode("")))
			showSubscription();
 
 		else if( action!=null && action.equals(StringDecoder.decode("")))
			clearPaymentInfo();
 
 		else if( action!=null && action.equals(StringDecoder.decode("")))
			submitPayment();

 		else if( action!=null && action.equals(StringDecoder.decode("")))
			updateOrder();
 
 		else if( action!=null && action.equals(StringDecoder.decode("")))
			validateProduct();

 		else if( action!=null && action.equals(StringDecoder.decode("")))
			handleTrialCheck();

 		else if( action!=null && action.equals(StringDecoder.decode("")))
			refreshLicenses();
 
 		else
			showStartPage(); 

		return true;
	}

	/**
	 * Prefills the seat count. A configured count of 0 is read as unset and replaced by the number
	 * of accounts minus one. For example, 5 accounts give 4.
	 */
	private void showSeatCount()
	{
		// By default show the current number of users
		int i = Settings.getInstance().getInt("", 0);
		if( i==0) 
			i = AccountManager.getInstance().getAccounts().size() -1;

		// The attribute is set only for a positive count, so with one account or none the field is
		// left blank.
		if( i > 0 )
			request.setAttribute(StringDecoder.decode(""), i+"");
		 
		showPage(StringDecoder.decode(""));
	}
	
	/**
	 * Ends the request with a redirect instead of a rendered page.
	 */
	private void goToNextPage()
	{
		redirect(StringDecoder.decode(""));
	}

	/**
	 * Used after a successful payment save: it refills the form from the saved record and shows
	 * the page.
	 */
	private void finishWithRecord(final LicenseInfo pi)
	{
		copyStateFrom(pi);
		showPage(StringDecoder.decode(""));
	}

	/**
	 * Fills the request from three sources in this order: the license record, any request
	 * parameters that are present, and the gateway's stored payment holder. A null record sets a
	 * marker attribute instead of the record fields.
	 */
	private void copyStateFrom(final LicenseInfo pi)
	{
		String company;
		
		if( pi!=null)
		{
			request.setAttribute(StringDecoder.decode(""), pi.licenseKey);
			request.setAttribute(StringDecoder.decode(""), pi.supportCode);
			request.setAttribute(StringDecoder.decode(""), pi.contactEmail);
			request.setAttribute(StringDecoder.decode(""), pi.referenceNote);
			
			if( pi.companyName != null )
				request.setAttribute(StringDecoder.decode(""), pi.companyName);

			// updateOrder sets legacyFlag when users are added mid-term. productName then holds
			// the formatted full price, shown next to the charge for the added users only.
			if( pi.legacyFlag )
			{
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), pi.productName);
			}
			
			// A zero or negative expiry is skipped, so no date attribute is set.
			if( pi.expiryTime > 0L )
			{
				String dtStr = FileUtils.formatDate(pi.expiryTime);
				request.setAttribute(StringDecoder.decode(""), dtStr);
			}

			if( LoggingFW.isEnabled("") )
				LoggingFW.log(10000, "", pi.describe());
		}
		else
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		// Tries to decode the company parameter. If decoding fails, the raw parameter is used. A
		// decoded value that differs from the raw one is logged when logging is enabled.
		try
		{
			company = decryptCompany();
			if( LoggingFW.isEnabled("") && !company.equals(request.getParameter("")))
				LoggingFW.log(10000, "", StringDecoder.decode("") + request.getParameter(""));
		}
		catch( VelroniaException px)
		{
			company = request.getParameter("");  // Go back to the original string the user passed.
		}
		
		// Each parameter is copied back only when the request carries it, so fields the user never
		// submitted stay unset.
		if( request.getParameter(StringDecoder.decode("")) !=null)
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		if( request.getParameter(StringDecoder.decode("")) !=null)
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		if( request.getParameter(StringDecoder.decode("")) !=null)
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		if( request.getParameter(StringDecoder.decode("")) !=null)
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		if( request.getParameter(StringDecoder.decode("")) !=null)
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		if( request.getParameter(StringDecoder.decode("")) !=null)
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		if( request.getParameter(StringDecoder.decode("")) !=null)
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		if( request.getParameter(StringDecoder.decode("")) !=null)
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		if( request.getParameter(StringDecoder.decode("")) !=null)
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		
		// The decoded company is published only when the raw company parameter was sent.
		if( request.getParameter("") !=null)
			request.setAttribute("",company);

		if( request.getParameter(StringDecoder.decode("")) !=null)
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		if( request.getParameter(StringDecoder.decode("")) !=null)
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		if( request.getParameter(StringDecoder.decode("")) !=null)
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		if( request.getParameter(StringDecoder.decode("")) !=null)
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		if( request.getParameter(StringDecoder.decode("")) !=null)
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		if( request.getParameter(StringDecoder.decode("")) !=null)
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		if( request.getParameter(StringDecoder.decode("")) !=null)
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		if( request.getParameter(StringDecoder.decode("")) !=null)
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		if( request.getParameter(StringDecoder.decode("")) !=null)
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		if( request.getParameter(StringDecoder.decode("")) !=null)
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		if( request.getParameter(StringDecoder.decode("")) !=null)
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		if( request.getParameter(StringDecoder.decode("")) !=null)
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		if( request.getParameter(StringDecoder.decode("")) !=null)
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));

		PaymentHolder ph;
		
		// Without a stored payment holder the method returns here, and none of the billing
		// attributes below are set.
		if( (ph=VelroniaPaymentGateway.getInstance().getPaymentHolder()) == null )
			return;
		
		request.setAttribute(StringDecoder.decode(""), ph.getAddress1());
		request.setAttribute(StringDecoder.decode(""), ph.getAddress2());
		request.setAttribute(StringDecoder.decode(""), ph.getBillingEmail());
		request.setAttribute(StringDecoder.decode(""), ph.getCardHolderName());
		request.setAttribute(StringDecoder.decode(""), ph.getCardNumber());

		// buildPaymentHolder sets enabled to true when no new card number was entered. In that
		// case, or when there is no record, the stored number is shown masked; after a new number
		// was entered it is shown as entered.
		if( pi==null || pi.enabled==true )
			request.setAttribute(StringDecoder.decode(""), maskCardNumber(ph.getCardNumber()));
		else
			request.setAttribute(StringDecoder.decode(""), ph.getCardNumber());

		request.setAttribute(StringDecoder.decode(""), ph.getCardType()+"");
		request.setAttribute(StringDecoder.decode(""), ph.getCardTypeStr());
		request.setAttribute(StringDecoder.decode(""), ph.getCity());
		request.setAttribute("", ph.getCompany());
		request.setAttribute(StringDecoder.decode(""), ph.getContactFn());
		request.setAttribute(StringDecoder.decode(""), ph.getContactLn());
		request.setAttribute(StringDecoder.decode(""), ph.getContactMi());
		request.setAttribute(StringDecoder.decode(""), ph.getCountry());
		request.setAttribute(StringDecoder.decode(""), ph.getEmail());
		request.setAttribute(StringDecoder.decode(""), ph.getCardExpDateStr());
		request.setAttribute(StringDecoder.decode(""), ph.getExpMonth()+"");
		request.setAttribute(StringDecoder.decode(""), ph.getExpYear()+""); 
		request.setAttribute(StringDecoder.decode(""), ph.getJobTitle());
		request.setAttribute(StringDecoder.decode(""), ph.getLearnedHow());
		request.setAttribute(StringDecoder.decode(""), ph.getPhone());
		request.setAttribute(StringDecoder.decode(""), ph.getSecurityCode());
		request.setAttribute(StringDecoder.decode(""), ph.getState());
		request.setAttribute(StringDecoder.decode(""), ph.getZip());
		
	}

	/**
	 * Decodes the company parameter and converts it to plain ASCII.
	 * @throws VelroniaException if the string could not be decrypted. The calling function must handle this situation intelligently.
	 */
	private String decryptCompany() throws VelroniaException
	{
		// Decodes the company parameter with FileUtils.decode, then strips accents with
		// AccentStripper.toAscii and logs the result. A decode failure comes through as
		// VelroniaException.
		String s1 = request.getParameter("");
		String s2 = FileUtils.decode( s1 );
		String s3 = new AccentStripper().toAscii(s2);
		LoggingFW.log(10000, this,StringDecoder.decode("")+s3);
		return s3;		
	}
	
	/**
	 * Runs the license manager's renewal check and then redirects. Nothing from the check is shown
	 * to the user.
	 */
	private void refreshLicenses()
	{
		LicenseManager lm=new LicenseManager();
		lm.runRenewalCheck();
		
		goToNextPage();
	}
	
	/**
	 * Sets the missing-session error and falls back to the price summary. validateProduct and
	 * savePayment both use it.
	 */
	private void handleMissingSession()
	{
		request.setAttribute("", StringDecoder.decode(""));
	 	showPriceSummary();
	}

	/**
	 * copyStateFrom(null) still copies request parameters and the stored payment holder. Only the
	 * record fields are replaced by the marker attribute.
	 */
	private void clearPaymentInfo()
	{
		copyStateFrom(null);
		showPage(StringDecoder.decode(""));
	}
	
	/**
	 * Saves billing details for the order in the session. A company that fails to decode is
	 * rejected before anything is built or saved.
	 */
	private void savePayment()
	{
 		LicenseInfo pi;
		if( (pi=(LicenseInfo)request.getSession().getAttribute(""))==null)
		{
			handleMissingSession();
			return;
		}

		try
		{
			decryptCompany();   // only checks that the company string can be decoded
		}
		catch( VelroniaException d1)
		{
			request.setAttribute("", StringDecoder.decode("")	);
			// prepareOrder(false, pi) rebuilds the existing record as a one-time order. It resets
			// couponCode, userCount and the prices, so a failed save drops any subscription
			// choices.
			prepareOrder(false /* not subscription */, pi);
			return;
		}
		
 		// Builds the holder from the request. As a side effect this sets pi.enabled, which
 		// copyStateFrom reads later.
 		PaymentHolder ph = buildPaymentHolder(pi);
		
 		try
		{
			VelroniaPaymentGateway.getInstance().setPaymentHolder(ph);
			VelroniaPaymentGateway.getInstance().savePaymentInfo();
		}
		catch( InvalidInputException d)
		{
			// An input error's message is shown unchanged; other gateway errors below get a
			// decoded prefix.
			request.setAttribute("", d.getMessage());
			prepareOrder(false /* not subscription */, pi);
			return;
		}
		catch( VelroniaException d)
		{
			request.setAttribute("", StringDecoder.decode("")+d.getMessage());
			prepareOrder(false /* not subscription */, pi);
			return;
		}
		
		finishWithRecord( pi);
	   
	}
	
	/**
	 * Starts from the gateway's current holder when there is one. Fields this method does not set,
	 * such as a kept card number, carry over from the earlier save.
	 */
	private PaymentHolder buildPaymentHolder(LicenseInfo pi)
	{
		PaymentHolder ph = VelroniaPaymentGateway.getInstance().getPaymentHolder();
		
		if( ph == null )
			ph = new PaymentHolder();
 		ph.setAddress1(request.getParameter(StringDecoder.decode("")));
		ph.setAddress2(request.getParameter(StringDecoder.decode("")));
		ph.setBillingEmail(request.getParameter(StringDecoder.decode("")));
		ph.setCardHolderName(request.getParameter(StringDecoder.decode("")));

		// The card number is only replaced when a new number was entered.
		if( request.getParameter(StringDecoder.decode(""))==null || request.getParameter(StringDecoder.decode("")).startsWith(StringDecoder.decode("")))
		{
			// The marker prefix means the masked number shown earlier came back unchanged. The
			// stored card number stays, and enabled = true makes copyStateFrom mask it again.
			if( pi!=null ) 
				pi.enabled = true;
		}
		else
		{
			if( pi!=null ) 
				pi.enabled = false;
			// A newly typed number replaces the stored one, and enabled = false makes
			// copyStateFrom show it without masking.
			ph.setCardNumber(request.getParameter(StringDecoder.decode("")));
		}
		
		// A missing or non-numeric card type makes Integer.parseInt throw NumberFormatException.
		// The same holds for the expiry month and year below.
		ph.setCardType(Integer.parseInt(request.getParameter(StringDecoder.decode(""))));
		ph.setCity(request.getParameter(StringDecoder.decode("")));
		
		String company; 
		try
		{
			company = decryptCompany();
		}
		catch( VelroniaException d1)
		{
			company=request.getParameter("");   // default to whatever the user called it.
		}
		ph.setCompany(company);
		
		ph.setContactFn(request.getParameter(StringDecoder.decode("")));
		ph.setContactLn(request.getParameter(StringDecoder.decode("")));
		ph.setContactMi(request.getParameter(StringDecoder.decode("")));
		ph.setCountry(request.getParameter(StringDecoder.decode("")));
		ph.setEmail(request.getParameter(StringDecoder.decode("")));
		ph.setExpMonth(Integer.parseInt(request.getParameter(StringDecoder.decode(""))));
		ph.setExpYear(Integer.parseInt(request.getParameter(StringDecoder.decode(""))));
		ph.setJobTitle(request.getParameter(StringDecoder.decode("")));
		// learnedHow comes from a decoded constant, not from the request.
		ph.setLearnedHow(StringDecoder.decode(""));
		// The license count is copied only when there is a record. submitPayment passes null, so
		// the holder keeps whatever count it had.
		if( pi != null )
			ph.setLicCount( pi.userCount );
		ph.setPhone(request.getParameter(StringDecoder.decode(""))); 
		ph.setSecurityCode(request.getParameter(StringDecoder.decode("")));
		ph.setState(request.getParameter(StringDecoder.decode("")));
		ph.setZip(request.getParameter(StringDecoder.decode("")));
		
		return ph;
	}

	/**
	 * Shows the renewal page. Each of the three cached prices is formatted when positive and
	 * replaced by the empty value when not, which covers both -1 (never loaded) and a zero rate.
	 */
	private void showLicensePage()
	{
		String empty= StringDecoder.decode(""), discount =StringDecoder.decode("");
		// Builds the subscription renewal link from the base URL and the dispatcher id.
		String subscribedRenewalForm = getBaseUrl()+StringDecoder.decode("")+dispatcher.getId()+StringDecoder.decode("");

		// Must run before the price checks below, since those read the static fields it updates.
		loadPricing();
 
		if( upgradePrice > 0d)
			request.setAttribute(StringDecoder.decode(""), FileUtils.formatAmount(upgradePrice));
		else
			request.setAttribute(StringDecoder.decode(""), empty);
		
		if( renewalPrice > 0d )
			request.setAttribute(StringDecoder.decode(""), FileUtils.formatAmount(renewalPrice));
		else
			request.setAttribute(StringDecoder.decode(""), empty);

		if( basePrice > 0d )
		{
			request.setAttribute(StringDecoder.decode(""), FileUtils.formatAmount(basePrice));
		}
		else
		{
			request.setAttribute(StringDecoder.decode(""), empty);
		}

		request.setAttribute(StringDecoder.decode(""), discount+StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), discount+StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), discount+StringDecoder.decode(""));
		 request.setAttribute(StringDecoder.decode(""), 
				 	StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), subscribedRenewalForm); 
		// Publishes the current license level from LicenseLimits for the page.
		request.setAttribute("", LicenseLimits.getInstance().getLevel());
		LoggingFW.log(10000, "", 
				StringDecoder.decode(""));
		
		showPage(StringDecoder.decode(""));
	}
	
	/**
	 * Saves billing details that are not tied to an order record. On success it redirects to the
	 * next page.
	 */
	private void submitPayment()
	{
		PaymentHolder ph = buildPaymentHolder( null);
		
 		try
		{
			VelroniaPaymentGateway.getInstance().setPaymentHolder(ph);
			VelroniaPaymentGateway.getInstance().savePaymentInfo();
			goToNextPage();
		}
		catch( InvalidInputException d)
		{
			// On failure the error message is set and copyStateFrom(null) refills the form fields
			// from the parameters and the stored holder.
			request.setAttribute("", d.getMessage());
			copyStateFrom(null);
		}
		catch( VelroniaException d)
		{
			request.setAttribute("", StringDecoder.decode("")+d.getMessage());
			copyStateFrom(null);
		}
	}

	/**
	 * Activates a license key for a user name. checkKey must return a positive value; anything
	 * else shows an error, and nothing is stored.
	 */
	private void activateKey()
	{
 		String key, username; 
	
		key = request.getParameter("");
		
		username=request.getParameter(StringDecoder.decode(""));
		LicenseChecker lc = new LicenseChecker();
		int i= lc.checkKey(key, username, 0);
		
		if( i > 0 )
		{
			try
			{
				// The user name and key are stored and saved first, so the
				// LicenseLimits.loadSettings call below reads the new key before the forward.
				Settings.getInstance().setOrDefine("", username, (short) 1);
				Settings.getInstance().setOrDefine("", key, (short) 1);
				Settings.getInstance().save();
				LicenseLimits.getInstance().loadSettings();
 
				dispatcher.forward(StringDecoder.decode(""), request, response);
			}
			catch( InvalidInputException d1)
			{
				// A settings failure shows an error instead of forwarding.
				showError(StringDecoder.decode(""), "");
			}
		}
		else
			showError(StringDecoder.decode(""), "");
	}

	private void showPaymentForm()
	{
		showPage(StringDecoder.decode(""));
		
	}
	
 	/**
 	 * Evaluates the license status and stores the resulting expiry flags in the settings file.
 	 * @return true if expired
 	 */
 	public boolean checkLicenseStatus()
 	{
 		// The setting holds bit flags, tested with masks 1 and 2. Once either flag is set, the
 		// license check is skipped on later calls and only mask 1 decides the result.
 		long expiryTime = Settings.getInstance().getLong("", 0L);
 		boolean expiredTrial=BitMask.hasAllLongBits(expiryTime, 1L), 
 				expiredSubscribe=BitMask.hasAllLongBits(expiryTime, 2L);
  
		// Only a value with neither flag set gets a fresh status check, and that check writes a
		// flag so it does not repeat.
		if( !expiredSubscribe && !expiredTrial )
		{
			LicenseChecker lc = new LicenseChecker();
			boolean expired;
			int status = lc.getLicenseStatus(false);
			// Statuses 0, 1 and 100 count as not expired. Status 2 counts as expired outright, and
			// any other status takes its answer from isGrandfatheredCustomer.
			if( status > 1 && status != 100 )
			{
				if( status == 2 )
				{
					LoggingFW.log(10000, "", StringDecoder.decode(""));
					expired = true;
				}
				else
				{
					LoggingFW.log(10000, "", 
							StringDecoder.decode(""));
					// Check whether the customer was grandfathered
					expired = isGrandfatheredCustomer();
					LoggingFW.log(10000, "", 
							StringDecoder.decode("")+expired);
				}
			}
			else
			{
				LoggingFW.log(10000, "", StringDecoder.decode(""));
				expired = false;
			}
			
			// Now time to update the Settings File
			long value = BitMask.setLongBits(expiryTime, expired?1:2);
			// The flag is written with mask 1 when expired and mask 2 when not. For example, a
			// stored 0 with status 2 writes the value BitMask.setLongBits gives for mask 1, so
			// later calls return true without checking.
			try
			{
				LoggingFW.log(20000, this, StringDecoder.decode("") + expiryTime + StringDecoder.decode("")+value);
				Settings.getInstance().setOrDefine("", value+"", (short) 2);
				Settings.getInstance().save();
			}
			catch( InvalidInputException d1)
			{
				// A save failure is only logged. The computed result is still returned, and since
				// no flag was stored the check runs again next time.
				LoggingFW.log(40000, this, 
						StringDecoder.decode("") + d1.getMessage());
			}

			if( expired )
				return true;
		}

 		// Reached either when the status was not expired, with expiredTrial then false, or when a
 		// flag was already stored, in which case the mask-1 flag is returned.
 		return expiredTrial;
 	}
 	
 	/**
 	 * Reads three rates by fixed ids. A rate of zero or less leaves the cached static price as it
 	 * was, and the log line shows the values now in effect.
 	 */
 	private void loadPricing()
 	{
 		RateLookup rl = new RateLookup();
 		double val=0;
 		if( (val=rl.getRate(28, 1)) > 0 )
 			basePrice = val; 
 		if( (val=rl.getRate(33, 1)) > 0 )
 			upgradePrice = val;
 		if( (val=rl.getRate(34, 1)) > 0 )
 			renewalPrice = val;
 		
 		LoggingFW.log(10000, "", StringDecoder.decode("")+basePrice+StringDecoder.decode("")+upgradePrice+StringDecoder.decode("")+renewalPrice);
 		
 	}
 	
 	/**
	 * Shows the current license expiry so that a recent renewal becomes visible.
 	 */	
	private void showSubscription()
	{
		// false reads the expiry from the local license file. An expiry of 0 shows an error and
		// stops before the record is loaded.
		LicenseManager lm = new LicenseManager();
	 	long expiry = lm.getLicenseExpiry(false /* local file */);
		if( expiry == 0 )
		{
	    	 showError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		LicenseInfo pi = lm.loadLicense();
		
		request.setAttribute(StringDecoder.decode(""), FileUtils.formatDate(expiry));
		request.setAttribute("", lm.getUserCount());
		request.setAttribute(StringDecoder.decode(""), lm.isAutoRenewEnabled()+"");
		request.setAttribute(StringDecoder.decode(""), lm.getRemainingDays());
		request.setAttribute(StringDecoder.decode(""), lm.isNearExpiry());
		
		
		// The two attributes are set in opposite ways depending on whether a coupon is stored: one
		// gets a decoded value and the other the empty string.
		if( pi.couponCode.equals("") )
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), "");
		}
		else
		{
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		showPage(StringDecoder.decode(""));

	}

	/**
	 * Recalculates the stored license record after the user changed the user count or coupon.
	 */
	private void updateOrder()
	{
		// Reprices the stored subscription after the user edits it. The previous count and coupon
		// are kept to find out what changed.
		LicenseManager lm = new LicenseManager();
		LicenseInfo pi = lm.loadLicense();
		int previousCount = pi.userCount;
		String previousCoupon = pi.couponCode;

		// The license model is forced to the empty value, and a warning is logged when it held
		// something else.
		if( pi.licenseModel == null || !pi.licenseModel.equals("") )
		{
			pi.licenseModel = "";
			LoggingFW.log(30000, this, StringDecoder.decode(""));
		}

		// Auto-renew is on exactly when the parameter is present, as with a checkbox.
		pi.autoRenew = request.getParameter(StringDecoder.decode("")) != null;
		pi.couponCode = request.getParameter(StringDecoder.decode(""));
		// A missing or non-numeric count throws NumberFormatException. A count below 1 sends the
		// user back to the subscription page with an error.
		int requestedCount = Integer.parseInt(request.getParameter(""));
		if( requestedCount < 1 )
		{
			request.setAttribute("", "Invalid user count");
			showSubscription();
			return;
		}
		pi.userCount = requestedCount;

		// Nothing changed: keep the record and move on
		if( !lm.isNearExpiry() && previousCoupon.equals(pi.couponCode) && previousCount == pi.userCount )
		{
			// When the license is not near expiry and neither coupon nor count changed, the record
			// is saved as is and no price is computed.
			lm.saveLicense(pi);
			goToNextPage();
			return;
		}

		// The key's own expiry is used as the end date when users are added mid-term.
		long keyExpiry = new LicenseChecker().getKeyExpiry(Settings.getInstance().getString(""), true);
		float cost;
		if( pi.couponCode.equals("") )
		{
			// Near expiry, the full price for all users is charged and a new expiry is computed
			// from the model and coupon.
			if( lm.isNearExpiry() )
			{
				pi.expiryTime = lm.computeExpiry(pi.licenseModel, pi.couponCode);
				cost = VelroniaPaymentGateway.getInstance().getCost(pi.userCount, "", 0L, "");
				pi.contactEmail = FileUtils.formatAmount(cost)+StringDecoder.decode("");
			}
			else if( pi.userCount > previousCount )
			{
				// Only the added users are charged
				cost = VelroniaPaymentGateway.getInstance().getCost(pi.userCount - previousCount, "", lm.getLicenseExpiry(false), "");
				// Adding users charges only the added ones, priced against the current expiry. For
				// example, going from 5 to 8 users prices 3 users, while productName shows the
				// full 8-user price.
				pi.legacyFlag = true;
				pi.productName = FileUtils.formatAmount(VelroniaPaymentGateway.getInstance().getCost(pi.userCount, "", 0L, ""))+StringDecoder.decode("");
				pi.contactEmail = FileUtils.formatAmount(cost);
				pi.expiryTime = FileUtils.toTimestamp(keyExpiry);
			}
			else
			{
				cost = VelroniaPaymentGateway.getInstance().getCost(pi.userCount, "", 0L, "");
				pi.contactEmail = FileUtils.formatAmount(cost)+StringDecoder.decode("");
				pi.expiryTime = lm.computeExpiry(pi.licenseModel, pi.couponCode);
			}
			pi.cost = cost;
			pi.licenseKey = "";
			pi.supportCode = "";
			pi.referenceNote = pi.userCount+StringDecoder.decode("");
			// userCount is at least 1 after the check above. Here the per-user figure divides the
			// charged cost, so in the added-users case it is the 3-user cost divided by 8.
			pi.companyName = FileUtils.formatAmount(pi.cost/pi.userCount)+StringDecoder.decode("");
		}
		else
		{
			// These are the same three cases as the no-coupon branch. Only the per-user figure
			// below is worked out differently.
			if( lm.isNearExpiry() )
			{
				cost = VelroniaPaymentGateway.getInstance().getCost(pi.userCount, "", 0L, "");
				pi.expiryTime = lm.computeExpiry(pi.licenseModel, pi.couponCode);
				pi.contactEmail = FileUtils.formatAmount(cost)+StringDecoder.decode("");
			}
			else if( pi.userCount > previousCount )
			{
				// Only the added users are charged
				cost = VelroniaPaymentGateway.getInstance().getCost(pi.userCount - previousCount, "", lm.getLicenseExpiry(false), "");
				pi.legacyFlag = true;
				pi.productName = FileUtils.formatAmount(VelroniaPaymentGateway.getInstance().getCost(pi.userCount, "", 0L, ""))+StringDecoder.decode("");
				pi.contactEmail = FileUtils.formatAmount(cost);
				pi.expiryTime = FileUtils.toTimestamp(keyExpiry);
			}
			else
			{
				cost = VelroniaPaymentGateway.getInstance().getCost(pi.userCount, "", 0L, "");
				pi.contactEmail = FileUtils.formatAmount(cost)+StringDecoder.decode("");
				pi.expiryTime = lm.computeExpiry(pi.licenseModel, pi.couponCode);
			}
			pi.cost = cost;
			pi.licenseKey = "";
			pi.supportCode = "";
			pi.referenceNote = pi.userCount+StringDecoder.decode("");
			// With a coupon, the per-user figure divides a fresh full price for all users,
			// whichever of the three cases ran.
			float unitCost = VelroniaPaymentGateway.getInstance().getCost(pi.userCount, "", 0L, "");
			pi.companyName = FileUtils.formatAmount(unitCost/pi.userCount)+StringDecoder.decode("");
		}

		// The record goes back into the session so that savePayment and validateProduct can find
		// it, then the form is filled from it.
		request.getSession().setAttribute("", pi);
		copyStateFrom(pi);
		showPage(StringDecoder.decode(""));
	}
	
	/**
	 * Records the user's order choice and shows the order page.
	 * @param subscription The customer wants subscription(true) or one time only(false)
	 * @param pi Only use with authorized customer. Preexisting PI where we will add a new package (subscription or one time)  
	 */
	private void prepareOrder(final boolean subscription,  LicenseInfo pi)
	{
		// A negative upgrade cost sends the user to the price summary with an error before any
		// record is created.
		if( VelroniaPaymentGateway.getInstance().getCost(1 /* upgrade */, "", 0L, "") < 0 )
		{
			request.setAttribute("", StringDecoder.decode(""));
			showPriceSummary();
			return; 
		}
		
	 	// Without a record a new one is created and stored in the session at once, so later steps
	 	// share this object.
	 	if( pi==null )
	 	{
			pi = new LicenseInfo();
	 		request.getSession().setAttribute("", pi);
	 	}
	 	
	   	pi.subscribed=subscription;
	 	// Auto-renew is on exactly when the parameter is present.
	 	pi.autoRenew=request.getParameter(StringDecoder.decode(""))!=null ? true : false;
 			
		if( subscription )
		{
	   		if( request.getParameter(StringDecoder.decode(""))!=null ? true : false)
	   			pi.couponCode=request.getParameter(StringDecoder.decode(""));

	    	// Without a count parameter, userCount keeps its earlier value. A count below 1
	    	// returns to the price summary with an error.
	    	if( request.getParameter("")!=null)
	    	{
	    		int requestedCount=Integer.parseInt(request.getParameter(""));
	    		if( requestedCount < 1 )
	    		{
	    			request.setAttribute("", "Invalid user count");
	    			showPriceSummary();
	    			return;
	    		}
	    		pi.userCount=requestedCount;
	    	}
	    	
			// The expiry is computed from the empty model and the current coupon, before any
			// pricing.
			pi.expiryTime=(new LicenseManager()).computeExpiry("", pi.couponCode);

			// Both branches fill the same fields. The coupon branch divides a second getCost
			// result, made with the same arguments, instead of pi.cost.
			if( pi.couponCode.equals("") )
			{
				pi.cost = VelroniaPaymentGateway.getInstance().getCost(pi.userCount, "", 0L, ""); 
				pi.licenseKey="";
				pi.supportCode="";
				pi.contactEmail=FileUtils.formatAmount(pi.cost)+StringDecoder.decode("");
				pi.referenceNote=pi.userCount+StringDecoder.decode("");
				pi.companyName=FileUtils.formatAmount(pi.cost/pi.userCount)+StringDecoder.decode("");
			 }
			else // anything other than default
			{				
				pi.cost = VelroniaPaymentGateway.getInstance().getCost(pi.userCount, "", 0L, ""); 
				pi.licenseKey="";
				pi.supportCode="";
				pi.contactEmail=FileUtils.formatAmount(pi.cost)+StringDecoder.decode("");
				pi.referenceNote=pi.userCount+StringDecoder.decode("");
			 	float cost = VelroniaPaymentGateway.getInstance().getCost(pi.userCount, "", 0L, "");
				pi.companyName=FileUtils.formatAmount(cost/pi.userCount)+StringDecoder.decode("");
			}
			
			// The empty model marks this record as a subscription. The one-time branches set a
			// product code or the empty value instead.
			pi.licenseModel="";
 		}
		else if( request.getParameter(StringDecoder.decode(""))!=null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")))
		{
	 		// This one-time variant prices count 0 with no product code. companyName is set to
	 		// null, so copyStateFrom skips the per-user attribute.
	 		pi.couponCode="";
			pi.userCount=0;
			pi.referenceNote="";
			pi.cost = VelroniaPaymentGateway.getInstance().getCost(0, "", 0L, ""); 
			pi.licenseKey="";
			pi.supportCode="";
			pi.contactEmail=FileUtils.formatAmount(pi.cost);
			pi.companyName=null;
			pi.licenseModel="";
		}
		else
		{
			// One time 
	 		String productCode=StringDecoder.decode("");
			// The product code is chosen the same way as in showPriceSummary, so the order matches
			// the price shown there.
			if( request.getSession().getAttribute("")!=null && request.getSession().getAttribute("").equals(StringDecoder.decode("")))
			{
				productCode=StringDecoder.decode("");
			}
 	 		pi.couponCode="";
			pi.userCount=0;
			pi.referenceNote="";
			// The count argument is ignored here; the cost depends on the product code and the
			// decoded option.
			pi.cost = VelroniaPaymentGateway.getInstance().getCost(0 /* ignored */, productCode, 0L, StringDecoder.decode(""));
			pi.licenseKey="";
			pi.supportCode="";
			pi.contactEmail=FileUtils.formatAmount(pi.cost);
			pi.companyName=null;
			// The chosen product code is kept as the license model for the later purchase steps.
			pi.licenseModel=productCode;
		}
		
		// Fills the order form from the new record, request parameters and stored billing details,
		// then renders it.
		copyStateFrom(pi);
		showPage(StringDecoder.decode(""));

	}
	
	
}
