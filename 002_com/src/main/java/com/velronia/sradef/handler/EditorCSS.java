package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class EditorCSS extends RequestHelper{

	public static final String EDITOR_STYLE_FILENAME = "";
		
	/**
	 * Formats one style rule. When the selector matches, every declaration of the body
	 * is formatted on its own line.
	 */
	private String formatRule(String _selector, String _values) {
		
		if ( RegexUtils.indexOf(_selector, StringDecoder.decode(""))>=0 )  {
			StringBuffer sb = new StringBuffer();
			StyleBodyParser sBody = new StyleBodyParser(_values);
			for (int i =0; i < sBody.lines.size(); i++) {
				if ( sBody.lines.get (i).selector.equalsIgnoreCase(StringDecoder.decode(""))) {
					sb.append(StringDecoder.decode(""));
				}else {
					sb.append(sBody.lines.get (i).toCssRule()).append("\r\n");
				}
			}
			return _selector+StringDecoder.decode("")+sb.toString()+StringDecoder.decode("");
		}else {
			return _selector+StringDecoder.decode("")+_values+StringDecoder.decode("");
		}
		 
	}
	
	/**
	 * Remove comments from the CSS text
	 */
	private String stripComments(char [] _chars) {
		final int NORMAL = 0;
		final int AFTER_SLASH = 1;
		final int IN_COMMENT = 2;
		final int COMMENT_STAR_ENCOUNTERED = 3;

		int state = NORMAL;
		
		for (int i =0; i < _chars.length; i++)  {
			char ch = _chars[i];
			switch (ch) {
			case '/':
				switch (state) {
				case NORMAL:
					state = AFTER_SLASH;
					break;
				case AFTER_SLASH:
					state = NORMAL;
					break;				
				case IN_COMMENT:  // We remain in the comments
					break;
				case COMMENT_STAR_ENCOUNTERED: // The star means comments ended, so wipe out this too
					state = NORMAL;
					_chars[i-1] = ' '; 
					_chars[i] = ' ';
					break;
				}
				break;
			case '*':
				switch (state) {
				case NORMAL:
					break;
				case AFTER_SLASH:
					state = IN_COMMENT;
					_chars[i-1] = ' '; 
					_chars[i] = ' ';
					break;				
				case IN_COMMENT:  // Could be beginning of the end of comments
					state = COMMENT_STAR_ENCOUNTERED; // If we see a slash, we end the comments
					break;
				case COMMENT_STAR_ENCOUNTERED:
					break;
				}
				break;
			default:
				if ( state > IN_COMMENT ) {
					state = IN_COMMENT;  // We lose the star state
					_chars[i-1] = ' ';
				}
				if ( state == IN_COMMENT) 
					_chars[i] = ' ';
			}
			 
		}
		return new String(_chars);
	}
	
	/**
	 * This function scans the stylesheet text and determines the boundaries for each style and then
	 * formats each style with formatRule
	 */
	public String modifyStyleSheet(String _toBeModified) {
		
		if ( _toBeModified == null)
			return "";
		
		final int NORMAL = 0;
		final int STYLE_ENCOUNTERED = 1;

		int state = NORMAL;
		
		StringBuffer sb = new StringBuffer(_toBeModified.length());  // The size of the original stylesheet
		StringBuffer sbStyleName = new StringBuffer();
		StringBuffer sbStyleBody = new StringBuffer();

		char [] chars = _toBeModified.toCharArray();
		stripComments(chars);
		
		for (int i =0; i < chars.length; i++)  {
			char ch = chars [i];
			switch (ch) {
			case '{': 
				if ( state == NORMAL)
					state = STYLE_ENCOUNTERED ;  // This is simply an indicator that we have entered the contents
				break;
			case '}':
				if ( state == STYLE_ENCOUNTERED  ) {
					state = NORMAL;
					sb.append(formatRule(sbStyleName.toString().trim(), sbStyleBody.toString().trim()));
					sbStyleName.setLength(0);
					sbStyleBody.setLength(0); 
				}
				break;
			default:
				if ( state == NORMAL ) { // We are in the style name
					sbStyleName.append ( chars[i]);
				}else if ( state == STYLE_ENCOUNTERED) { // This is the style  contents
					sbStyleBody.append ( chars[i]);
				}
			}
		}
		
		return sb.toString();
	}
	
	public static void main(String[] _args)  {
		EditorCSS styleEditor = new EditorCSS ();
		try {
			String fileContents = FileUtil2.readFileText(
								StringDecoder.decode(""));
			String modifiedStyle = styleEditor.modifyStyleSheet(fileContents);
			System.out.println(modifiedStyle);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public File getCssFileName ( HttpServletRequest _request ) {
		// 0. Get few path variables in place
		String currentSiteName = SiteManager.getInstance ().getSiteName(_request);
		
		String resourcesPath= SiteManager.getInstance().getResourcesUrl(_request)+FileUtil2.SEPARATOR;
		
		String styleFileName = resourcesPath+EDITOR_STYLE_FILENAME;
		
		File stylesFile  = new File( styleFileName);
		if ( stylesFile.exists() ) {
			return stylesFile;
		}

		// The stylesFile does not exist
		try {
			if ( currentSiteName != null && currentSiteName.length() > 0) {
				FileUtil2.writeFile(stylesFile, modifyStyleSheet(FileUtil2.readFileText( resourcesPath+StringDecoder.decode("") )));
				return stylesFile;
			}

		} catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
			// Do not throw this exception
		}
		return new File ( StaticConfig.getInstance().getConfigFolder()+"");
	}
		
	
	@Override
	public boolean handle () {
		
		File stylesFile  = null;		
		stylesFile = getCssFileName (request);

		try {
			displayText(FileUtil2.readFile(stylesFile));
		} catch (FileNotFoundException e) {
			LoggingFW.log( 40000, this, e.getMessage());
			displayText(StringDecoder.decode(""));
		} catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage());
			displayText(StringDecoder.decode("")); 
		}

		return true;
	}
	
	/**
	 * Creates the string that contain the css text for one given style
	 */
	class OneStyleLine {
		String selector;
		String value;
		
		OneStyleLine (String _name, String _value) {
			selector = _name.trim();
			value = _value.trim();
		}
		String toCssRule() {
			return selector + StringDecoder.decode("") + value + StringDecoder.decode("");
		}
	}
	
	class StyleBodyParser {
		List <OneStyleLine> lines = new ArrayList<OneStyleLine> (10); // We do not expect to have too many styles in the body
		
		/**
		 * @param _body the body of one style
		 */
		StyleBodyParser( String _body) {
			parse (_body);
		}
		
		/**
		 * Parse the body into individual key-value pairs
		 * @param _body the body of one style
		 */
		void parse ( String _body) {
			Tokenizer tokens = new Tokenizer(_body, StringDecoder.decode(""));
			
			for (int i = 0; i < tokens.countTokens(); i++) {
				Tokenizer pair = new Tokenizer(tokens.getToken(i), StringDecoder.decode(""));  // Now split the line into key value pairs
				if (pair.countTokens()==2) {
					lines.add(new OneStyleLine(pair.getToken(0), pair.getToken(1)));
				}
			}
		}
	}
}
