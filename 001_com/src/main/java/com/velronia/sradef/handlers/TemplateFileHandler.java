package com.velronia.sradef.handlers;

import com.velronia.commons.util.FileUtil2;
import com.velronia.config.ValidationException;
import com.velronia.commons.exception.ContractViolationException;
import com.velronia.util.ClientAddress;
import com.velronia.commons.util.Tokenizer;
import com.velronia.common.util.log.Log;
import com.velronia.common.util.text.TextMatch;
import com.velronia.common.util.text.TextSearch;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.core.FileAccessPolicy;
import com.velronia.sradef.core.UserSessions;
import com.velronia.sradef.servlet.BaseHandler;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class TemplateFileHandler extends BaseHandler {

	private String paddedKey(int idx) {
		return StringDecoder.decode("")
				+ FileUtil2.padLeft(idx+"", 5, '0')
				+ StringDecoder.decode("");
	}
	/**
	 * Resolves a template file to its complete location on the disk drive, depending on the given location type
	 * @param sFile
	 * @param sPath
	 * @return the absolute path, or null for an unknown location type or a missing file
	 */
	private String resolveFilePath(String sFile, String sPath) {
		
		File fScriptFile = null;
		if (sPath.equals(StringDecoder.decode("")) || sPath.equals(StringDecoder.decode("")))
			fScriptFile = new File(sFile);
		else if ( sPath.equals(StringDecoder.decode("")) ) {
			String sDirectory = ServerConfig.getInstance().getTemplateDirectory(true)+StringDecoder.decode("");
			if (ServerConfig.getInstance().isUserFoldersEnabled() && !UserSessions.getInstance().isAdministrator(request))
			sDirectory += UserSessions.getInstance().getUserFolder(request);
			fScriptFile = new File( sDirectory + sFile);
			if (!isWithinDirectory(new File(sDirectory), fScriptFile))
				return null;
		} 
		else
			return null;

		return (fScriptFile.exists() ? fScriptFile.getAbsolutePath() : null);
	}

	private boolean isWithinDirectory(File fBase, File fFile) {
		try {
			String sBase = fBase.getCanonicalPath();
			if (!sBase.endsWith(File.separator))
				sBase += File.separator;
			return fFile.getCanonicalPath().startsWith(sBase);
		} catch (IOException e) {
			return false;
		}
	}
	
	private String replaceWithSessionTokens(String sData)  {
		
		final String sKeyword = StringDecoder.decode("");
		List<TextMatch> vTokens = new ArrayList<TextMatch>();
		int iParams = TextSearch.findAll(sData, sKeyword, vTokens);

		Hashtable<String, String> hSessionData = new Hashtable<String, String>();
		
		// Replace from the end so that the positions of earlier tokens stay valid
		for (int i = iParams - 1; i >= 0; i--) {
			String sKey = paddedKey(i);
			hSessionData.put( sKey, vTokens.get(i).getText());

			sData = FileUtil2.replaceRange(sData, vTokens.get(i).getStart(), vTokens.get(i).getEnd(), sKey);
		}		
		
		request.getSession().setAttribute(StringDecoder.decode(""), hSessionData);
		
		return sData;
	}
	
	private String readFileContent(String sAbsFile) {
		String sContent = null;
        try {
            sContent = FileUtil2.readFile(sAbsFile);
        } catch (FileNotFoundException e) {
            return sContent;
            
        } catch (IOException e) {
        	return sContent;
        }	
        return sContent;
	}
	
	@Override
	public boolean handle() {
		
		String sFile = request.getParameter(StringDecoder.decode(""));

		FileAccessPolicy csl = FileAccessPolicy.getInstance();
		if (!csl.isAllowed(sFile)) {
			setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
			Log.logMessage(40000, this, StringDecoder.decode("")+ClientAddress.getAddress(request)+StringDecoder.decode("")+UserSessions.getInstance().getUserName(request)+StringDecoder.decode("")+sFile);  
			return true;
		}
		
		String sPath = request.getParameter("");
		if (sFile == null || sPath == null || sFile.trim().length() == 0 || sPath.trim().length() == 0) {
			setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}

		String sData = request.getParameter(StringDecoder.decode(""));	// As applicable, this could be the content we are writing to a file

		String sAbsFile = null;

		if ((sAbsFile = resolveFilePath(sFile, sPath)) == null) {
			setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		
		
		// Apply template values
		if (sData != null) {
			try {
				sData = applySessionValues(sData);
			} catch (ContractViolationException e) {
				Log.logMessage(40000, this, e.getMessage()+StringDecoder.decode("")+sAbsFile+StringDecoder.decode("")+ClientAddress.getAddress(request)+ StringDecoder.decode("") + UserSessions.getInstance().getUserName(request));
				setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
				return true;
			}
		}
		
		// If the posted changes miss required keys, show them again instead of saving
		if (sData != null && !loadLinesUnlessMatch(sFile, sData)) {

			request.setAttribute(StringDecoder.decode(""), sData);
			redirectTo(StringDecoder.decode(""));
			return true;
		}
		
		if (sData != null) {
			FileUtil2.writeFile(new File(sAbsFile), sData);
			setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		

		sData = readFileContent(sAbsFile);
		if (sData == null) {
			setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		
		sData = replaceWithSessionTokens(sData);
		sData = FileUtil2.escapeHtml(sData);
		
		// Display the file on the browser screen
		request.setAttribute(StringDecoder.decode(""), sData);
		redirectTo(StringDecoder.decode(""));
		return true;
	}

	/**
	 * Checks the given data against the keys listed in the matching file. Keys that are missing from the data
	 * are put on the request.
	 * @param sFile
	 * @param sData
	 * @return false if any key is missing, true otherwise
	 */
	private boolean loadLinesUnlessMatch(String sFile, String sData) {

		String sFilePath = ServerConfig.getInstance().getConfigDirectory()+sFile+StringDecoder.decode("");
		File fSelectedConnector = new File( sFilePath);
		if (!isWithinDirectory(new File(ServerConfig.getInstance().getConfigDirectory()), fSelectedConnector))
			return true;
		if (!fSelectedConnector.exists())		// No key list, nothing to check
			return true;

		String sContent;
		try {
			sContent = FileUtil2.readText(fSelectedConnector);
			LineNumberReader  lnr = new LineNumberReader(new StringReader(sContent));

			String sLine = null;

			StringBuffer sb = new StringBuffer(1042);
			while( (sLine = lnr.readLine() ) != null) {
				// Tokenize the string
				Tokenizer st = new Tokenizer(sLine, StringDecoder.decode(""));
				if (st.countTokens() < 2) continue;

				if ( ! TextSearch.contains(sData, st.getToken(0))) {

					String sAdd = (new StringBuilder( StringDecoder.decode(""))).append(FileUtil2.escapeHtml(st.getToken(1))).append(StringDecoder.decode(""))
					.toString();

					sb.append(sAdd);

				}

			} // End of while

			if (sb.length() > 0) {
				request.setAttribute("", StringDecoder.decode("")+sb.toString()+StringDecoder.decode(""));
				return false;
			}

		} catch (IOException e) {
			Log.logException(40000, this, e.getMessage(), e);
		}

		return true;

	}

	
	/**
	 * Replaces the template keys in the given data with the values recorded on the HttpSession object.
	 * @param sData
	 * @return
	 * @throws ContractViolationException
	 */
	private String applySessionValues(String sData) throws ContractViolationException {
		
		if (TextSearch.findAll( sData, StringDecoder.decode(""), new ArrayList<TextMatch>()) > 0)
			throw new ContractViolationException(StringDecoder.decode("")+sData);
		
		Hashtable<String, String> hSessionData = ((Hashtable<String, String>)request.getSession().getAttribute(StringDecoder.decode("")));
		if (hSessionData == null)
			throw new ContractViolationException(StringDecoder.decode(""));
		
		for (Enumeration<String> e = hSessionData.keys(); e.hasMoreElements(); ) {
			String sKey = (String)e.nextElement();
			sData = FileUtil2.replace(sData, sKey, hSessionData.get(sKey));
		}
		return sData;
	}
	
}
