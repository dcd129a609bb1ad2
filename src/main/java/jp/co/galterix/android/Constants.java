package jp.co.galterix.android;

/**
 * SDK共通定数<br>
 * 定数は各クラスがこのインターフェースを実装して参照する
 */
public interface Constants {
}
