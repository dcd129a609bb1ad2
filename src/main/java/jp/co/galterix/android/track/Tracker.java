package jp.co.galterix.android.track;

import jp.co.galterix.android.BaseAdManager;
import jp.co.galterix.android.Constants;
import jp.co.galterix.android.Util;

/**
 * トラッキングクラス<br>
 * トラッキング用URLを生成し、Xtrackを保持しつつTrackTaskThreadへURLの送信を依頼する
 */
public class Tracker implements Constants {

	/** アッティプット Xtrack */
	private String xtrack;

	/** アッティプット Xtid */
	private String xtid = null;

	/**　アプリID */
	private String appId = null;

	/** Uniqid */
	private String xuniq = null;

	/** トラッキングAPI用ベースアドマネージャー */
	private BaseAdManager baseAdmanager;

	/** トラッキングタスクスレッド */
	private TrackTaskThread taskThread;

	/**
	 * コンストラクタ
	 * @param baseAdmanager
	 */
	public Tracker(BaseAdManager baseAdmanager) {
		this.baseAdmanager = baseAdmanager;
		xtrack = "";
		appId = baseAdmanager.getAppId();
	}

	/**
	 * トラッキング開始インターフェース<br>
	 * TrackTaskThreadを開始する
	 */
	public void start() {

		xtid = this.baseAdmanager.getXtid();
		if (taskThread != null) {
			// The old thread is only signalled. It may still finish its current dispatch while the
			// new one starts.
			this.taskThread.stopTask();
		}
		taskThread = new TrackTaskThread(baseAdmanager.getUserAgent(), this.baseAdmanager);
		this.taskThread.start();
	}	

	/**
	 * トラッキング実行インターフェース<br>
	 * 前のxtrackを保持し、それを基にTrackTaskにURLを送信・処理予約を行う。
	 * 
	 * @param xtrack track ID
	 * @param tevent event ID
	 */
	public void track(String xtrack, String tevent) {

		// xtid is set only by start() and cleared by stop(), so tracking outside that window is
		// rejected.
		if (this.xtid == null) {
			throw new IllegalStateException("tracking task is not started.");
		}

		// The URL is built before this.xtrack is overwritten, so _pre_xtrack carries the previous
		// value. The first call sends the empty string set in the constructor.
		String url = this.baseAdmanager.getServerUrl() + this.getTrackingUrl(this.xtid, xtrack, this.xtrack, tevent);
		this.xtrack = xtrack;
		// When offline the URL is discarded, but xtrack has already advanced, so the next
		// _pre_xtrack skips the unsent step.
		if (this.baseAdmanager.isConnected()) {
			this.taskThread.track(url);
		}
	}

	/**
	 * トラッキング終了インターフェース<br>
	 * トラッキングタスクを終了し、xtidを破棄する。
	 */
	public void stop() {
		this.taskThread.stopTask();
		this.taskThread = null;
		this.xtid = null;
	}

	/**
	 * トラッキング準備<br>
	 * サーバ送信用URL文字列の生成を行う
	 * 
	 * @param xtid track ID
	 * @param xtrack track ID
	 * @param preXtrack 前の TrackID
	 * @param tevent event ID
	 * @return サーバ送信用URL文字列
	 */
	public String getTrackingUrl(String xtid, String xtrack, String preXtrack, String tevent) {
		
		xuniq = this.baseAdmanager.getXuniq();
		return Util.formatUrl("/p/track?_app={0}&_xtid={1}&_xuniq={2}&_xtrack={3}&_pre_xtrack={4}&_tevent={5}", new String[] { appId, xtid, xuniq, xtrack, preXtrack, tevent });
	}

	/**
	 * トラッキングターゲットXtid取得インターフェース<br>
	 * 
	 * @return トラッキングターゲットXtid
	 */
	public String getXtid() {
		return this.xtid;
	}
}
