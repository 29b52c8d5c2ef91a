/*
 * Records microphone audio at 8000 Hz, mono, 16-bit, and feeds each frame to a MainView for
 * drawing. onCreate asks for the record permission. Once it is granted, either directly or after
 * recreate, onCreate builds the AudioRecord, a start button, a stop button and the view. The start
 * button starts the recorder and a worker thread that reads 1024-byte frames, keeps only the odd
 * bytes, runs two transforms and pushes the results into the view through setData, setData2 and
 * setData4. Recording ends when isRecording is cleared or buffRec becomes null; the stop button
 * and onPause do both before calling stop.
 */
package jp.eldeza.apli.soundviewer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.nio.ByteBuffer;

/**
 * Android録音のサンプルプログラム
 *
 */
public class MainActivity extends Activity {

	// 録音の基本情報
	private static int SAMPLE_RATE = 8000; // サンプルリングレートの指定
	private static int FFT_SIZE = 1024; // FFTサイズの指定
	/**
	 * 8000 / (1024 / 2.56) = 8000 / 400 = 20.0. It is used as the time step of the test cosine sum
	 * below.
	 */
	private static double BUNKAINOU  = SAMPLE_RATE / (FFT_SIZE / 2.56); // 分解能の計算

	private static final int REQUEST_RECORD_PERMISSION = 1000;

