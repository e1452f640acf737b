package com.velronia.wefmanager.actions;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.util.FileEncryptor;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.config.Settings;
import com.velronia.wefmanager.branding.AccessLevel;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.license2.AccessRouter;
import com.velronia.wefmanager.license2.EmailSender;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import unnamed.StringDecoder;

public class RecipientImportStep extends BaseDiagnosticServlet {

	private static final String DEFAULT_VALUE = "";

	@Override
	public boolean handleRequest() {
		super.handleRequest();
		storeString(StringDecoder.decode(""));
		storeTable(new String[][] { 
		    new String[] { "", StringDecoder.decode("") },
      	new String[] { StringDecoder.decode(""), response.encodeURL(StringDecoder.decode("")) },
      	new String[] { StringDecoder.decode(""), StringDecoder.decode("") } });

    // requires license level 3 or higher
    if (LicenseLimits.getInstance().getLevel() < 3) {
      redirectTo(StringDecoder.decode(""));
      return true;
    }
		
		String action = request.getParameter(StringDecoder.decode(""));
		if(action == null || action.isEmpty()) {
		  saveDefaultsAndNext();
		} else if(action.equals(StringDecoder.decode(""))) {
      processAddressList();
		} else {
		  saveDefaultsAndNext();
		}
		return true;
	}

  private String createExpiringToken(String s, boolean flag, long l)
      throws VelroniaException {
    long l1;
    // a non-positive day count gives a far-future expiry
    if (l <= 0L)
      l1 = System.currentTimeMillis() + 3153600000000L;
    else
      l1 = System.currentTimeMillis() + 86400000L * l;
    s = FileEncryptor.encryptWithKey((new StringBuilder()).append(Settings.getInstance().getString("")).append(StringDecoder.decode("")).append(l1).append(StringDecoder.decode("")).append(flag ? "" : "").append(StringDecoder.decode("")).append(s).toString(), "");
    try {
      return AccessRouter.getBaseUrl(true) + StringDecoder.decode("") + new String(FileUtils.encodeBytes(s.getBytes("")));
    } catch (UnsupportedEncodingException _ex) {
      LoggingFW.log(40000, this, StringDecoder.decode(""));
    }
    return AccessRouter.getBaseUrl(true) + StringDecoder.decode("") + new String(FileUtils.encodeBytes(s.getBytes()));
  }

	private void saveDefaultsAndNext() {
    request.setAttribute("", Settings.getInstance().getString(""));
    request.setAttribute(StringDecoder.decode(""), getDataFile().getAbsolutePath());
    redirectTo(StringDecoder.decode(""));
	}

  private void processAddressList() {
    String email = request.getParameter(StringDecoder.decode(""));
    if (email == null || email.trim().length() == 0) {
      setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
      return;
    }

    List list = new ArrayList();
    request.setAttribute(StringDecoder.decode(""), list); 

    LineNumberReader lineNumberReader = new LineNumberReader(new StringReader(email));
    try {

      String template = FileUtils.readFile(getDataFile());
      if (template == null || template.trim().length() == 0) {
        setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
        return;
      }

      while ((email = lineNumberReader.readLine()) != null) {
        if (email.trim().length() == 0)
          continue;
        InternetAddress[] from = MailUtil.parseAddresses(cleanAddressText(email));
        if (from == null) {
          list.add(new AccessLevel(email, 1));
          continue;
        }
        InternetAddress internetaddress[] = from; 
        int i = internetaddress.length;
        
        for (int j = 0; j < i; j++) {
          InternetAddress address = internetaddress[j];
          try {
            list.add(sendConfirmation(address, template, 
                request.getParameter(StringDecoder.decode("")),
                request.getParameter(StringDecoder.decode("")) != null, 
                Integer.parseInt(request.getParameter(StringDecoder.decode(""))))
                );
          } catch (VelroniaException processingexception) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + processingexception.getMessage());
            list.add(new AccessLevel(email, 3));
          } 
        } 
      } 

      redirectTo(StringDecoder.decode(""));
    } catch (IOException ioexception) {
      LoggingFW.log(40000, this, StringDecoder.decode("") + ioexception.getMessage());
      resetReturnUrl(); 
    } 
  }

  public AccessLevel addAddress(String address, String subject, boolean qualifiesForPremierBundle, int days) throws IOException, VelroniaException {
    String body = FileUtils.readFile(getDataFile());
    if (body == null || body.trim().length() == 0) {
      LoggingFW.log(40000, this, StringDecoder.decode(""));
      return null;
    }

    InternetAddress addr = null;
    try {
      addr = new InternetAddress(address);
    } catch (AddressException exception) {
      LoggingFW.log(40000, this, StringDecoder.decode("") + exception.getMessage()); 
      return null;
    }

    return sendConfirmation(addr, body, subject, qualifiesForPremierBundle, days);
  }

  private AccessLevel sendConfirmation(InternetAddress address2, String body, String subject, boolean qualifiesForPremierBundle, int days) throws VelroniaException {
    String info = address2.getPersonal();
    if(info == null || info.isEmpty()) {
      info = "";
    }
 
    String url = createExpiringToken(address2.getAddress(), qualifiesForPremierBundle, days);
    Hashtable tbl = new Hashtable();
    tbl.put(StringDecoder.decode(""), info);
    tbl.put(StringDecoder.decode(""), url);
    body = FileUtils.replaceTokens(body, tbl, StringDecoder.decode(""));
    new EmailSender().send(address2.getAddress(), subject, body, true);

    return new AccessLevel(address2.getAddress(), 2);
  }

  private void writeDefaultFile(File defaultFile) {
    String defaultText = StringDecoder.decode("");
    String dFileName = StringDecoder.decode("");
    try {
      String loadedText = FileUtils.readResource(dFileName, 3000);
      if (loadedText != null && loadedText.length() > 0) {
        defaultText = loadedText;
      }
    } catch (VelroniaException pe) {
      LoggingFW.log(40000, this, StringDecoder.decode("") + pe.getMessage());
    }
    FileUtils.writeFile(defaultFile, defaultText, "");
  }

  private File getDataFile() {
    File file = new File(ServerConfig.getInstance().getDataDirectory(), "");
    if(!file.exists()) {
      writeDefaultFile(file);
    }
    return file;
  }

  private String cleanAddressText(String string) {
    string = FileUtils.replaceText(string, StringDecoder.decode(""), StringDecoder.decode(""));
    string = FileUtils.replaceText(string, StringDecoder.decode(""), StringDecoder.decode(""));
    return string;
  }

}
