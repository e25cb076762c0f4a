package com.fendaza.ezmaxmobile.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for saved query clauses.
 */
public class EMMTool {

	private static final Pattern ORDER_BY = Pattern.compile("\\border\\s+by\\b", Pattern.CASE_INSENSITIVE);

	/**
	 * Splits a clause at its last ORDER BY outside brackets and quotes.
	 * 
	 * @return [0] the where part, [1] the order by part without the keyword, or null when the
	 *         clause has no such ORDER BY
	 */
	public static String[] parseWhereClause(String clause) {
		if (clause == null) {
			return null;
		}
		int split = -1, end = -1;
		Matcher m = ORDER_BY.matcher(clause);
		while (m.find()) {
			int depth = 0;
			boolean quoted = false;
			for (int i = 0; i < m.start(); i++) {
				char c = clause.charAt(i);
				if (c == '\'') {
					quoted = !quoted;
				} else if (!quoted && c == '(') {
					depth++;
				} else if (!quoted && c == ')') {
					depth--;
				}
			}
			if (depth == 0 && !quoted) {
				split = m.start();
				end = m.end();
			}
		}
		if (split < 0) {
			return null;
		}
		return new String[] { clause.substring(0, split).trim(), clause.substring(end).trim() };
	}
}
