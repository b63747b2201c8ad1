/*
 * Launches MuActivity under Robolectric and checks each behaviour by what reached the engine and
 * SDL, read back from log lines tagged "MuEngine" and "SDL", and by the state of views, the window
 * and system services. Helpers do the driving: launch returns a fully set-up activity, idle
 * advances the main looper's clock so delayed posts run, and ime feeds synthetic IME insets to the
 * decor view. The editor bar is read out of MuActivity's private static sPreviewBar. Statics are
 * cleared before each test and the faked SDK level is put back after each.
 */
package com.zenvitia.mu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of ../shared/JOBS.md, through MuActivity as Robolectric launches it. */
@RunWith(RobolectricTestRunner.class)
public class MuActivityTest {

    /**
     * Only whole messages are compared. The tests tie argument 4 to the IME appearing, 3 to it
     * going away, and 2 to back or the Cancelar button.
     */
    private static final String SHOWN = "nativeKeyboardEvent 4";
    private static final String HIDDEN = "nativeKeyboardEvent 3";
    private static final String CANCEL = "nativeKeyboardEvent 2";

    /** MuActivity's statics outlive an activity in the sandbox. */
    @Before
    public void resetStatics() {
        // Without this, a visible flag or height left by an earlier test would hide the first
        // change this test makes, since repeated states send no event.
        MuActivity.sImeVisible = false;
        MuActivity.sImeHeight = 0;
        // These fields are private, so reflection writes them. Clearing sPreviewBar stops a bar
        // attached to an earlier activity's layout from being reused, because setEditPreview
        // builds a bar only while none is held.
        ReflectionHelpers.setStaticField(MuActivity.class, "sBarVisible", false);
        ReflectionHelpers.setStaticField(MuActivity.class, "sPreviewBar", null);
        ReflectionHelpers.setStaticField(MuActivity.class, "sPreview", null);
    }

    @After
    public void restoreSdk() {
        // Runs even when a test fails, so the 29 set by the pre-30 test cannot leak into later
        // tests. It always restores 35, whatever the level was before.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private static MuActivity launch() {
        // setup() runs create, start, resume and makes the window visible, so immersive mode and
        // the working folder are already in place on return.
        return Robolectric.buildActivity(MuActivity.class).setup().get();
    }

