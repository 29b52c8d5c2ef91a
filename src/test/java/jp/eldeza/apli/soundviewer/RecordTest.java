/*
 * Runs MainActivity's real recording pipeline under Robolectric, with a synthetic microphone and
 * an off-screen drawing surface. setUp grants RECORD_AUDIO, installs a ShadowAudioRecord source
 * that turns signal into 16-bit little-endian samples and copies every byte handed out into fed,
 * then builds the activity. Tests press the on-screen buttons and poll with waitFor, since reading
 * and drawing happen on other threads. ScreenSurfaceView draws each frame into a Bitmap and keeps
 * that frame's zero-width rectangles in shown. Exceptions on background threads land in thrown
 * through the default handler and are asserted absent.
 */
package jp.eldeza.apli.soundviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioRecord;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** 録音・描画・保存。マイクはテストが信号を流し、画面は Bitmap の Canvas が代わる */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordTest.ScreenSurfaceView.class)
public class RecordTest {

  /** 縦棒（幅0の矩形）の描画記録 */
  static class Bar {
    final int x;
    final float height;
    final int color;

    /**
     * x truncates left to a pixel column, and height is the absolute span, so bars drawn upward or
     * downward compare alike.
     */
    Bar(float left, float top, float bottom, Paint paint) {
      x = (int) left;
      height = Math.abs(bottom - top);
      color = paint.getColor();
    }
  }

  /** lockCanvas で Bitmap の Canvas を渡し、最後に表示された画面の縦棒を残す */
  @Implements(SurfaceView.class)
  public static class ScreenSurfaceView extends ShadowSurfaceView {
    /**
     * Shared by all instances and threads and replaced whole on each post, so a reader always gets
     * one complete frame; volatile makes the new list visible to the test thread.
     */
    static volatile List<Bar> shown = new ArrayList<>();

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
      private List<Bar> bars;

      @Override
      public Canvas lockCanvas() {
        // A fresh list on every lock, so bars from a frame that is never posted never reach shown.
        bars = new ArrayList<>();
        return new Canvas(Bitmap.createBitmap(1200, 2000, Bitmap.Config.ARGB_8888)) {
          @Override
          public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            super.drawRect(left, top, right, bottom, paint);
            // Only zero-width rectangles count as bars; wider fills are drawn but ignored.
            if (left == right) bars.add(new Bar(left, top, bottom, paint));
          }
        };
      }

