/*
 * Finds every smiley text from R.array.default_smiley_texts in a message and overlays it with the
 * matching drawable as an ImageSpan. A single instance is created by init and reached through
 * getInstance; before init, getInstance returns null. The constructor pairs each text with the
 * drawable at the same index and joins all texts into one quoted alternation pattern, which
 * addSmileySpans then runs over the input.
 */
package com.calbetor.dodo;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the smiley texts of R.array.default_smiley_texts into their images.
 */
public class SmileyParser {

	/** The image of each text in R.array.default_smiley_texts, index for index. */
	public static final int[] DEFAULT_SMILEY_RES_IDS = {
		R.drawable.smiley_happy,
		R.drawable.smiley_happy,
		R.drawable.smiley_sad,
		R.drawable.smiley_wink,
		R.drawable.smiley_tongue,
		R.drawable.smiley_surprised,
		R.drawable.smiley_laughing,
	};

	/**
	 * Holds the object set by init; it is replaced wholesale on every init call.
	 */
	private static SmileyParser instance;
	private final Context context;
	private final Map<String, Integer> smileyToRes = new HashMap<String, Integer>();
	private final Pattern pattern;

	public static void init(Context context) {
		instance = new SmileyParser(context);
	}

	public static SmileyParser getInstance() {
		return instance;
	}

	private SmileyParser(Context context) {
		this.context = context;
		String[] texts = context.getResources().getStringArray(R.array.default_smiley_texts);
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < texts.length; i++) {
			// Texts and DEFAULT_SMILEY_RES_IDS are paired by index, so the text array may not be
			// longer than the id array, or this throws ArrayIndexOutOfBoundsException. A text
			// listed twice keeps only its later id.
			smileyToRes.put(texts[i], DEFAULT_SMILEY_RES_IDS[i]);
			// Pattern.quote makes characters such as ')' and '-' literal. Example: texts ":-)" and
			// ";-)" give \Q:-)\E|\Q;-)\E, which matches either smiley as written.
			regex.append(i == 0 ? "" : "|").append(Pattern.quote(texts[i]));
		}
		pattern = Pattern.compile(regex.toString());
	}

	public CharSequence addSmileySpans(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		Matcher matcher = pattern.matcher(text);
		// find scans left to right without overlaps, so in "first :-)" the one match starts at
		// index 6 and ends at 9.
		while (matcher.find()) {
			// The matched text is always a key of smileyToRes, because the pattern is built only
			// from those keys.
			builder.setSpan(new ImageSpan(context, smileyToRes.get(matcher.group())),
					matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}
