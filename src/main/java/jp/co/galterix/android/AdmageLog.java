/*
 * Passes SDK log messages unchanged to Android's Log, at debug or error level, under the caller's
 * tag.
 */
package jp.co.galterix.android;

import android.util.Log;

/**
 * SDKログ出力クラス
 */
public class AdmageLog {

	/**
	 * デバッグログ出力
	 * @param tag タグ
	 * @param msg メッセージ
	 */
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	/**
	 * エラーログ出力
	 * @param tag タグ
	 * @param msg メッセージ
	 */
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
