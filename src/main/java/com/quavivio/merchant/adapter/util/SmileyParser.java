/*
 * Maps each smiley text from the string array to the drawable at the same index. It builds a
 * single regular expression from all the texts and, in a copy of the given text, covers each match
 * with an ImageSpan of that drawable. The single instance is built lazily from the application
 * context, so it needs MerchantApp.onCreate to have run first.
 */
package com.quavivio.merchant.adapter.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 腾讯表情：表情图片R.drawable.f000-f089与R.array.default_tencent_smiley_texts的文字一一对应，
 * 把文字里的表情文字显示成表情图片。
 */
public class SmileyParser {

	// 表情资源ID数组，下标与表情文字数组相同
	public static final int[] DEFAULT_TENCENT_SMILEY_RES_IDS = {
			R.drawable.f000, R.drawable.f001, R.drawable.f002, R.drawable.f003, R.drawable.f004,
			R.drawable.f005, R.drawable.f006, R.drawable.f007, R.drawable.f008, R.drawable.f009,
			R.drawable.f010, R.drawable.f011, R.drawable.f012, R.drawable.f013, R.drawable.f014,
			R.drawable.f015, R.drawable.f016, R.drawable.f017, R.drawable.f018, R.drawable.f019,
			R.drawable.f020, R.drawable.f021, R.drawable.f022, R.drawable.f023, R.drawable.f024,
			R.drawable.f025, R.drawable.f026, R.drawable.f027, R.drawable.f028, R.drawable.f029,
			R.drawable.f030, R.drawable.f031, R.drawable.f032, R.drawable.f033, R.drawable.f034,
			R.drawable.f035, R.drawable.f036, R.drawable.f037, R.drawable.f038, R.drawable.f039,
			R.drawable.f040, R.drawable.f041, R.drawable.f042, R.drawable.f043, R.drawable.f044,
			R.drawable.f045, R.drawable.f046, R.drawable.f047, R.drawable.f048, R.drawable.f049,
			R.drawable.f050, R.drawable.f051, R.drawable.f052, R.drawable.f053, R.drawable.f054,
			R.drawable.f055, R.drawable.f056, R.drawable.f057, R.drawable.f058, R.drawable.f059,
			R.drawable.f060, R.drawable.f061, R.drawable.f062, R.drawable.f063, R.drawable.f064,
			R.drawable.f065, R.drawable.f066, R.drawable.f067, R.drawable.f068, R.drawable.f069,
			R.drawable.f070, R.drawable.f071, R.drawable.f072, R.drawable.f073, R.drawable.f074,
			R.drawable.f075, R.drawable.f076, R.drawable.f077, R.drawable.f078, R.drawable.f079,
			R.drawable.f080, R.drawable.f081, R.drawable.f082, R.drawable.f083, R.drawable.f084,
			R.drawable.f085, R.drawable.f086, R.drawable.f087, R.drawable.f088, R.drawable.f089
	};

	/**
	 * Created by getInstance and kept for the life of the process.
	 */
	private static SmileyParser sInstance;

	/**
	 * The application context, which outlives any screen that shows smileys.
	 */
	private final Context mContext;
	private final String[] mTencentSmileyTexts;
	private final HashMap<String, Integer> mTencentSmileyToRes = new HashMap<String, Integer>();
	private final Pattern mTencentPattern;

	private SmileyParser(Context context) {
		mContext = context;
		mTencentSmileyTexts = context.getResources().getStringArray(R.array.default_tencent_smiley_texts);
		// Index i of the text array pairs with DEFAULT_TENCENT_SMILEY_RES_IDS[i], so the text
		// array must not be longer than the 90 drawables.
		for (int i = 0; i < mTencentSmileyTexts.length; i++) {
			mTencentSmileyToRes.put(mTencentSmileyTexts[i], DEFAULT_TENCENT_SMILEY_RES_IDS[i]);
		}
		// 长的表情文字先匹配，免得被作为前缀的短文字截断
		String[] texts = mTencentSmileyTexts.clone();
		// Regex alternation takes the first alternative that matches. With texts "/a" and "/ab",
		// placing "/ab" first makes the input "/ab" match whole instead of matching "/a" and
		// leaving "b".
		Arrays.sort(texts, (a, b) -> b.length() - a.length());
		StringBuilder regex = new StringBuilder();
		for (String text : texts) {
			// Quoting makes regex characters in a smiley text literal. The separator is skipped
			// only before the first alternative.
			regex.append(regex.length() == 0 ? "" : "|").append(Pattern.quote(text));
		}
		mTencentPattern = Pattern.compile(regex.toString());
	}

	/**
	 * Synchronized so that two threads cannot each create an instance.
	 */
	public static synchronized SmileyParser getInstance() {
		if (sInstance == null) {
			sInstance = new SmileyParser(MerchantApp.mApp);
		}
		return sInstance;
	}

	/**
	 * Returns the internal array itself, so a change made by a caller is visible to the parser
	 * too.
	 */
	public String[] getmTencentSmileyTexts() {
		return mTencentSmileyTexts;
	}

	/**
	 * 把文字中的表情文字替换成表情图片，原有的span保留
	 */
	public CharSequence addTencentSmileySpans(CharSequence text) {
		// The builder copies the text together with its spans, and the new spans are added on top.
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		Matcher matcher = mTencentPattern.matcher(text);
		while (matcher.find()) {
			// The pattern is built only from the map's keys, so every match finds a drawable id.
			int resId = mTencentSmileyToRes.get(matcher.group());
			// Exclusive at both ends, so text typed right before or after a smiley does not join
			// its image.
			builder.setSpan(new ImageSpan(mContext, resId), matcher.start(), matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}
