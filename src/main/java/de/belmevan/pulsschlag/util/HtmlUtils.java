/*
 * Rewrites simple HTML markup in a SpannableStringBuilder in place and collects link positions. A
 * first pass replaces b and strong tags with their text in bold. A second pass replaces a and
 * linkembed tags with their link text and records that text's Range. A URL matching one of three
 * host patterns maps its Range to the captured numeric id under INAPP_LINKS; any other URL maps to
 * itself under EXTERNAL_LINKS.
 */
package de.belmevan.pulsschlag.util;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.extras.Range;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {
	private static final String TAG = HtmlUtils.class.getSimpleName();

	public static final String INAPP_LINKS = "IN_APP_LINKS";

	public static final String EXTERNAL_LINKS = "EXTERNAL_LINKS";

	/**
	 * The lazy group ends a bold run at the first closing tag; the opening and closing tag names
	 * need not match, and empty or multi-line content is not matched.
	 */
	private static Pattern boldPattern = Pattern
			.compile("<(b|strong)>(.+?)</(b|strong)>");

	/**
	 * Group 2 captures an optional quote, and \2 requires the same quote to close the value, which a
	 * space or the tag's end must follow, so an unquoted URL runs up to one of them. Group 3 is the
	 * URL and group 4 is the link text.
	 */
	private static Pattern linkPattern = Pattern
			.compile("<(linkembed|a)[^>]*href=(['\"]?)(.+?)\\2(?=[\\s>])[^>]*>(.*?)</(linkembed|a)>");

	/**
	 * Built once at class load from the configured host pattern; group 1 captures the numeric id.
	 */
	private static Pattern appPattern1 = Pattern.compile(Definitions.config()
			.getHostPattern() + "/.*-d([0-9]+)\\.html$");
	private static Pattern appPattern2 = Pattern.compile(Definitions.config()
			.getHostPattern() + "/([0-9]+)$");
	private static Pattern appPattern3 = Pattern.compile(Definitions.config()
			.getHostPattern() + "/beitrag/([0-9]+)$");

	public static Map<String, Map<Range, String>> parse(
			SpannableStringBuilder builder, Resources res) {
		// Both keys are always present in the result, possibly with empty maps.
		Map<String, Map<Range, String>> map = new HashMap<String, Map<Range, String>>();
		Map<Range, String> inApp = new HashMap<Range, String>();
		Map<Range, String> links = new HashMap<Range, String>();

		// The matcher scans a snapshot string while the builder shrinks after each replacement, so
		// correction accumulates the removed characters. For "<b>hi</b> <b>yo</b>", the first
		// match spans 0–9 and sets correction to 7, so the second match at 10–19 maps to 3–12 in
		// the builder.
		int correction = 0;
		// bold
		Matcher matcher = boldPattern.matcher(builder.toString());
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			SpannableString replaced = new SpannableString(matcher.group(2));
			replaced.setSpan(new StyleSpan(Typeface.BOLD), 0,
					replaced.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.replace(start - correction, end - correction, replaced);
			correction += matcher.group().length() - matcher.group(2).length();
		}

		// The link pass scans a new snapshot taken after the bold replacements, so its offsets
		// start uncorrected.
		correction = 0;
		// links
		matcher = linkPattern.matcher(builder.toString());
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			String url = matcher.group(3);
			SpannableString replaced = new SpannableString(matcher.group(4));
			builder.replace(start - correction, end - correction, replaced);
			// The Range is in builder coordinates after this replacement; later replacements only
			// touch text further right, so earlier ranges stay valid.
			Range range = new Range(start - correction, start - correction
					+ replaced.length());
			boolean matched = false;
			Matcher matcher2;
			// The patterns are tried in order and the first that matches wins, e.g. a URL on the
			// host ending in "-d123.html" records id "123".
			matcher2 = appPattern1.matcher(url);
			while (matcher2.find()) {
				matched = true;
				String id = matcher2.group(1);
				inApp.put(range, id);
			}
			if (!matched) {
				matcher2 = appPattern2.matcher(url);
				while (matcher2.find()) {
					matched = true;
					String id = matcher2.group(1);
					inApp.put(range, id);
				}
			}
			if (!matched) {
				matcher2 = appPattern3.matcher(url);
				while (matcher2.find()) {
					matched = true;
					String id = matcher2.group(1);
					inApp.put(range, id);
				}
			}
			if (!matched) {
				links.put(range, url);
			}
			// Removed length is the whole tag minus its link text.
			correction += matcher.group().length() - matcher.group(4).length();
		}

		map.put(INAPP_LINKS, inApp);
		map.put(EXTERNAL_LINKS, links);

		return map;
	}
}