    private static void idle(long ms) {
        // idleFor moves the paused looper's clock forward and runs every task due by then. idle(0)
        // runs only what is already queued, such as runOnUiThread posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** What the engine ("MuEngine") or SDL ("SDL") was told, one line a call. */
    private static List<String> told(String tag, String call) {
        // Matching is by prefix and keeps log order, so told("SDL", "onNativeKey") returns both
        // the Down and the Up lines in the order they were sent.
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(call)) lines.add(item.msg);
        }
        return lines;
    }

    private static String lastCover() {
        List<String> covers = told("MuEngine", "nativeImeCover");
        // Throws IndexOutOfBoundsException when no cover was logged, which fails the calling test.
        return covers.get(covers.size() - 1);
    }

    private static String cwd() throws Exception {
        // On Linux, /proc/self/cwd is a link to the process's current directory. toRealPath
        // resolves it so it can be compared with getCanonicalPath.
        return Paths.get("/proc/self/cwd").toRealPath().toString();
    }

    private static void ime(MuActivity a, boolean visible, int height) {
        // The inset is applied at the bottom with the given height. idle(0) afterwards runs any
        // work MuActivity posts in response.
        a.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, height))
            .setVisible(WindowInsets.Type.ime(), visible).build());
        idle(0);
    }

    private static LinearLayout bar() {
        return ReflectionHelpers.getStaticField(MuActivity.class, "sPreviewBar");
    }

    private static TextView preview() {
        // The bar's children are the preview at index 0, Cancelar at 1 and Enviar at 2, as the
        // editor-bar test confirms by their labels.
        return (TextView) bar().getChildAt(0);
    }

    private static RelativeLayout.LayoutParams barPlace() {
        return (RelativeLayout.LayoutParams) bar().getLayoutParams();
    }

    // Job 1
    @Test
    public void launchesFromTheManifestInTheExternalFolder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MuActivity.class.getName(), launcher.getComponent().getClassName());

        MuActivity a = Robolectric.buildActivity(MuActivity.class, launcher).setup().get();
        ActivityInfo info = a.getPackageManager().getActivityInfo(a.getComponentName(), 0);
        assertEquals("Zenvitia MU", a.getTitle().toString());
        assertEquals(a.getResources().getIdentifier("MuTheme", "style", a.getPackageName()),
                     info.getThemeResource());
        assertNull(a.getActionBar());
        assertTrue(info.loadIcon(a.getPackageManager()) instanceof AdaptiveIconDrawable);
        // No config.ini exists in either folder here, so the external files folder is the default.
        assertEquals(a.getExternalFilesDir(null).getCanonicalPath(), cwd());
    }

    @Test
    public void workingFolderIsTheOneHoldingConfigExternalFirst() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File internalConfig = new File(app.getFilesDir(), "config.ini");
        File externalConfig = new File(app.getExternalFilesDir(null), "config.ini");
        // Three cases in turn: only internal config gives the internal folder; both configs give
        // the external one; and with internal config deleted but external storage unavailable, the
        // internal folder is still used.
        assertTrue(internalConfig.createNewFile());
        launch();
        assertEquals(app.getFilesDir().getCanonicalPath(), cwd());

        assertTrue(externalConfig.createNewFile());
        launch();
        assertEquals(app.getExternalFilesDir(null).getCanonicalPath(), cwd());

        assertTrue(internalConfig.delete());
        ShadowEnvironment.setExternalStorageState("unknown"); // no external folder
        launch();
        assertEquals(app.getFilesDir().getCanonicalPath(), cwd());
    }

    // Job 2, insets (API 30+)
    @Test
    public void imeChangesReachTheEngineOnceAndMoveTheBar() {
        MuActivity a = launch();
        MuActivity.setEditPreview("", true);
        // The same visible state sent twice yields one SHOWN. The change to 700 alters only the
        // height, so it sends no new event but still moves the bar.
        ime(a, true, 600);
        ime(a, true, 600);
        ime(a, true, 700); // a height change alone
        assertEquals(List.of(SHOWN), told("MuEngine", "nativeKeyboardEvent"));
        // The bar sits above the IME by 8 dp. With density d the margin is 700 + (int)(8 * d),
        // e.g. 708 at density 1.
        assertEquals(700 + (int) (8 * a.getResources().getDisplayMetrics().density),
                     barPlace().bottomMargin);

        ime(a, false, 0);
        assertEquals(List.of(SHOWN, HIDDEN), told("MuEngine", "nativeKeyboardEvent"));
        // Once the IME is gone, the bar returns to the top of the layout.
        assertEquals(RelativeLayout.TRUE, barPlace().getRule(RelativeLayout.ALIGN_PARENT_TOP));
    }

    // Jobs 2 and 9 below API 30: the layout fallback and the sticky immersive flags
    @Test
    public void belowApi30TheLayoutFallbackAndStickyFlagsServe() {
        // A faked SDK level of 29 sends MuActivity down its pre-30 paths from the first callback
        // on.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        MuActivity a = launch();
        View decor = a.getWindow().getDecorView();
        int sticky = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                   | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(sticky, decor.getSystemUiVisibility() & sticky);

        // Robolectric's visible frame is the display: shrinking it is the IME covering the decor.
        int height = decor.getHeight();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // Shrinking the display by 18% must not count as an IME but 20% must. For a 1000 px decor,
        // 180 px is ignored and 200 px is reported as the height.
        display.setHeight(height - height * 18 / 100);
        // No real layout pass happens here, so the global-layout listener is fired by hand.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(List.of(), told("MuEngine", "nativeKeyboardEvent"));
        assertEquals(0, MuActivity.sImeHeight);

        display.setHeight(height - height / 5);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(List.of(SHOWN), told("MuEngine", "nativeKeyboardEvent"));
        assertEquals(height / 5, MuActivity.sImeHeight);
    }

    // Job 3
    @Test
    public void ensureKeyboardShownAsksForTheImeAt250And700WhileTextInputIsOn() {
        MuActivity a = launch();
        InputMethodManager imm = a.getSystemService(InputMethodManager.class);
        // With no text edit yet, the call must do nothing and must not throw.
        MuActivity.ensureKeyboardShown(); // no text edit yet
        SDLActivity.showTextInput(0, 0, 200, 40);
        idle(0);
        // With text input off again, no request is made even after a full second.
        SDLActivity.mScreenKeyboardShown = false; // text input off again
        MuActivity.ensureKeyboardShown();
        idle(1000);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        SDLActivity.mScreenKeyboardShown = true;
        View edit = SDLActivity.getTextEdit();
        MuActivity.ensureKeyboardShown();
        // The first request fires at 250 ms and not at 249.
        idle(249);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        idle(1);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertTrue(edit.hasFocus());

        // Hidden right after the first request, the keyboard is asked for again at the 700 ms mark
        // (250 + 450).
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        idle(450);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        // Insets already report the IME as visible, so ensureKeyboardShown schedules nothing.
        ime(a, true, 600); // the IME is already shown: nothing to ask
        MuActivity.ensureKeyboardShown();
        idle(1000);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    // Job 4
    @Test
    public void softEnterSendsEnterDownThenUpToSdl() {
        launch();
        MuActivity.softEnter();
        // 66 is KeyEvent.KEYCODE_ENTER; a press and a release reach SDL in that order.
        assertEquals(List.of("onNativeKeyDown 66", "onNativeKeyUp 66"), told("SDL", "onNativeKey"));
    }

    // Job 5
    @Test
    public void backCancelsTheShownBarOnceOnUpAndWorksAsUsualWithoutIt() {
        MuActivity a = launch();
        MuActivity.setEditPreview("hola", true);
        // While the bar is shown, the down event is consumed silently and only the up event sends
        // CANCEL, so one back press cancels once and leaves the activity running.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(List.of(), told("MuEngine", "nativeKeyboardEvent"));
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(List.of(CANCEL), told("MuEngine", "nativeKeyboardEvent"));
        assertFalse(a.isFinishing());

        // Once the bar is hidden, back takes the default path and finishes the activity, with no
        // second CANCEL.
        MuActivity.setEditPreview("", false);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of(CANCEL), told("MuEngine", "nativeKeyboardEvent"));
        assertTrue(a.isFinishing());
    }

    // Job 6
    @Test
    public void editorBarShowsTheTextAndItsButtonsTalkToTheEngine() {
        MuActivity a = launch();
        MuActivity.setEditPreview("", false);
        SDLActivity.showTextInput(0, 0, 200, 40); // SDL's text edit, added after the bar
        MuActivity.setEditPreview("abc", true);
        // The bar must be the last child even though SDL's text edit was added after it, so
        // showing the bar brings it to the front.
        assertSame(bar(), SDLActivity.mLayout.getChildAt(SDLActivity.mLayout.getChildCount() - 1));
        assertEquals(View.VISIBLE, bar().getVisibility());
        // The text is shown with a trailing "|" caret.
        assertEquals("abc|", preview().getText().toString());
        // This hint and top placement apply while no IME is shown; with the IME up, the hint and
        // placement change below.
        assertEquals("Tocá acá para escribir", preview().getHint().toString());
        assertEquals(RelativeLayout.TRUE, barPlace().getRule(RelativeLayout.ALIGN_PARENT_TOP));

        bar().getChildAt(1).performClick(); // Cancelar
        bar().getChildAt(2).performClick(); // Enviar
        preview().performClick();
        assertEquals("Cancelar", ((TextView) bar().getChildAt(1)).getText().toString());
        assertEquals("Enviar ➤", ((TextView) bar().getChildAt(2)).getText().toString());
        // Cancelar sends CANCEL and tapping the preview sends event 1, while Enviar sends no
        // engine event but an Enter press to SDL.
        assertEquals(List.of(CANCEL, "nativeKeyboardEvent 1"), told("MuEngine", "nativeKeyboardEvent"));
        assertEquals(List.of("onNativeKeyDown 66", "onNativeKeyUp 66"), told("SDL", "onNativeKey"));

        ime(a, true, 600);
        MuActivity.setEditPreview("", true);
        assertEquals("", preview().getText().toString());
        assertEquals("Escribí...", preview().getHint().toString());
        assertEquals(RelativeLayout.TRUE, barPlace().getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));

        WindowInsetsController bars = a.getWindow().getInsetsController();
        // Hiding the bar restores swipe-to-show bars 400 ms later, not at 399.
        bars.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
        MuActivity.setEditPreview("", false);
        assertEquals(View.GONE, bar().getVisibility());
        idle(399);
        assertEquals(WindowInsetsController.BEHAVIOR_DEFAULT, bars.getSystemBarsBehavior());
        idle(1);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                     bars.getSystemBarsBehavior());
    }

    @Test
    public void editorBarIsBuiltOnceAndNotWithoutSdlsLayout() {
        launch();
        RelativeLayout layout = (RelativeLayout) SDLActivity.mLayout;
        // With SDL's layout gone, setEditPreview builds nothing.
        SDLActivity.mLayout = null;
        MuActivity.setEditPreview("abc", true);
        assertNull(bar());

        SDLActivity.mLayout = layout;
        MuActivity.setEditPreview("abc", true);
        int children = layout.getChildCount();
        MuActivity.setEditPreview("abcd", true);
        // A second call updates the held bar's text instead of adding another view.
        assertEquals(children, layout.getChildCount());
        assertEquals("abcd|", preview().getText().toString());
    }

    // Job 7
    @Test
    public void imeCoverCountsTheShownBarAndAMargin() {
        MuActivity a = launch();
        int dp = (int) a.getResources().getDisplayMetrics().density;
        MuActivity.setEditPreview("abc", true);
        ime(a, true, 600);
        // The measured bar is taller than 52 dp here, so its real height counts.
        assertTrue(bar().getHeight() > 52 * dp);
        // Cover = IME height + bar height + 16 dp margin.
        assertEquals("nativeImeCover " + (600 + bar().getHeight() + 16 * dp), lastCover());

        // With all children gone, the bar measures under 52 dp and the 52 dp floor is used: at
        // density 1, 650 + 52 + 16 = 718.
        for (int i = 0; i < 3; i++) bar().getChildAt(i).setVisibility(View.GONE); // under 52 dp
        ime(a, true, 650);
        assertEquals("nativeImeCover " + (650 + 52 * dp + 16 * dp), lastCover());

        // Closing the bar updates the cover after idle(0), with no new insets needed, dropping it
        // to IME + 16 dp.
        MuActivity.setEditPreview("", false); // the bar closes, the IME stays
        idle(0);
        assertEquals("nativeImeCover " + (650 + 16 * dp), lastCover());
        ime(a, true, 700);
        assertEquals("nativeImeCover " + (700 + 16 * dp), lastCover());

        ime(a, false, 0);
        // A hidden IME reports a cover of 0, with no margin.
        assertEquals("nativeImeCover 0", lastCover());
    }

    // Job 8
    @Test
    public void restartAppSetsAnRtcAlarmThatRelaunchesTheApp() {
        MuActivity a = launch();
        long before = System.currentTimeMillis();
        MuActivity.restartApp();
        long after = System.currentTimeMillis();

        ShadowAlarmManager.ScheduledAlarm alarm =
            shadowOf(a.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The alarm fires 300 ms after the call, bounded by clock readings taken before and after.
        assertTrue(alarm.getTriggerAtMs() >= before + 300 && alarm.getTriggerAtMs() <= after + 300);
        assertTrue(alarm.operation.isActivity());
        // The PendingIntent starts an activity and is immutable.
        assertTrue(alarm.operation.isImmutable());
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MuActivity.class.getName(), relaunch.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // NEW_TASK with CLEAR_TASK relaunches into a fresh task.
        assertEquals(flags, relaunch.getFlags() & flags);
        // restartApp only sets the alarm; it does not finish the activity.
        assertFalse(a.isFinishing());
    }

    // Job 9, API 30+
    @Test
    public void immersiveOnResumeAndOnFocusGainedOnly() {
        MuActivity a = launch();
        WindowInsetsController bars = a.getWindow().getInsetsController();
        // After launch, content draws behind the system bars, the bars are requested hidden, and
        // they reappear only transiently on swipe.
        assertFalse(a.getWindow().decorFitsSystemWindows());
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                     bars.getSystemBarsBehavior());

        bars.show(WindowInsets.Type.systemBars());
        // Losing focus leaves shown bars alone; regaining focus hides them again.
        a.onWindowFocusChanged(false);
        assertEquals(WindowInsets.Type.systemBars(),
                     bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        a.onWindowFocusChanged(true);
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
    }
}