      @Override
      public void unlockCanvasAndPost(Canvas canvas) {
        // Publishing only on post keeps shown at the last completed frame.
        shown = bars;
      }
    };

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
      return holder;
    }
  }

  private final ByteArrayOutputStream fed = new ByteArrayOutputStream(); // マイクに流した全バイト
  /**
   * At 8000 samples per second this is 8 samples per period, and amplitude 16000 stays inside the
   * 16-bit range.
   */
  private volatile IntUnaryOperator signal = t -> (int) (16000 * Math.cos(2 * Math.PI * 1000 * t / 8000)); // 1000Hz
  private volatile Throwable thrown;
  /**
   * Counted across all reads, so the signal runs on without a break between buffers; it advances
   * only inside readInByteArray.
   */
  private int t; // 流したサンプル数
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void setUp() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // Without this handler, an exception on one of the app's threads would not fail the test; the
    // last one is kept in thrown.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { thrown = e; e.printStackTrace(); });
    ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
        // Two bytes per sample, low byte first, so each call advances t by size/2.
        for (int i = 0; i < size; i += 2, t++) { // 16bit リトルエンディアン
          int s = signal.applyAsInt(t);
          buffer[offset + i] = (byte) s;
          buffer[offset + i + 1] = (byte) (s >> 8);
        }
        // fed is locked because the recording thread writes it while the test reads its size and
        // contents.
        synchronized (fed) {
          fed.write(buffer, offset, size);
        }
        // Reporting the full size makes every read a complete buffer.
        return size;
      }
    });
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  @After
  public void tearDown() {
    controller.close();
    Thread.setDefaultUncaughtExceptionHandler(null);
  }

  /**
   * Polls every 10 ms for up to 1000 tries, about ten seconds, then asserts, so a timeout fails
   * the test.
   */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
    }
    assertTrue(condition.getAsBoolean());
  }

  private int fedSize() {
    synchronized (fed) {
      return fed.size();
    }
  }

  /** 録音開始ボタンを押し、数フレーム流れるまで待つ */
  private void record() throws InterruptedException {
    MainActivityTest.content(activity).getChildAt(0).performClick();
    // 8 * 1024 bytes is 4096 samples, enough for several 512-sample frames to have been read.
    waitFor(() -> fedSize() >= 8 * 1024);
  }

  private void stopRecording() {
    MainActivityTest.content(activity).getChildAt(1).performClick();
  }

  private MainView view() {
    return (MainView) MainActivityTest.content(activity).getChildAt(2);
  }

  private AudioRecord audioRecord() {
    // Reads the activity's private audioRecord field by reflection, so renaming that field breaks
    // these tests.
    return ReflectionHelpers.getField(activity, "audioRecord");
  }

  @Test
  public void recordHandsWaveAndSpectrumToTheView() throws Exception {
    record();

    // buffTrk, buffTrk2 and buffTrk4 are likewise reached by reflection through the view's
    // MainThread.
    MainThread thread = ReflectionHelpers.getField(view(), "thread");
    byte[] wave = ReflectionHelpers.getField(thread, "buffTrk");
    double[] spectrum = ReflectionHelpers.getField(thread, "buffTrk2");
    // 1フレーム = 512サンプルで 1000Hz はちょうど64周期なので、どのフレームも同じ
    for (int m = 0; m < 512; m++) {
      // Low bytes must be zero and high bytes must match the signal, so the view receives the
      // samples with their low byte dropped.
      assertEquals(0, wave[2 * m]);
      assertEquals((byte) (signal.applyAsInt(m) >> 8), wave[2 * m + 1]);
    }
    // The peak is chosen by absolute value; 1000 Hz × 512 samples / 8000 Hz gives bin 64.
    int peak = 0;
    for (int i = 0; i < spectrum.length; i++) {
      if (Math.abs(spectrum[i]) > Math.abs(spectrum[peak])) peak = i;
    }
    assertEquals(64, peak);
    double[] experiment = ReflectionHelpers.getField(thread, "buffTrk4");
    assertEquals(512, experiment.length);
    assertNull(thrown);
  }

  @Test
  public void viewDrawsWaveAndSpectrumOnTheScreen() throws Exception {
    record();
    // Waits for a posted frame with more than 1024 bars, enough to cover the 1024 wave columns
    // checked below.
    waitFor(() -> ScreenSurfaceView.shown.size() > 1024);

    List<Bar> bars = ScreenSurfaceView.shown;
    boolean[] waveColumns = new boolean[1024];
    Bar tallest = null;
    for (Bar bar : bars) {
      // Only green bars count: every x from 0 to 1023 must have one, and the tallest green bar
      // must sit at the spectrum peak.
      if (bar.color != Color.GREEN) continue;
      if (bar.x < waveColumns.length) waveColumns[bar.x] = true;
      if (tallest == null || bar.height > tallest.height) tallest = bar;
    }
    for (boolean drawn : waveColumns) {
      assertTrue(drawn);
    }
    assertEquals(100 + 64, tallest.x); // スペクトラムの山は FFT_X_START + 64
  }

  @Test
  public void touchIsHandledByTheView() {
    // A down event at (300, 100), which the view must report as consumed.
    MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0);
    assertTrue(view().dispatchTouchEvent(down));
  }

  @Test
  public void stopButtonEndsRecording() throws Exception {
    record();
    Thread recording = activity.threadRec;

    stopRecording();
    // join waits up to two seconds; by then the thread must have ended and the recorder must
    // report stopped.
    recording.join(2000);
    assertFalse(recording.isAlive());
    assertEquals(AudioRecord.RECORDSTATE_STOPPED, audioRecord().getRecordingState());
    assertNull(thrown);
  }

  @Test
  public void failedStartShowsHintAndCanBeRetried() {
    // Releasing the recorder first makes the button's start fail.
    audioRecord().release(); // 録音を始められない録音器
    View recordButton = MainActivityTest.content(activity).getChildAt(0);
    recordButton.performClick();
    Thread first = activity.threadRec;

    // A failed start leaves a finished thread and a toast mentioning the microphone; a second
    // press must create a new thread, so one failure does not block retries.
    assertFalse(first.isAlive());
    assertTrue(ShadowToast.getTextOfLatestToast().contains("マイク"));
    recordButton.performClick();
    assertNotSame(first, activity.threadRec);
  }

  @Test
  public void recordingWithoutWritableStorageKeepsRunning() throws Exception {
    // Storage is pointed at a directory named unmounted between stop and start, so the activity
    // meets it when it resumes.
    controller.pause().stop();
    ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStorageDirectory().toPath().resolve("unmounted"));
    controller.start().resume();
    record();
    waitFor(() -> fedSize() >= 16 * 1024); // rec.raw のバッファがあふれるまで

    // Pausing must complete with no background exception, even though the recording had nowhere to
    // be written.
    controller.pause();
    assertNull(thrown);
  }

  @Test
  public void pauseSavesRecordingAsWav() throws Exception {
    // A ramp of t*97 makes each frame differ, so a reordered, repeated or missing frame changes
    // the file.
    signal = t -> t * 97; // フレームごとに異なる信号
    record();
    stopRecording();
    controller.pause();

    byte[] wav = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "rec.wav").toPath());
    // The WAV header is 44 bytes; everything after it is sample data.
    int n = wav.length - 44;
    assertTrue(n > 0);
    ByteBuffer header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
    // The RIFF size is the data length plus 36; the byte rate 16000 is 8000 samples of 2 bytes,
    // and the block align is 2.
    assertEquals(n + 36, header.getInt(4));
    assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
    assertEquals(16, header.getInt(16));
    assertEquals(1, header.getShort(20)); // PCM
    assertEquals(1, header.getShort(22)); // モノラル
    assertEquals(8000, header.getInt(24));
    assertEquals(16000, header.getInt(28));
    assertEquals(2, header.getShort(32));
    assertEquals(16, header.getShort(34));
    assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
    assertEquals(n, header.getInt(40));

    // データは流した信号の上位バイトだけを残したフレームの並び
    byte[] expected = new byte[n];
    byte[] input = fed.toByteArray();
    // Even indices stay zero and odd indices copy the fed high bytes, so the file must begin with
    // the first bytes fed, in order.
    for (int i = 1; i < n; i += 2) {
      expected[i] = input[i];
    }
    byte[] data = new byte[n];
    System.arraycopy(wav, 44, data, 0, n);
    assertArrayEquals(expected, data);
  }

  @Test
  public void destroyReleasesTheAudioRecord() {
    controller.pause().stop().destroy();
    // Destroy must release the recorder, so its state reads uninitialized afterwards.
    assertEquals(AudioRecord.STATE_UNINITIALIZED, audioRecord().getState());
  }
}
