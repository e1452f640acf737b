package com.velronia.wefmanager.util;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Exemptions;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.EndOfDayTask;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.ResourceDirector;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class LicenseChecker implements EndOfDayTask
{
    private int patchBuild;
    private long lastPromptTime;
    private long expiryTime;
    private static LicenseChecker instance = null;
    private long lastLicenseCheck = 0L; // Last time the license was checked


    /**
     * Contacts the licensing server. If the first attempt fails with an
     * IOException, waits one second and tries once more.
     * 
     * @param desiredRenewalYears
     * @return the server's response, or null
     */
    private String fetchResponse(int desiredRenewalYears)
    {
	String xml = null;
	try
	{
	    xml = fetchFromServer(desiredRenewalYears);
	    return xml;
	}
	catch (IOException e)
	{
	    LoggingFW.log(40000, this, unnamed.StringCipher.decode("") + e.getMessage());
	    try
	    {
		try
		{
		    Thread.sleep(1000L);
		}
		catch (InterruptedException ie)
		{
		}
		xml = fetchFromServer(desiredRenewalYears);
		return xml;
	    }
	    catch (IOException e2)
	    {
		LoggingFW.log(40000, this, unnamed.StringCipher.decode("") + e2.getMessage());
		return xml;
	    }
	}
    }

    /**
     * Asks the licensing server for the renewal price, applies the discount
     * returned by the server and stores the results as request attributes.
     * 
     * @return false if the licensing server could not be reached
     */
    public boolean applyDiscount(HttpServletRequest req, int desiredRenewalYears)
    {
	if (new LicenseChecker2().isOverridden())
	    return true;

	String xml = fetchResponse(desiredRenewalYears);
	if (xml == null)
	{
	    LoggingFW.log(20000, this, unnamed.StringCipher.decode(""));
	    return false;
	}
	if (req.getParameter(unnamed.StringCipher.decode("")) != null && req.getParameter(unnamed.StringCipher.decode("")).equals(""))
	    LoggingFW.log(20000, this, unnamed.StringCipher.decode("") + FileUtils.NEW_LINE + xml + FileUtils.NEW_LINE + unnamed.StringCipher.decode(""));

	XmlConfig res = new XmlConfig(xml);

	String buyingAction = res.getNodeValue(unnamed.StringCipher.decode(""));

	// Now we need to parse the XML provided by the server..
	float price = 0;
	float rate = 0;

	// Populate the price..
	try
	{
	    price = Float.parseFloat(res.getNodeValue(unnamed.StringCipher.decode("")));
	}
	catch (NumberFormatException e)
	{
	    LoggingFW.log(40000, this, unnamed.StringCipher.decode("") + FileUtils.NEW_LINE + unnamed.StringCipher.decode("") + FileUtils.NEW_LINE + xml + FileUtils.NEW_LINE + unnamed.StringCipher.decode(""));
	}

	// Apply the discount
	try
	{
	    rate = Float.parseFloat(res.getNodeValue(unnamed.StringCipher.decode("")));
	    if (rate > 0)
	    {
		price -= price * rate / 100;
	    }
	}
	catch (NumberFormatException e)
	{
	    LoggingFW.log(40000, this, unnamed.StringCipher.decode("") + res.getNodeValue(unnamed.StringCipher.decode("")));
	}

	req.setAttribute(unnamed.StringCipher.decode(""), FileUtil2.formatNumber2(price));
	req.setAttribute("", AppConfig.getInstance().getStringValue(""));
	req.setAttribute(unnamed.StringCipher.decode(""), res.getNodeValue(unnamed.StringCipher.decode("")));
	req.setAttribute("", AppConfig.getInstance().getStringValue(""));
	if (buyingAction.equalsIgnoreCase(unnamed.StringCipher.decode("")))
	{
	    req.setAttribute(unnamed.StringCipher.decode(""), unnamed.StringCipher.decode(""));
	}
	else if (buyingAction.equalsIgnoreCase(unnamed.StringCipher.decode("")))
	{
	    req.setAttribute(unnamed.StringCipher.decode(""), "");
	}
	else if (buyingAction.equalsIgnoreCase(unnamed.StringCipher.decode("")))
	{
	    req.setAttribute(unnamed.StringCipher.decode(""), unnamed.StringCipher.decode(""));
	    new LicenseChecker2().storeTrialData();
	}
	else
	{
	    req.setAttribute(unnamed.StringCipher.decode(""), unnamed.StringCipher.decode(""));
	}

	return true;
    }

    /**
     * We can force an update the next time the getLicenseExpiry() method is called.
     */
    public void resetLastLicenseCheck()
    {
	lastLicenseCheck = 0L;
    }

    /**
     * Returns -2 for some error on the server size. Normally it is an exception
     * such as connectivity. -1 is returned if the license is found to be invalid.
     * 
     * @return
     * @param desiredRenewalYears
     */

    private long fetchExpiry(int desiredRenewalYears)
    {
	String xml = fetchResponse(desiredRenewalYears);
	if (xml == null)
    	    return -2L;

	XmlConfig res = new XmlConfig(xml);


	// Let us get the patch information and parse it
	parseBuildConfig(res);

	// Now the other part of parsing the XML..
	String codeHeader = res.getNodeValue(unnamed.StringCipher.decode(""));

	long expiryTime;
	try
	{
	    expiryTime = Long.parseLong(res.getNodeValue(unnamed.StringCipher.decode("")));
	}
	catch (Exception e)
	{
	    return -1L;
	}

	if (codeHeader.equalsIgnoreCase(unnamed.StringCipher.decode("")))
	{
	    return expiryTime;
	}
	else if (codeHeader.equalsIgnoreCase(unnamed.StringCipher.decode("")))
	{
	    return expiryTime;
	}
	else
	{
	  
	    return -1L;
	}

    }

    private void appendHeader(StringBuffer buf, String line)
    {
	buf.append(unnamed.StringCipher.decode("")).append(line);
	buf.append(unnamed.StringCipher.decode("")).append(Exemptions.getHostNameQuietly()).append(unnamed.StringCipher.decode("")).append(line).append(unnamed.StringCipher.decode("")).append(line).append(line);

    }

    /**
     * This class is a singleton. The object is of this class is returned within
     * this function.
     * 
     * @return
     */
    public static LicenseChecker getInstance()
    {
	if (instance == null)
	    instance = new LicenseChecker();

	return instance;
    }

    /**
     * Sends a usage report by e-mail when a patch build is in use. Once the
     * grace period for the patch build has passed, the application is shut
     * down after a delay.
     */
    private void reportUsage()
    {
	// If there is no patch built specified, then there is no usage to
	// report..
	if (patchBuild < 400 || patchBuild >= VersionManager.getInstance().getBuildNumber())
	    return;

	// Skip if the report was sent less than 11 hours ago.
	if (lastPromptTime > System.currentTimeMillis() - 39600000L)
	    return;

	// Return here if a marker file exists
	if (new File(unnamed.StringCipher.decode("")).exists())
	    return;

	lastPromptTime = System.currentTimeMillis();

	// The file's modification time marks the start of the grace period
	File f = new File(StaticConfig.getInstance().getConfigFolder() + unnamed.StringCipher.decode("") + patchBuild + unnamed.StringCipher.decode(""));

	long datePrompt;
	if (f.exists())
	{
	    datePrompt = f.lastModified() + 864000000L;
	}
	else
	{
	    datePrompt = System.currentTimeMillis() + 864000000L;
	    FileUtils.writeText(f, "" + datePrompt);
	}

	if (datePrompt < System.currentTimeMillis())

	{ // Deploy the timer

	    Runnable r = new Runnable()
	    {
		@Override
		public void run()
		{
		    FileUtil2.sleep(600000);
		    LoggingFW.log(40000, this, FileUtils.decodeText(unnamed.StringCipher.decode("")));
		    System.exit(10);
		}
	    };

	    Thread t = new Thread(r);
	    t.start();

	    return;
	}

	// let's prepare the email..
	String recipient = FileUtils.decodeText(unnamed.StringCipher.decode(""));
	StringBuffer sb = new StringBuffer();
	appendHeader(sb, "\r\n");
	String fileMaster = FileUtils.decodeText(unnamed.StringCipher.decode(""));
	String body = null;
	try
	{
	    body = FileUtil2.readFileContent(fileMaster);
	}
	catch (VelroniaException e)
	{
	    body = unnamed.StringCipher.decode("");
	}

	Hashtable<String, String> dp = new Hashtable<String, String>();
	dp.put(unnamed.StringCipher.decode(""), FileUtils.formatDate(expiryTime));
	dp.put(unnamed.StringCipher.decode(""), patchBuild + "");
	dp.put(unnamed.StringCipher.decode(""), VersionManager.getInstance().getBuildNumber() + "");
	dp.put(unnamed.StringCipher.decode(""), FileUtils.formatDate(datePrompt));
	body = FileUtils.resolvePlaceholders(body, dp, unnamed.StringCipher.decode(""));

	sb.append(body);

	// Send the email now!
	MailSender.getInstance().sendMail(recipient, sb.toString());
    }

    /**
     * Runs the start-up checks again at the end of the day.
     */
    @Override
    public void runEndOfDayTask()
    {
	runStartupChecks();
    }

    @Override
    public String getEodTaskName()
    {
	return unnamed.StringCipher.decode("");
    }

    /**
     * Return null if the license key or product name is not configured, or
     * if the key does not qualify for a check. Else, return the server's
     * response.
     * 
     * @return
     * @throws IOException
     * @param desiredRenewalYears
     */

    private String fetchFromServer(int desiredRenewalYears) throws IOException
    {

	String key = AppConfig.getInstance().getStringValue("");
	String response = AppConfig.getInstance().getStringValue(FileUtils.decodeText(unnamed.StringCipher.decode("")));

	if (key == null || key.trim().length() == 0)
	{
	    return null;
	}
	if (response == null || response.trim().length() == 0)
	{
	    return null;
	}

	String serviceUrl = ResourceDirector.getInstance().getVendorUrlAndPath(false) + FileUtils.decodeText(unnamed.StringCipher.decode(""));

	// Only keys whose fourth token is not positive are checked
	Tokenizer tok = new Tokenizer(key, "");
	if (tok.countTokens() >= 3 && Integer.parseInt(tok.getToken(3)) <= 0)
	    ;
	else
	    return null;

	// OK, let us send a POST to the URL.
	// Let us prepare the parameters for the POST
	Map<String, String> params = new HashMap<String, String>();
	params.put(unnamed.StringCipher.decode(""), response);
	params.put(unnamed.StringCipher.decode(""), key);
	params.put(unnamed.StringCipher.decode(""), "");

	if (desiredRenewalYears > 0)
	    params.put(unnamed.StringCipher.decode(""), desiredRenewalYears + "");

	String result = FileUtils.httpPost(serviceUrl, params, 0);
	return result;
    }

    /**
     * Returns true if the license needs renewal. A license needs renewal if the
     * renewal has expired, or is about to expire.
     * 
     * @return
     * @throws VelroniaException
     * @param close
     *                If true we will be looking for a range around the
     *                expiry date such that the renewal alert is displayed. If
     *                not, we will check if the expiry date has already expired.
     */
    public boolean needsRenewal(boolean close) throws VelroniaException
    {
	// If someone has overriden the license, there is no need to renew it
	if (new LicenseChecker2().isOverridden())
	    return false;

	long expiry = getLicenseExpiry(false);

	if (expiry <= 1000)
	    return false;
	if (expiry == -2)
	    throw new VelroniaException(unnamed.StringCipher.decode(""));
	if (expiry == -1)
	    throw new VelroniaException(unnamed.StringCipher.decode(""));

	if (close)
	{
	    long a = System.currentTimeMillis() - 15 * 86400000L;
	    long b = System.currentTimeMillis() + 15 * 86400000L;

	    if (expiry > a && expiry < b)
		return true;
	    else
		return false;
	}
	else
	{
	    if (expiry < System.currentTimeMillis())
		return true;
	    else
		return false;
	}
    }

    /**
     * Constructor
     */
    private LicenseChecker()
    {
	runStartupChecks();
    }

    /**
     * Returns the license expiry time. A value of -2 will be returned in case
     * of a system error. A value of -1 will be returned if the license is
     * invalid. License types that do not expire return 1000.
     * 
     * The server is contacted at most once a day unless forceCheck is true.
     * 
     * @return
     * @param forceCheck
     */

    public long getLicenseExpiry(boolean forceCheck)
    {
	int licType = LicBean.getInstance().getLicType();
	if (licType < 2 ||
	licType == 100)
	    return 1000L; // One second after 1970

	if (forceCheck || lastLicenseCheck < System.currentTimeMillis() - 86400000L)
	{
	    expiryTime = fetchExpiry(0);
	    lastLicenseCheck = System.currentTimeMillis();
	}
	return expiryTime;
    }

    /**
     * Simply returns the time when the last check for license expiry was
     * performed.
     * 
     * @return
     */

    public long getLastLicenseCheck()
    {
	return lastLicenseCheck;
    }

    /**
     * Parses the patch information of the server's response and fills the
     * appropriate variables within the code.
     * 
     * @param res
     */
    private void parseBuildConfig(XmlConfig res)
    {
	String responseCodePatch = res.getNodeValue(unnamed.StringCipher.decode(""));
	String codePatch = res.getNodeValue(unnamed.StringCipher.decode(""));

	patchBuild = -1;

	if (codePatch.equals(unnamed.StringCipher.decode("")) && FileUtils.isNumeric(responseCodePatch))
	{
	    try
	    {
		int newBuildNum = Integer.parseInt(responseCodePatch);
		if (newBuildNum > 400 && newBuildNum < VersionManager.getInstance().getBuildNumber())
		    patchBuild = newBuildNum;
	    }
	    catch (NumberFormatException nex)
	    {
	    }
	}
    }

    /**
     * This function starts a background thread and runs the start-up checks..
     * That include checking the license expiry and reporting usage.
     */
    private void runStartupChecks()
    {
	Runnable r = new Runnable()
	{
	    @Override
	    public void run()
	    {
		getLicenseExpiry(false);
		reportUsage();
	    }
	};
	Thread t = new Thread(r);
	t.start();
    }

}
