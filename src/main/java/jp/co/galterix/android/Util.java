/*
 * Small string helpers: a check for null or empty, and URL building that puts encoded values into
 * numbered placeholders.
 */
package jp.co.galterix.android;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * SDK共通ユーティリティ
 */
public class Util {

	/**
	 * 文字列が空か判定する
	 * @param str 文字列
	 * @return nullまたは空文字ならtrue
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * URL文字列の生成<br>
	 * パターン中の{n}をUTF-8でURLエンコードしたparams[n]に置換する。nullは空文字とする
	 * @param pattern URLパターン
	 * @param params パラメーター
	 * @return URL文字列
	 */
	public static String formatUrl(String pattern, String[] params) {
		String url = pattern;
		try {
			for (int i = 0; i < params.length; i++) {
				// Each {i} is replaced wherever it appears, for example "?a={0}" with {"a b"}
				// gives "?a=a+b"; placeholders beyond params.length stay as written.
				url = url.replace("{" + i + "}", params[i] == null ? "" : URLEncoder.encode(params[i], "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new IllegalStateException(e);
		}
		return url;
	}
}
