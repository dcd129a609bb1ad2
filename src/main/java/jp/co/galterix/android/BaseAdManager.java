/*
 * Holds the app id, xtid and tracking server URL given at construction and hands them, together
 * with device facts, to tracking code. The values are stored as given and are never checked or
 * changed. The context is kept so the class can read the default browser user agent, the
 * connectivity state and a per-install id. That id lives in private SharedPreferences and is
 * created on first request under a class-wide lock, so every instance in the process sees one
 * value.
 */
package jp.co.galterix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebSettings;

import java.util.UUID;

/**
 * ベースアドマネージャー<br>
 * アプリID、Xtid、サーバURLと端末情報をトラッキングに提供する
 */
public class BaseAdManager {

	/** Uniqid保存先 */
	private static final String PREFS_NAME = "jp.co.galterix.android";

	/** Uniqid保存キー */
	private static final String KEY_XUNIQ = "xuniq";

	/** コンテキスト */
	private Context context;

	/** アプリID */
	private String appId;

	/** トラッキングターゲット Xtid */
	private String xtid;

	/** トラッキングサーバURL */
	private String serverUrl;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param appId アプリID
	 * @param xtid トラッキングターゲット Xtid
	 * @param serverUrl トラッキングサーバURL (例 http://127.0.0.1:8080)
	 */
	public BaseAdManager(Context context, String appId, String xtid, String serverUrl) {
		this.context = context;
		this.appId = appId;
		this.xtid = xtid;
		this.serverUrl = serverUrl;
	}

	/**
	 * @return アプリID
	 */
	public String getAppId() {
		return this.appId;
	}

	/**
	 * @return トラッキングターゲット Xtid
	 */
	public String getXtid() {
		return this.xtid;
	}

	/**
	 * @return トラッキングサーバURL
	 */
	public String getServerUrl() {
		return this.serverUrl;
	}

	/**
	 * @return 端末ブラウザのユーザーエージェント
	 */
	public String getUserAgent() {
		return WebSettings.getDefaultUserAgent(this.context);
	}

	/**
	 * インストール毎のUniqid取得<br>
	 * 初回に生成したUUIDをSharedPreferencesに保存し、以後はそれを返す
	 * @return Uniqid
	 */
	public String getXuniq() {
		// Tracker and TrackTaskThread both call this: one lock so only one id is made
		synchronized (BaseAdManager.class) {
			SharedPreferences prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String xuniq = prefs.getString(KEY_XUNIQ, null);
			if (xuniq == null) {
				xuniq = UUID.randomUUID().toString();
				// commit() writes synchronously before the lock is released, so a later call from
				// any instance reads this value rather than making a second UUID.
				prefs.edit().putString(KEY_XUNIQ, xuniq).commit();
			}
			return xuniq;
		}
	}

	/**
	 * @return ネットワークに接続中ならtrue
	 */
	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network counts as offline, and so does a network that is present but not
		// connected.
		return info != null && info.isConnected();
	}
}
