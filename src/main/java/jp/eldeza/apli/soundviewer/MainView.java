/*
 * A surface view that owns a MainThread render thread and forwards touches, menu calls and audio
 * data to it. startThread and stopThread bracket the thread's life. The data setters assume
 * startThread has already run, since they call the thread field directly.
 */
package jp.eldeza.apli.soundviewer;

import android.content.Context;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MainView extends SurfaceView implements SurfaceHolder.Callback {
  private MainThread thread; // スレッド用インスタンス定義
  private SurfaceHolder holder = null; // サーフェスホルダー
  private Context context = null; // コンテキスト

  
  public boolean onTouchEvent(MotionEvent e) {
		return thread.onTouchEvent(e);
	}

  /**
   * メインビューのコンストラクタ
   *
   * @param context コンテキスト
   */
  public MainView(Context context) {
    super(context);

    // コンテキスト情報保持
    this.context = context;

    // サーフェスホルダーにコールバックを登録
    holder = getHolder();
    // The callbacks below are empty. Drawing waits on lockCanvas returning non-null instead.
    holder.addCallback(this);
  }

  /* メニュー作成時に呼び出される */
  public boolean onCreateOptionsMenu(Menu menu) {
    return thread.onCreateOptionsMenu(menu);

  }

  /* メニュー項目を選択した際に呼び出される */
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    return thread.onOptionsItemSelected(menuItem);
  }

  /**
   * メインスレッドを開始する
   */
  public void startThread() {
    // スレッドが無いか終了済みなら再生成する
    if (thread == null || thread.getState() == Thread.State.TERMINATED) {
      // A finished Thread cannot be started again, so a new MainThread is created.
      thread = new MainThread(holder, context, new Handler());
      thread.start();
    }
  }

  /**
   * メインスレッドを終了する
   */
  public void stopThread() {
    try {
      // exit runs first and finishes the files, then the loop flag is cleared and join waits for
      // the last frame to end.
      thread.exit();
      thread.setThreadLoop(false);
      thread.join();
    } catch (InterruptedException e) { // todo:以下の例外処理はダミー。適切に記述すべし。
      e.printStackTrace();
    }
  }

  /**
   * メインViewの生成時に呼び出される（処理なし）
   *
   * @param holder このviewのholder
   */
  public void surfaceCreated(SurfaceHolder holder) {
  }

  /**
   * メインViewの変更時に呼び出される
   *
   * @param holder  このviewのholder
   * @param format  ホルダの設定フォーマット
   * @param width   ホルダの設定幅
   * @param height  ホルダの設定高さ
   */
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  /**
   * メインViewの破棄時（最小化含む）に呼び出される（処理なし）
   *
   * @param holder このviewのholder
   */
  public void surfaceDestroyed(SurfaceHolder holder) {
  }

  /**
   * 録音済波形セッター
   *
   * @param buff 録音データのバイト配列を渡す
   */
  public void setData(byte[] buff) {
    thread.setData(buff);
  }

  public void setData2(double[] buff2) {
    thread.setData2(buff2);
  }

  public void setData4(double[] buff4) {
    thread.setData4(buff4);
  }

  public void onWindowFocusChanged(boolean hasWindowFocus) {
  }

}