	/**
	 * volatile so that the worker thread's loop sees the false written by stop() on the UI thread.
	 */
	private volatile boolean isRecording = false; // 録音中ならtrue
	/**
	 * Evaluated once at field initialisation for 8000 Hz mono 16-bit, and passed as the
	 * AudioRecord buffer size.
	 */
	private int audioBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT); // 録音バッファサイズ
	private AudioRecord audioRecord = null; // audioRecord
	/**
	 * Set to null by the stop button and onPause. The worker loop breaks the next time it reads
	 * null here.
	 */
	private byte[] buffRec = null; // waveデータ取得用の録音用バッファ
	private byte[] buffRec2 = null; // FFT取得用バッファ
	private AudioManager audioManager = null; // audioManagerのインスタンス
	/**
	 * Music stream volume saved in onResume and written back in onPause.
	 */
	private int ringVolume = 0;
	private Window window = null; // 画面ロック解除用のwindowオブジェクト
	private LinearLayout ll = null; // LinearLayout宣言
	private MainView view = null; // MainView宣言

	Thread threadRec = null; // スレッドインスタンス定義
	private String tstMsg = null; // メッセージ用変数
	private int toastTime = 0; // メッセージ表示時間
	private Handler handler = null; // スレッドからのメッセージ表示準備用のパラメータ宣言
	private Activity activity = this; // スレッドからのメッセージ表示準備用のパラメータ宣言

	private int screenWidth = 0;
	private int screenHeight = 0;

	/**
	 * パーミッション要求の結果。許可されれば画面を作り直し、許可されなければ終了する
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Any other request code, an empty result (request cancelled) or a denial closes the
		// activity.
		if (requestCode != REQUEST_RECORD_PERMISSION || grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			finish();
		} else {
			// recreate runs onCreate again. Now that the permission is held, onCreate takes the
			// branch that builds the recorder, the buttons and the view.
			recreate(); // 録音の準備とボタンの作成をやり直す
		}
	}

	/**
	 * アクティビティ作成時の初期化要素
	 * @param savedInstanceState アプリステータス指定用のパラメータ
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ステータスバーを非表示にして全画面表示にする
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setTheme(android.R.style.Theme_Holo);
		// Applies to the thread running onCreate, not to the recording thread created later.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO); // スレッド優先度の設定

		// 画面サイズ取得
		Display disp = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = disp.getWidth();
		screenHeight = disp.getHeight();

		// main viewを作成
		view = new MainView(this); // メインビュー生成と画面設定
		ll = new LinearLayout(this); // LinearLayoutのインスタンスを生成
		ll.setOrientation(LinearLayout.VERTICAL);
		// The layout is shown before the permission check, so without permission it stays empty.
		// The view is still created because onStart and onPause call into it in every case.
		setContentView(ll);

		String[] permissions = new String[] {
				Manifest.permission.RECORD_AUDIO
		};
		// AUDIO Permission の確認と動的な許可請求
		if (ActivityCompat.checkSelfPermission(activity,Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			// The answer arrives asynchronously in onRequestPermissionsResult. Until then no
			// recorder, handler or audioManager exists.
			ActivityCompat.requestPermissions(activity, permissions, REQUEST_RECORD_PERMISSION);
		} else {
			// audioRecordのインスタンス化
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, audioBuf);

			// スレッドからのメッセージ表示準備
			handler = new Handler();

			// 録音開始ボタン
			Button recordButton = new Button(this);
			recordButton.setText("録音開始");
			recordButton.setOnClickListener(new View.OnClickListener() { // 録音開始
				public void onClick(View v) {

					// A second tap while recording does nothing. The flag is set before the thread
					// exists, so two quick taps cannot create two threads.
					if (isRecording) return; // 録音中ならば何もしない
					isRecording = true; // flgを録音中にする

					// The thread is only built here. It is started after startRecording succeeds,
					// so it never reads from a recorder that failed to start.
					threadRec = new Thread(new Runnable() { // waveデータ取得スレッド
						// The text and duration go through fields, and the Runnable is posted to
						// the handler created on the UI thread in onCreate, so the Toast is shown
						// there.
						private void messageToast(String str, int time) { // 画面表示のみスレッド化用にメッソドで用意
							tstMsg = str;
							toastTime = time;
							handler.post(new Runnable() {
								public void run() {
									Toast.makeText(activity, tstMsg, toastTime).show();
								}
							});
						}

						@Override
						public void run() {

							// Allocated anew for each recording session. 1024 bytes hold 512
							// 16-bit samples.
							buffRec = new byte[FFT_SIZE]; // waveデータ取得バッファスペース用意（1フレーム分）
							buffRec2 = new byte[FFT_SIZE]; // FFT用バッファスペース用意
							// Even indices of this array are never written, so they stay 0 for the
							// whole session.
							byte[] buffRec3 = new byte[FFT_SIZE]; // 8bit変換後のデータ用

							// 倍精度に変換したdouble配列用意
							double[] buffReal = new double[FFT_SIZE]; // FFT_SIZE個のデータ用（FFTの実部）
							double[] buffHalf = new double[FFT_SIZE / 2]; // 表示用データ
							double[] im = new double[FFT_SIZE]; // FFTの虚部
							double[] tmp1 = new double[FFT_SIZE]; // 未使用
							Log.e("!!!!!!!!!!!!!!!!", "audioBuf:" + audioBuf);

							FFT fft = new FFT(FFT_SIZE); // FFTインスタンスを生成

							// Exits when stop() clears isRecording, or through the break below
							// when buffRec has been nulled.
							while (isRecording) { // 録音状態中であれば

								// スレッドを同期してwaveデータ取得
								synchronized (this) {
									// Reading the field once into a local keeps a frame that is
									// already in progress on one buffer, even if the field is
									// nulled meanwhile.
									byte[] buffRec = MainActivity.this.buffRec; // 停止で破棄されても、このフレームは同じバッファで処理する
									if (buffRec != null) {

										// waveデータ書き込み
										audioRecord.read(buffRec, 0, buffRec.length);

										// 16bit→8bit変換（奇数番目の上位バイトのみ残す）
										for (int i = 0; i < buffRec.length; i++) {
											// Example: bytes {a0, a1, a2, a3} become {0, a1, 0,
											// a3}.
											if (i % 2 != 0) buffRec3[i] = buffRec[i];
										}
										// The same array instance is handed over every frame, and
										// its contents are overwritten by the next frame.
										view.setData(buffRec3); // Viewにデータを送る

										// 全く同じ値のdouble配列を用意
										for (int i = 0; i < FFT_SIZE; i++) {
											// Each signed byte becomes the real part, and the
											// imaginary part is zeroed, because the input is real.
											buffReal[i] = buffRec3[i];
											im[i] = 0.0F;
										}

										// DFTを自分で試してみる #################
										double[] re = new double[FFT_SIZE]; // 総和の控え
										double[] im2 = new double[FFT_SIZE];
										double[] re1 = new double[FFT_SIZE]; // FFTに渡す実部
										double[] im1 = new double[FFT_SIZE]; // FFTに渡す虚部
										double[] re2 = new double[FFT_SIZE / 2]; // FFT_SIZE/2にデシメーション（配列削減）
										double[] im3 = new double[FFT_SIZE / 2]; // FFT_SIZE/2にデシメーション（配列削減）
										FFT fft4 = new FFT(FFT_SIZE);

										// For omega 1 to 1023, sums cos(2π·omega·t/1024) over t =
										// 0, 20, 40, …, 1020, which is 52 terms since the cast
										// keeps t integral. Index 0 stays 0. The input does not
										// depend on the audio, so re2 is the same every frame.
										for (int omega = 1; omega < FFT_SIZE; omega++) {
											// 分解能の間隔で時間を進める
											for (int time = 0; time < FFT_SIZE; time = (int) (time + BUNKAINOU)) {
												// 実部のみ。余弦の総和
												re1[omega] += Math.cos(2 * Math.PI * omega / FFT_SIZE * time);
												re[omega] = re1[omega];
											}
											im1[omega] = 0;
											im2[omega] = 0;
										}
										// FFT4にre1, im1の配列を流して高速変換
										fft4.fft(re1, im1);
										// Only the first 512 of the 1024 outputs are copied for
										// display.
										for (int omega = 0; omega < (FFT_SIZE/ 2); omega++) {
											re2[omega] = re1[omega];
											im3[omega] = im1[omega];
										}
										view.setData4(re2); // Viewにデータを送る
										// 単独DFT確認終了 #################

										fft.fft(buffReal, im); // FFT処理実行

										// With 8000 / 1024 ≈ 7.8 Hz per bin, the first 256 bins
										// reach about 2000 Hz. buffHalf has 512 entries, so
										// entries 256 to 511 stay 0.
										for (int i = 0; i < FFT_SIZE / 4; i++) { // FFT_SIZE/4までを表示に使う
											// 実部のみ使用
											buffHalf[i] = buffReal[i];

										}

										view.setData2(buffHalf); // Viewにデータを送る
									} else {
										break; // バッファが破棄されたら終了
									}
								}
							}
							// Runs on the worker thread once the loop has ended, for either exit
							// reason.
							audioRecord.stop(); // waveデータ取得停止宣言
						}
					});

					// 録音開始
					try {
						// Called on the UI thread before the worker starts. On failure the flag is
						// reset, so a later tap can try again.
						audioRecord.startRecording();
					} catch (Exception e) {
						Toast.makeText(activity, "スマホの「設定」から「アプリの権限」を選択し、当アプリの「マイク」と「ストレージ」をＯＮにしてください", Toast.LENGTH_LONG).show();
						isRecording = false;
						return; // 録音できなければスレッドを開始しない
					}
					// スレッドスタート
					threadRec.start();
				}
			});
			ll.addView(recordButton); // LinerLayoutにボタンを追加

			// 録音停止
			Button stopButton = new Button(this);
			stopButton.setText("録音停止");
			stopButton.setOnClickListener(new View.OnClickListener() { // 録音停止
				public void onClick(View v)
				{
					// Nulling the buffer before stop() makes the loop break even in the middle of
					// an iteration that already passed the isRecording check.
					buffRec = null;
					Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
					// stop() blocks the UI thread for up to one second while the worker finishes.
					stop();
				}
			});
			ll.addView(stopButton); // LinerLayoutに追加

			// main viewを設置
			ll.addView(view);

			// audioManagerのインスタンス化
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
	}

	/**
	 * onResume時に音量を設定し、画面の自動ロックを解除する
	 */
	protected void onResume() {
		super.onResume();

		// 録音に際して音量を設定（パーミッション未許可時はaudioManagerが無い）
		if (audioManager != null) {
			// Saves the current music volume, then forces it to 10. Both steps are skipped when no
			// permission was granted.
			ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		}
		// 画面の自動ロックを解除する
		window = getWindow();
		// Keeps the screen on while the activity is in the foreground. onPause clears the flag.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * onPause時に音量を元に戻す
	 */
	protected void onPause() {
		super.onPause();

		// 録音時に一時設定していた音量を元に戻す
		if (audioManager != null) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ringVolume, 0);
		}
		// Ends recording first, then stops the render thread, which closes rec.raw and writes
		// rec.wav.
		buffRec = null;
		stop();
		view.stopThread();
		// 画面の自動ロックを有効に戻す
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * 録音リソースを解放する
	 */
	protected void onDestroy() {
		super.onDestroy();
		// The recorder is released only here, and is null when the permission was never granted.
		if (audioRecord != null) audioRecord.release();
	}

	/**
	 * メインビューのスレッドを開始する
	 */
	protected void onStart() {
		// A render thread ended by onPause has terminated, so onStart makes the view create a
		// fresh one.
		super.onStart();

		// メインビューのスレッドを開始する
		view.startThread();
	}

	/**
	 * 録音を停止しthreadRecのインスタンスを破棄する
	 */
	public void stop() {
		isRecording = false;
		if (threadRec != null) {

			// 録音スレッドの終了を最大1秒待つ
			try {
				// Waits at most 1000 ms. The reference is dropped afterwards whether or not the
				// thread has finished.
				threadRec.join(1000);
			} catch (InterruptedException e) {
				Log.e("!!!!!!!!!!!!!", "stop e:" + e);
			}
			threadRec = null;
		}
	}

	/**
	 * Reads the first two bytes as a big-endian char, for example {0x00, 0x41} gives 'A'. Fewer
	 * than two bytes throws BufferUnderflowException.
	 */
	static char toChar(byte[] data) {
		ByteBuffer bb = ByteBuffer.wrap(data);
		return bb.asCharBuffer().get();

	}
/////////////////////////////////////////

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item ids 1 and 2 are the cases matched in onOptionsItemSelected.
		menu.add(0, 1, 0, "プライバシーポリシー");
		menu.add(0, 2, 0, "Bluefinch Home Page");

		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		WebView webView;
		switch (item.getItemId()) {

			case 1:
				// Replaces the whole content view with R.layout.main, so the buttons and MainView
				// leave the screen.
				setContentView(R.layout.main);
				webView = findViewById(R.id.webview);
				webView.loadUrl("https://apps.bluefinch.example/android_appli/ex/privacy_policy.html");
				break;

			case 2:
				setContentView(R.layout.main);
				webView = findViewById(R.id.webview);
				// JavaScript is enabled only for item 2.
				webView.getSettings().setJavaScriptEnabled(true); // JavaScriptの利用許可
				webView.loadUrl("https://apps.bluefinch.example/home/");
				break;

		}

		// Returns true for any item, including ids not handled by the switch.
		return true;
	}

}
