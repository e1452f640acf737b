package com.velronia.commons.util.regex;

import com.velronia.commons.util.LeakTracker;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegexUtils {

	private final static String CLASS_NAME = "com.velronia.commons.util.regex.h";

	/**
	 * Applies each search parameter in turn to the text left by the previous one
	 * and records the range of the last match in rangeFactorout.
	 */
	public static String extractChained(String inputString,
			RegexSearchParam[] searchParams, MatchRange rangeFactorout) {
		List matches = new ArrayList();
		int n = 0;
		List matchesList;
		int idx, totalParamCnt;
		
		boolean found = false;
		String text = inputString;
		totalParamCnt = searchParams.length;
		if (totalParamCnt == 0) {
			return "";
		}
		idx = 0;
		String rgxStr;
		for (n = 0; n < totalParamCnt; n++) {
			rgxStr = searchParams[idx].getRegexString();
			
			if (rgxStr == null)
				break;
			if (rgxStr.length() == 0)
				break;

			found = true;
			
			matches.clear();
			
			/* 
			 * Find all matches of an expression in under consideration inputString (text)
			 * both exact matches, as well as sub groups formed by using the ()
			 */
			matchesList = matches;
			int cnt = findAll(text, rgxStr, matchesList);
			
			/* If match not found return empty */
			if (cnt <= 0) {
				return "";
			}
			int instance = searchParams[idx].getInstanceNumber();
			int group = searchParams[idx].getGroupNumber();
			RegexMatch m;
			if (cnt >= instance) {
				cnt = instance;
			}
			m = (RegexMatch) matches.get(cnt - 1);
			if (m.getGroupCount() == 0) {
				text = m.getMatchedText();
			} else {
				if (m.getGroupCount() < group) { // if that group doesn't exist return the last most group
					text = m.getGroup(m.getGroupCount() - 1);
				} else {
					text = m.getGroup(group - 1);
				}
			}

			rangeFactorout.setStart(m.getStart());

			rangeFactorout.setEnd(m.getEnd());

			idx = (searchParams.length - 1) < (idx + 1) ? (searchParams.length - 1) : (idx + 1);
		}

		return found ? text : "";
	} // end extractChained

	/**
	 * Looks for chained regex
	 * <ol>
	 * <li><i>content-type</i> &nbsp;<i>Content-Dispositon</i>
	 * </ol>
	 * would look for first match of <i>content-type</i> and then find the next
	 * match of <i>Content-Dispositon</i> on the first match.
	 */
	public static boolean matchesChain(String content, String[] splitInstr, List<RegexMatch> chainList) {

		List chList;
		int sz = splitInstr.length;

		String text = content;
		for (int n = 0; n < sz; n++) {
			chainList.clear();
			chList = chainList;
			int cnt = findAll(text, splitInstr[n], chList);
			if (cnt <= 0)
				continue;
			else {
				if (n == (splitInstr.length - 1)) return true;

				RegexMatch m = chainList.get(0);
				text = m.getMatchedText();
			}
		} // for

		return false;
	}
	
	/**
	 * Returns the first match of expression in srcString.
	 */
	public static String firstMatch(String srcString, String expression) {

		String tkey = LeakTracker.getInstance().track(unnamed.M.B("") + expression, false);
		
		String rslt = findNthMatch(srcString, expression, 1);
		
		LeakTracker.getInstance().untrack(tkey);
		return rslt;
	}

	/**
	 * Find the Nth match of an expression
	 */
	public static String findNthMatch(String srcString, String expression, int instance) {

		String s;
		try {
			Pattern pattern;
			pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
			int i = 0;
			instance--;
			Matcher matcher = pattern.matcher(srcString);
			while (matcher.find()) {
				if (i == instance) {
					s = (srcString.substring(matcher.start(), matcher.end()));
					return s;
				}
				i++;
			}

			return "";
		} catch (PatternSyntaxException pse) {
			if (System.getProperty(unnamed.M.B(""), "false").equals(unnamed.M.B(""))) {
				LoggingFW.log(30000, CLASS_NAME, "" + expression + unnamed.M.B(""), pse);
			} else {
				LoggingFW.log(30000, CLASS_NAME, "" + expression + unnamed.M.B(""));
			}
		}

		return "";
	}

	/**
	 * Fills the matches list with RegexMatch objects and returns the number of matches it found
	 */
	public static int findAll(String source, String expression, List<RegexMatch> matches) {

		int cnt = 0;
		if (matches == null) {
			LoggingFW.log(40000, CLASS_NAME, unnamed.M.B(""));
			return -1;
		}

		String tkey = LeakTracker.getInstance().track(unnamed.M.B("") + expression, false);
		
		try {
			Pattern pattern;
			pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(source);
			while (matcher.find()) {
				RegexMatch match = new RegexMatch(matcher.start(), matcher.end(), source.substring(matcher.start(),	matcher.end()));
				for (int n = 0; n < matcher.groupCount(); n++) {
					match.addGroup(matcher.group(n));
				}

				matches.add(match);
				cnt++;
			}

			return cnt;
		} catch (PatternSyntaxException pse) {
			if (System.getProperty(unnamed.M.B(""), "false")
					.equals(unnamed.M.B(""))) {
				LoggingFW.log(30000, CLASS_NAME, "" + expression + unnamed.M.B(""), pse);
			} else {
				LoggingFW.log(30000, CLASS_NAME, "" + expression + unnamed.M.B(""));
			}
		} finally {
			LeakTracker.getInstance().untrack(tkey);
		}
		return -1;
	}

	/**
	 * Find the first occurance of expression in srcString, starting at position
	 * <code>startPosFactorout</code>
	 */
	public static int indexOfFrom(String srcString, String expression, int startPosFactorout) {
		int pos;
		if (startPosFactorout <= 0)
			return indexOf(srcString, expression);
		if (startPosFactorout > srcString.length())
			return -1;
		pos = indexOf(srcString.substring(startPosFactorout), expression);
		return pos >= 0 ? startPosFactorout + pos : -1;
	}

	public static String extract(String srcString, String expression, int instance, int group) {
		MatchRange range = new MatchRange();
		RegexSearchParam[] paramList = new RegexSearchParam[1];
		paramList[0] = new RegexSearchParam(expression, instance, group);
		return extractChained(srcString, paramList, range);
	}

	/**
	 * Return the first index where the pattern is found
	 */
	public static int indexOf(String source, String pattern) {
		List matches = new ArrayList(5);
		int cnt = findAll(source, pattern, matches);
		int start = -1;
		RegexMatch m;

		if (cnt <= 0)
			return -1;
		if (matches.size() == 0)
			return -1;
		m = (RegexMatch) matches.get(0);
		if (m == null) {
			return -1;
		}
		start = m.getStart();
		return start;
	}

	public static boolean containsMatch(String data, String pattern) {
		return RegexUtils.find2(data, pattern, false);
	}

	/**
	 * Searches data for regex; case insensitive unless caseMatters is set
	 */
	public static boolean find2(String dataArg, String regex, boolean caseMatters) {
		String data = dataArg;

		String tkey = LeakTracker.getInstance().track(unnamed.M.B("") + regex, false);
		
		try {
			Pattern pattern = caseMatters ? Pattern.compile(regex, 0) : Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(data);
			return matcher.find();
		} catch (PatternSyntaxException pse) {
			if (System.getProperty(unnamed.M.B(""), "false").equals(unnamed.M.B(""))) {
				LoggingFW.log(30000, CLASS_NAME, "" + regex + unnamed.M.B(""), pse);
			} else {
				LoggingFW.log(30000, CLASS_NAME, "" + regex + unnamed.M.B(""));
			}
		} finally {
			LeakTracker.getInstance().untrack(tkey);
		}

		return false;
	}
}
