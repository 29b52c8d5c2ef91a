/*
 * Drives MainActivity through Robolectric's ActivityController to check the screen it builds, the
 * RECORD_AUDIO permission flow, the volume and window changes tied to resume and pause, and the
 * pages the options menu opens. start optionally grants the permission before setup, and tearDown
 * closes whichever controller the last start built, so each test must call start exactly once.
 * content reaches the activity's root LinearLayout and is shared with RecordTest.
 */
package jp.eldeza.apli.soundviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private ActivityController<MainActivity> controller;

  @After
  public void tearDown() {
    controller.close();
  }

  /**
   * The grant has to be in place before setup, because setup runs creation, where the permission
   * outcome is already visible in the following tests.
   */
  private MainActivity start(boolean granted) {
    if (granted) {
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    return controller.get();
  }

  /**
   * Returns the first child of the platform content frame, the layout the activity installed; it
   * has no children while permission is still pending.
   */
  static LinearLayout content(MainActivity activity) {
    return (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /**
   * Tests one WindowManager.LayoutParams bit in the window's current attributes.
   */
  private static boolean hasFlag(MainActivity activity, int flag) {
    return (activity.getWindow().getAttributes().flags & flag) != 0;
  }

  @Test
  public void startShowsButtonsAndViewFullScreen() {
    MainActivity activity = start(true);

    assertTrue(hasFlag(activity, WindowManager.LayoutParams.FLAG_FULLSCREEN));
    LinearLayout ll = content(activity);
    assertEquals(LinearLayout.VERTICAL, ll.getOrientation());
    assertEquals(3, ll.getChildCount());
    assertEquals("録音開始", ((Button) ll.getChildAt(0)).getText().toString());
    assertEquals("録音停止", ((Button) ll.getChildAt(1)).getText().toString());
    assertTrue(ll.getChildAt(2) instanceof MainView);
  }

  @Test
  public void missingPermissionIsRequestedGrantBuildsTheScreenAndRefusalFinishes() {
    // Without a grant the activity must ask with request code 1000 and build no views yet.
    MainActivity activity = start(false);

    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(1000, request.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
    assertEquals(0, content(activity).getChildCount());

    // The grant is recorded on the application before the result is delivered, so the shadowed
    // permission state agrees with the granted result code.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    activity.onRequestPermissionsResult(1000, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    // Idling the main looper runs work the callback posted; the activity is then read again from
    // the controller so a recreated instance would be the one checked.
    shadowOf(Looper.getMainLooper()).idle();
    activity = controller.get();
    assertFalse(activity.isFinishing());
    assertEquals(3, content(activity).getChildCount());
    // A denied result arriving afterwards still finishes the activity, even though the screen was
    // already built.
    activity.onRequestPermissionsResult(1000, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(activity.isFinishing());
  }

  @Test
  public void resumeRaisesVolumeAndKeepsScreenOnUntilPause() {
    // The volume starts at 3 so both the raise to 10 on resume and the return to the saved level
    // on pause are visible.
    AudioManager audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
    MainActivity activity = start(true);

    assertEquals(10, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    assertTrue(hasFlag(activity, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

    // Pausing must restore exactly the earlier volume and drop the keep-screen-on flag.
    controller.pause();
    assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    assertFalse(hasFlag(activity, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
  }

  @Test
  public void menuItemsOpenTheirPagesInTheWebView() {
    MainActivity activity = start(true);
    // Items are looked up by ids 1 and 2.
    Menu menu = shadowOf(activity).getOptionsMenu();
    assertEquals("プライバシーポリシー", menu.findItem(1).getTitle().toString());
    assertEquals("Bluefinch Home Page", menu.findItem(2).getTitle().toString());

    // clickMenuItem returns true only if the selection was handled; the WebView is looked up again
    // after each click, and JavaScript is expected off for the first page and on for the second,
    // so the setting must follow the item chosen.
    assertTrue(shadowOf(activity).clickMenuItem(1));
    WebView webView = activity.findViewById(R.id.webview);
    assertEquals("https://apps.bluefinch.example/android_appli/ex/privacy_policy.html", shadowOf(webView).getLastLoadedUrl());
    assertFalse(webView.getSettings().getJavaScriptEnabled());

    assertTrue(shadowOf(activity).clickMenuItem(2));
    webView = activity.findViewById(R.id.webview);
    assertEquals("https://apps.bluefinch.example/home/", shadowOf(webView).getLastLoadedUrl());
    assertTrue(webView.getSettings().getJavaScriptEnabled());
  }
}
