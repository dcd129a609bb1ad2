package jp.co.galterix.android.track;

import android.util.Log;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jp.co.galterix.android.AdmageLog;
import jp.co.galterix.android.BaseAdManager;
import jp.co.galterix.android.Util;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

/**
 * Apptizer トラッキングタスク実行用クラス<br>
 * 受け取ったURLに対し接続を行う
 * @see Tracker
 */
class TrackTaskThread extends Thread {

	/** スレッド停止用フラグ */
	private boolean stopped = false;
	
	/** スレッド開始前FLG */
	private int started=0;
	
	/**
	 * 親マネージャー.
	 */
	private BaseAdManager manager=null;

	/** ユーザーエージェント */
	private String userAgent = null;

	/** トラッキングURL list */
	private List<String> trackUrls = Collections.synchronizedList(new LinkedList<String>());

	/**
	 * コンストラクタ
	 * @param userAgent ユーザーエージェント
	 */
	TrackTaskThread(String userAgent) {
		this.userAgent = userAgent;
	}
	
	/**
	 * コンストラクタ
	 * @param userAgent ユーザーエージェント
	 * @param manager 親マネージャー
	 */
	TrackTaskThread(String userAgent,BaseAdManager manager) {
		this.userAgent = userAgent;
		this.manager = manager;
	}

	/**
	 * URL管理リストにURLを追加し、スレッドを再開する
	 * @param trackUrl
	 */
	synchronized void track(String trackUrl) {
		trackUrls.add(trackUrl);
		this.notify();
	}

	/**
	 * スレッドを停止する
	 */
	synchronized void stopTask() {
		stopped = true;
		this.notify();
	}

	/* (非 Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		while (!stopped) {
			synchronized (this) {
				// The first pass dispatches without waiting, so URLs queued before the thread
				// started are sent. Later passes sleep until track() or stopTask() calls notify,
				// unless one came while the last dispatch ran.
				if (started != 0 && trackUrls.isEmpty() && !stopped){
					try {
						// wait() releases the monitor so track() and stopTask() can get in.
						this.wait();
					} catch (InterruptedException e) {
						Log.e("APPTIZER", "TrackTask faild. " + e.getMessage());
					}
				}
			}
			// dispatch() runs without the monitor, so callers of track() don't wait for the requests.
			dispatch();
			started=1;
		}
		// stopTask() may come before the first pass: what is queued still goes out.
		dispatch();
	}

	/**
	 * 接続処理.
	 * 管理リストのURLへ順に接続する
	 */
	private void dispatch() {

		// With nothing queued, return before the xuniq wait so a wake-up from stopTask() exits at
		// once.
		if (trackUrls.size() == 0){
			return;
		}
		
		// トラッキング情報が揃うまでwait==================
		if ( Util.isEmpty(manager.getXuniq())){
			// uniqidが取得されるまで最大約2秒待機
			for (int i=0;i<=20;i++){
				try {
					Thread.sleep(100);
					if (Util.isEmpty(manager.getXuniq())){
					}else{
						break;
					}
				}catch(Exception e){
					AdmageLog.e("APPTIZER", "sleepFaild"+e.getMessage());
					break;
				}
			}
		}
		AdmageLog.d("APPTIZER", new MessageFormat("xuniq={0}").format(new String[]{manager.getXuniq()}));
		//===================================================
		
		String url;
		while (this.trackUrls.size() > 0) {
			url = this.trackUrls.get(0);
			// パラメーターが正しく生成されていなければuniqidは空
			// そのためマネージャーから取得したuniqidで補填
			url = url.replaceAll("_xuniq=&", "_xuniq=" + manager.getXuniq() + "&");

			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
			try {
				client.execute(new HttpGet(url));
			} catch (IOException e) {
				Log.e("APPTIZER", "TrackTask faild. " + e.getMessage());
			} finally {
				// 通信終了
				client.getConnectionManager().shutdown();
			}
			// The head is removed only after its request ends. A request that fails with
			// IOException is dropped, not retried.
			this.trackUrls.remove(0);
		}
	}

}
