/*
 * Draws the latest audio frames onto a SurfaceView surface in a loop, and appends each received
 * wave frame to rec.raw on external storage. run calls init to open the file, then repeatedly
 * locks the canvas, draws under the holder lock and posts the result until setThreadLoop(false).
 * The setData methods are called from other threads and only swap the array references that the
 * next frame draws. exit closes the stream and builds rec.wav from rec.raw with a 44-byte header
 * made by createHeader.
 */
package jp.eldeza.apli.soundviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MainThread extends Thread {

  private SurfaceHolder holder;
  private Context context;
  private int SCREEN_WIDTH = 0;
  private int SCREEN_HEIGHT = 0;
  /**
   * Each wave byte is doubled in pixels, so a sample of -64 draws 128 px below the baseline.
   */
  private static int AMP_H_ZOOM = 2; // 波形表示ズーム
  /**
   * Spectrum values are divided by 12 before drawing, so 600 becomes a 50 px bar.
   */
  private static int FFT_H_HOSEI = 12; // FFTパワー補正
  private static int FFT_X_START = 100; // スペクトラム表示開始位置
  /**
   * Written under the holder lock and read by run, so a change lands between frames.
   */
  private volatile boolean loopFlg = true; // スレッド実行中ならtrue

  private byte[] buffTrk = null; // waveデータ表示用バッファ
  /**
   * Moves only in steps of SCREEN_WIDTH, driven by onTouchEvent.
   */
  private int pos = 0; // バッファ位置保持パラメータ
  private int max = 0; // 保持データ行数

  BufferedOutputStream bos = null;
  DataOutputStream dos;
  FileOutputStream os;
  File recFile;
  private double[] buffTrk2 = null; // FFTデータ表示用
  private byte[] buffTrk3 = null; // 実験
  private double[] buffTrk4 = null; // 実験

  /**
   * MainViewスレッドのコンストラクタ
   *
   * @param holder SurfaceHolder
   * @param context コンテキスト情報を取る
   * @param handler ハンドラー（未使用）
   */
  public MainThread(SurfaceHolder holder, Context context, Handler handler) {

    // holderとcontextを保持
    this.holder = holder;
    this.context = context;

    // 画面解像度の取得
    Display disp = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    SCREEN_WIDTH = disp.getWidth();
    SCREEN_HEIGHT = disp.getHeight();
  }

  /**
   * スレッドの起動プロシジャ（表示更新）
   */
  public void run() {

    // 起動時の初期設定
    init();

    Canvas c = null; // canvas描画用インスタンス

    while (loopFlg) { // whileループ内で処理され続ける

      try {
        // Returns null until the surface exists, so frames are skipped until then; no surface
        // callback is needed.
        c = holder.lockCanvas(); // canvas描画準備状態

        if (c != null) { // cが空なら飛ぶ

          // The same lock as setThreadLoop, so the loop flag never changes during a draw.
          synchronized (holder) { // 描画用スレッドの準備完了

            mainProc(c); // 描画用スレッドにキャンバスを送る
          }
        }
        // todo:以下の例外処理はダミー。適切に記述すべし。
      } catch (Exception e) {
        // Any drawing error is printed and the loop goes on with the next frame.
        e.printStackTrace();
      } finally { // canvasの中を更新

        if (c != null) {

          // In finally, so a locked canvas is posted even when mainProc throws.
          holder.unlockCanvasAndPost(c); // 更新をviewに反映
        }
      }
    }
  }

  /**
   * スレッドループの継続フラグを設定する
   *
   * @param flag falseでループを終了する
   */
  public void setThreadLoop(boolean flag) {
    synchronized (holder) {
      loopFlg = flag;
    }
  }

  /****
   * 以下スレッド実行中に時に実行する処理
   ****/

  /**
   * 起動時の初期設定
   */
  public void init() {

    // Any old rec.raw is deleted, so each render thread starts a new recording file.
    recFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "rec.raw");

    if (recFile.exists()) {
      recFile.delete();
    }
    try {
      recFile.createNewFile();
    } catch (IOException e1) {
      e1.printStackTrace();
    }
    try {
      // If opening fails, dos stays null and setData skips writing.
      os = new FileOutputStream(recFile);
      bos = new BufferedOutputStream(os);
      dos = new DataOutputStream(bos);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
  }

  /**
   * 終了処理（録音ファイルを閉じてwavファイルを作成する）
   */
  public void exit() {
    // Closing flushes the buffered bytes, which must reach the file before addWavHeader reads its
    // length and content.
    try {
      if (dos != null) {
        dos.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Later setData calls see null and no longer write to the closed stream.
    dos = null;
    try {
      addWavHeader();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * ユーザインタフェースの更新
   *
   * @param e イベント種の入力
   * @return 常にtrue
   */
  public boolean onTouchEvent(MotionEvent e) {

    try {

      // 画面サイズを半分にして、ここを切り替える
      if (e.getAction() == MotionEvent.ACTION_DOWN) {
        // A tap on the left half moves back one screen width, and the right half moves forward.
        // Forward requires max to be non-zero and the next page start to lie below max.
        if (e.getX() < SCREEN_WIDTH / 2) {
          // 戻る
          if (pos != 0) {
            pos -= SCREEN_WIDTH;
          }
        } else {
          // 進める
          if (pos + SCREEN_WIDTH < max && max != 0) {
            pos += SCREEN_WIDTH;
          }
        }
      }
    } catch (Exception e2) {
      e2.printStackTrace();
    }

    // The event is always reported as consumed.
    return true;
  }

  /**
   * 主要機能
   *
   * @param c 描画先のcanvasオブジェクト
   */
  private void mainProc(Canvas c) throws Exception {

    // ペイントオブジェクトの事前生成
    Paint pBa = new Paint();
    // All paints are rebuilt on every frame. With a stroke paint, a rectangle of zero width or
    // height draws as a line, which the bars and baselines below rely on.
    pBa.setColor(Color.BLACK);
    Paint pWh = new Paint();
    pWh.setColor(Color.WHITE);
    pWh.setTextSize(12);
    Paint pW80 = new Paint();
    pW80.setColor(Color.YELLOW);
    pW80.setTextSize(80);
    pW80.setStyle(Paint.Style.STROKE);
    Paint pGr = new Paint();
    pGr.setColor(Color.DKGRAY);
    pGr.setStyle(Paint.Style.STROKE);
    Paint pRe = new Paint();
    pRe.setColor(Color.RED);
    pRe.setStyle(Paint.Style.STROKE);
    Paint pGn = new Paint();
    pGn.setColor(Color.GREEN);
    pGn.setStyle(Paint.Style.STROKE);

    // 事前設定済ペイントオブジェクトの定義
    Paint pBar = pGn;
    Paint p = pBa;

    // 画面客観背景としてキャンバス全体に矩形を描く
    c.drawRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, pBa);

    // 起動後しばらくのaudio dataが無くても起動できるように
    if (buffTrk != null) {

      // y軸基準線の描画
      c.drawRect(0, SCREEN_HEIGHT / 2 - 450, buffTrk.length, SCREEN_HEIGHT / 2 - 450, pRe);

      // 候補域スタートから録音済みの次点までループ
      for (int i = 0; i < buffTrk.length; i++) {

        // dpを画像サイズに引き伸ばす
        int dp = buffTrk[i] * AMP_H_ZOOM;

        // 振幅表示
        if (dp >= 0) {
          // Bars grow upward from the baseline at SCREEN_HEIGHT/2-450 for positive samples and
          // downward for negative ones.
          c.drawRect(i, SCREEN_HEIGHT / 2 - 450 - dp, i, SCREEN_HEIGHT / 2 - 450, pBar);
        } else {
          c.drawRect(i, SCREEN_HEIGHT / 2 - 450, i, SCREEN_HEIGHT / 2 - 450 - dp, pBar);
        }
      }

    } else {

      // 起動後最初のオーディオデータが無いときの表示
      c.drawText("", 10, SCREEN_HEIGHT - 60, pWh);
    }

    // 周波数解析の表示↓
    // y軸基準線の描画
    if (buffTrk2 != null) {
      c.drawRect(0, SCREEN_HEIGHT / 2 - 100, buffTrk2.length, SCREEN_HEIGHT / 2 - 100, pRe);

      // 候補域スタートから録音済みの次点までループ
      for (int i = 0; i < buffTrk2.length; i++) {

        // dpを画像サイズに引き伸ばす
        int dp = (int) (buffTrk2[i]) / FFT_H_HOSEI;

        // 振幅表示
        if (i == 0) {
          // Bin 0 is not drawn as a bar. A red vertical marker from SCREEN_HEIGHT/2-400 to
          // SCREEN_HEIGHT/2+200 marks the start of the axis instead.
          c.drawRect(FFT_X_START + i, SCREEN_HEIGHT / 2 - 400, FFT_X_START + i, SCREEN_HEIGHT / 2 + 200, pRe);
        } else if (dp >= 0) {

          // The cast applies before the division, so 611.9 becomes 611 / 12 = 50 px.
          c.drawRect(FFT_X_START + i, SCREEN_HEIGHT / 2 - 100 - dp, FFT_X_START + i, SCREEN_HEIGHT / 2 - 100,
            pBar);
        } else {

          c.drawRect(FFT_X_START + i, SCREEN_HEIGHT / 2 - 100, FFT_X_START + i, SCREEN_HEIGHT / 2 - 100 - dp,
            pBar);
        }
      }
    } else {

      // 起動後最初のオーディオデータが無いときの表示
      c.drawText("", 10, SCREEN_HEIGHT - 40, pWh);
    }

    // y軸基準線の描画
    if (buffTrk4 != null) {
      c.drawRect(0, SCREEN_HEIGHT / 2 - 100, buffTrk4.length, SCREEN_HEIGHT / 2 - 100, pBar);

      // 候補域スタートから録音済みの次点までループ
      for (int i = 0; i < buffTrk4.length; i++) {

        // dpを画像サイズに引き伸ばす
        int dp = (int) (buffTrk4[i]) / FFT_H_HOSEI;

        // 常時色変わり
        if (i % 200 == 0) {
          // Index multiples of 200 use the yellow stroke, other multiples of 20 use red, and the
          // rest use black.
          p = pW80;
        } else if (i % 20 == 0) {
          p = pRe;
        } else {
          p = pBa;
        }

        // Index 0 draws nothing in this series.
        if (i == 0) {
        } else if (dp >= 0) {

          c.drawRect(FFT_X_START + i, SCREEN_HEIGHT / 2 - 100 - dp, FFT_X_START + i, SCREEN_HEIGHT / 2 - 100, p);
        } else {

          c.drawRect(FFT_X_START + i, SCREEN_HEIGHT / 2 - 100, FFT_X_START + i, SCREEN_HEIGHT / 2 - 100 - dp, p);
        }
      }

      // 目盛り線の描画
      for (int i = 1; i < 9; i++) {

        // Eight tick pairs above and below the baseline, spaced by entry 20 divided by 12. The
        // array needs more than 20 entries.
        c.drawRect(FFT_X_START - 10, SCREEN_HEIGHT / 2 - 100 - (int) (buffTrk4[20]) / FFT_H_HOSEI * i,
          FFT_X_START + 10, SCREEN_HEIGHT / 2 - 100 - (int) (buffTrk4[20]) / FFT_H_HOSEI * i, pRe);

        c.drawRect(FFT_X_START - 10, SCREEN_HEIGHT / 2 - 100 + (int) (buffTrk4[20]) / FFT_H_HOSEI * i,
          FFT_X_START + 10, SCREEN_HEIGHT / 2 - 100 + (int) (buffTrk4[20]) / FFT_H_HOSEI * i, pRe);
      }
    }

    // 周波数解析の表示↑
    // 波形表示下部↓
    // y軸基準線の描画
    if (buffTrk3 != null) {
      // Bottom band, drawn only after setData3 has supplied data.
      c.drawRect(0, SCREEN_HEIGHT - 100, buffTrk3.length, SCREEN_HEIGHT - 100, pRe);

      // 候補域スタートから録音済みの次点までループ
      for (int i = 0; i < buffTrk3.length; i++) {

        // dpを画像サイズに引き伸ばす
        int dp = buffTrk3[i] * AMP_H_ZOOM;

        // 振幅表示
        if (dp >= 0) {
          c.drawRect(i, SCREEN_HEIGHT - 100 - dp, i, SCREEN_HEIGHT - 100, pBar);
        } else {
          c.drawRect(i, SCREEN_HEIGHT - 100, i, SCREEN_HEIGHT - 100 - dp, pBar);
        }
      }
    } else {

      // 起動後最初のオーディオデータが無いときの表示
      c.drawText("", 10, SCREEN_HEIGHT - 20, pWh); // 最下行の表示
    }
  }

  /**
   * Copies all of rec.raw into memory and writes it after the header into rec.wav, replacing any
   * earlier rec.wav.
   */
  public void addWavHeader() throws Exception {
    // 生成ファイルの場所を指定し、ファイルオブジェクトを作成

    // 読み込み用の設定
    File infile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "rec.raw"); // rawフォーマット
    File sdcard_file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "rec.wav"); // ヘッダを付けるwavフォーマットのファイル

    FileInputStream in = new FileInputStream(infile);
    FileOutputStream fos = new FileOutputStream(sdcard_file);

    // ヘッダの生成、書き込み
    byte header[] = createHeader(8000, (int) infile.length());
    fos.write(header);

    // ファイルの内容を追加
    int num = (int) infile.length();
    byte[] data = new byte[num];
    int read;
    // read may return fewer bytes than asked, so the loop continues from the new offset. A
    // negative result means end of file and stops early.
    for (int i = 0; i < num; i += read) {
      read = in.read(data, i, num - i);
      if (read < 0) {
        break;
      }
    }
    fos.write(data);
    in.close();
    fos.close();
  }

  public static byte[] createHeader(int sampleRate, int size) {

    // データのサイズに関する情報
    byte[] chunkSize = intToBytes(size + 36);
    byte[] dataSize = intToBytes(size);

    // フォーマットの情報
    byte[] subChunkSize = intToBytes(16);

    // サンプリングレートなどの情報
    byte[] fs = intToBytes(sampleRate);
    // 16-bit mono gives 2 bytes per sample, so 8000 Hz gives 16000 bytes per second.
    byte[] bytePerSec = intToBytes(sampleRate * 2);

    // ヘッダ各部を順に連結する
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    try {
      stream.write(new byte[]{'R', 'I', 'F', 'F'});
      stream.write(chunkSize);
      stream.write(new byte[]{'W', 'A', 'V', 'E'});
      stream.write(new byte[]{'f', 'm', 't', ' '});
      stream.write(subChunkSize);
      stream.write(new byte[]{1, 0, 1, 0}); // リニアPCM、モノラル
      stream.write(fs);
      stream.write(bytePerSec);
      stream.write(new byte[]{2, 0, 16, 0}); // ブロックサイズ2、16bit
      stream.write(new byte[]{'d', 'a', 't', 'a'});
      stream.write(dataSize);
    } catch (IOException e) {
      // ByteArrayOutputStream.write(byte[]) is declared to throw IOException, so the bytes
      // collected so far are returned.
      return stream.toByteArray();
    }

    return stream.toByteArray();
  }

  /**
   * Example: 16000 = 0x3E80 gives {0x80, 0x3E, 0, 0}.
   */
  public static byte[] intToBytes(int value) {
    // リトルエンディアンの4バイト
    return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    return true;

  }

  public boolean onOptionsItemSelected(MenuItem menuItem) {

    return false;

  }

  /**
   * 録音済データ用のセッター
   *
   * @param buff 録音済waveデータ
   */
  public void setData(byte[] buff) {
    // Keeps the reference for drawing and appends the same bytes to rec.raw while the stream is
    // open.
    buffTrk = buff;
    try {
      if (dos != null) dos.write(buff); // rec.rawに追記（開けなかったときは書かない）
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void setData2(double[] buff2) {
    buffTrk2 = buff2;
  }

  public void setData3(byte[] buff3) {
    buffTrk3 = buff3;
  }

  public void setData4(double[] buff4) {
    buffTrk4 = buff4;
  }
}
