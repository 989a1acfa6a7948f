/*
 * Drives MainActivity under Robolectric as a user would and reads the results back from views,
 * toasts, dialogs and the clipboard. Before each test a local box-art server is started on images
 * from stubs/boxart/images, and its URL is stored under CoverArtManager's preference key, so cover
 * lookups hit it instead of the network. ROM loading, cover lookup and emulation finish
 * asynchronously, so helpers pump the paused main looper and poll with waitFor until the expected
 * text or toast appears. State the screen does not show, such as held buttons and stick values, is
 * read from the activity's private emu field by reflection. Text drawn by custom views is captured
 * by drawing them onto a canvas whose text calls Robolectric records.
 */
package de.solnolia.tornado64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import boxart.BoxArtServer;

/** Each job of MainActivity, used as a person would: taps, a picked file, the screen read back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One device id shared by the key and joystick helpers, so all gamepad input appears to come
     * from the same device.
     */
    private static final int PAD_ID = 7;
    /**
     * Gamepad plus joystick sources; gamepadKeyMappingLeavesOtherKeysAlone shows that the same key
     * from a keyboard source is ignored.
     */
    private static final int GAMEPAD = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private BoxArtServer boxArt;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port; baseUrl() reports the actual one.
        boxArt = BoxArtServer.start(0, new File("stubs/boxart/images"));
        // commit() writes synchronously, so the test server's URL is stored before the activity
        // exists and before any cover download reads the preference.
        RuntimeEnvironment.getApplication().getSharedPreferences(CoverArtManager.PREFS, Context.MODE_PRIVATE)
                .edit().putString(CoverArtManager.PREF_BOX_ART_URL, boxArt.baseUrl()).commit();
        // setup() runs the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The activity goes through its full shutdown before the server stops, so no cover request
        // is still aimed at it.
        controller.pause().stop().destroy();
        boxArt.stop();
    }

    @Test
    public void startsWithControlsDisabledUntilARomIsLoaded() {
        // screenText returns the strings the screen view draws, in order; with no ROM these are
        // the title and the load prompt.
        assertEquals(List.of("Tornado64 v0.20", "Load ROM – CPU/RDP initialization"), screenText(R.id.screen));
        // Every run, reset, pad and state control must stay disabled until a valid ROM is loaded.
        for (int id : new int[] {R.id.runPauseButton, R.id.resetButton, R.id.aButton, R.id.dpadView,
                R.id.analogStick, R.id.fullscreenAButton, R.id.saveStateButton, R.id.loadStateButton}) {
            assertFalse(view(id).isEnabled());
        }
    }

    @Test
    public void job01_opensRomFileOrReportsInvalidOne() throws Exception {
        open("Tornado Test.z64", TestRoms.gameRom("TORNADO TEST"));
        // The status starts with the ROM's internal name, then the picked file's name.
        assertTrue(text(R.id.statusText).startsWith("N64-ROM: TORNADO TEST\nFile: Tornado Test.z64"));
        assertTrue(view(R.id.runPauseButton).isEnabled());
        assertTrue(view(R.id.resetButton).isEnabled());
        assertTrue(view(R.id.aButton).isEnabled());
        assertEquals(List.of("N64 ROM LOADED", "TORNADO TEST"), screenText(R.id.screen));

        // 0x2000 zero bytes: the error quotes the first four bytes in hex, and the previous ROM's
        // controls and cover card are cleared.
        open("notes.txt", new byte[0x2000]);
        assertEquals("Invalid N64 ROM:\nUnbekanntes N64-ROM-Format: 00 00 00 00", text(R.id.statusText));
        assertFalse(view(R.id.aButton).isEnabled());
        assertEquals(View.GONE, view(R.id.coverCard).getVisibility());
    }

    @Test
    public void job02_opensRomsFromArchives() throws Exception {
        // A 7z with a single ROM loads at once without a chooser, and the "roms/" folder is
        // dropped from the shown file name.
        open("one.7z", TestRoms.sevenZ(tmp.getRoot(), "roms/First.z64", TestRoms.gameRom("FIRST")));
        assertTrue(text(R.id.statusText).startsWith("N64-ROM: FIRST\nFile: First.z64"));

        // Two ROMs in one archive open a chooser listing them in archive order.
        open("two.rar", TestRoms.rar("First.z64", TestRoms.gameRom("FIRST"), "Second.n64", TestRoms.gameRom("SECOND")));
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Select N64 ROM", dialogTitle(chooser));
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        assertEquals("Second.n64", chooser.getListView().getAdapter().getItem(1));
        // Clicking row 1 picks "Second.n64"; idle() runs the main-looper work the click posted
        // before the status is checked.
        shadowOf(chooser.getListView()).performItemClick(1);
        idle();
        assertTrue(text(R.id.statusText).startsWith("N64-ROM: SECOND"));

        // The loader's no-ROM message is shown under the "Could not load ROM:" prefix.
        open("none.zip", TestRoms.zip("readme.txt", new byte[10]));
        assertEquals("Could not load ROM:\nNo N64 ROM found in archive.", text(R.id.statusText));
    }

    @Test
    public void job03_coverCardFetchesCachesOrReportsMissingArt() throws Exception {
        // The cover is looked up by the file name without its extension, "Unknown Game", which the
        // stub server has no image for, so the cartridge placeholder stays.
        open("Unknown Game.z64", TestRoms.gameRom("UNKNOWN"));
        waitFor(() -> text(R.id.coverSource).equals("Cover unavailable · cartridge preview shown"));
        assertEquals(View.VISIBLE, view(R.id.coverPlaceholder).getVisibility());

        byte[] rom = TestRoms.gameRom("TORNADO TEST");
        open("Tornado Test.z64", rom);
        assertEquals(View.VISIBLE, view(R.id.coverCard).getVisibility());
        assertEquals("Tornado Test", text(R.id.coverTitle));
        // Recomputes the CRC32 over the whole file, as CoverArtManager.identify does, to predict
        // the upper-case eight-digit hex shown in the meta line.
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(rom);
        // "12 KiB" is the file length divided by 1024 with integer division; the CIC part shows
        // the unknown-CIC fallback text.
        assertEquals(String.format("USA  ·  12 KiB\nCRC32 %08X  ·  unknown (fallback 6102)", crc.getValue()),
                text(R.id.coverMeta));
        // This first success downloads the image and writes it as covers/<CRC32>.png in the app's
        // files dir.
        waitFor(() -> text(R.id.coverSource).equals("✓ Original cover found · saved for offline use"));
        assertEquals(View.VISIBLE, view(R.id.coverArtFrame).getVisibility());
        assertEquals(View.GONE, view(R.id.coverPlaceholder).getVisibility());
        assertNotNull(((ImageView) view(R.id.coverImage)).getDrawable());

        // With the server stopped, a cover can only come from that cached file, since the CRC32 of
        // the same bytes names the same file.
        boxArt.stop();
        open("Tornado Test.z64", rom);
        waitFor(() -> text(R.id.coverSource).equals("✓ Cover loaded from offline cache"));
        assertEquals(View.VISIBLE, view(R.id.coverArtFrame).getVisibility());
    }

    @Test
    public void job04_bootsTheRomsOwnIpl3ToTheGameEntry() throws Exception {
        // Runs the ROM's own boot code and waits for the toast that reports the game entry was
        // reached.
        bootTestRomToGameEntry();
        assertEquals("▶   Start Game Code", text(R.id.runPauseButton));
        assertTrue(text(R.id.runtimeStatus).contains("Boot: completed ✓ (real IPL3)"));
        assertEquals("BOOT COMPLETED", screenText(R.id.screen).get(0));
    }

    @Test
    public void job05_hleBootAfterIpl3Stopped() throws Exception {
        // The HALT boot code makes the real IPL3 stop, so the next tap takes the HLE path.
        runIpl3UntilItStops(TestRoms.HALT);

        tap(R.id.runPauseButton);
        assertEquals("HLE boot: 8192 bytes loaded. Game entry reached.", ShadowToast.getTextOfLatestToast());
        assertTrue(text(R.id.runtimeStatus).contains("Boot: completed ✓ (HLE)"));
    }

    @Test
    public void job06_runsAndPausesGameCodeShowingTheFramebuffer() throws Exception {
        // Starting game code switches both run/pause buttons to Pause, and the screen then
        // describes the framebuffer the game set up.
        bootTestRomToGameEntry();
        tap(R.id.runPauseButton);
        assertEquals("Ⅱ  Pause", text(R.id.fullscreenPauseButton));
        waitFor(() -> screenText(R.id.screen).contains("VI 320x240 RGBA16 @100000"));
        assertTrue(text(R.id.runtimeStatus).contains("Game code: running"));
        assertEquals("Ⅱ   Pause", text(R.id.runPauseButton));

        tap(R.id.fullscreenPauseButton);
        waitFor(() -> text(R.id.runPauseButton).equals("▶   Resume Game Code"));
        assertTrue(text(R.id.runtimeStatus).contains("Game code: ready/paused"));
        // An unchanged instruction count 100 ms after pausing shows the CPU has stopped executing,
        // not just the UI.
        long paused = emu().cpu().instructions();
        SystemClock.sleep(100);
        assertEquals(paused, emu().cpu().instructions());
    }

    @Test
    public void job07_coreResetStopsAndResetsTheCpu() throws Exception {
        bootTestRomToGameEntry();
        // Reset clears the instruction count to 0 and returns the button to starting the real IPL3
        // again.
        tap(R.id.resetButton);
        assertEquals(List.of("N64 CORE RESET", "TORNADO TEST"), screenText(R.id.screen));
        assertTrue(text(R.id.runtimeStatus).startsWith("Core: ready   Instructions: 0\nBoot: real IPL3 running/ready"));
        assertEquals("▶   Start real IPL3", text(R.id.runPauseButton));
    }

    @Test
    public void job08_touchButtonsSetControllerBits() throws Exception {
        open("Tornado Test.z64", TestRoms.gameRom("TORNADO TEST"));
        // Pairs of view id and the controller bit it must set; the fullscreen copies map to the
        // same bits as the normal buttons.
        int[][] buttons = {{R.id.aButton, 0x8000}, {R.id.bButton, 0x4000}, {R.id.startButton, 0x1000},
                {R.id.zButton, 0x2000}, {R.id.lButton, 0x0020}, {R.id.rButton, 0x0010},
                {R.id.cUpButton, 0x0008}, {R.id.cDownButton, 0x0004}, {R.id.cLeftButton, 0x0002},
                {R.id.cRightButton, 0x0001}, {R.id.fullscreenAButton, 0x8000}, {R.id.fullscreenBButton, 0x4000},
                {R.id.fullscreenCUpButton, 0x0008}, {R.id.fullscreenCDownButton, 0x0004},
                {R.id.fullscreenStartButton, 0x1000}};
        for (int[] b : buttons) {
            // (5, 5) lies inside each button; physicalButtons reads only held state, so the
            // release must bring the word back to 0.
            view(b[0]).dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, 5, 5));
            assertEquals(b[1], physicalButtons());
            view(b[0]).dispatchTouchEvent(motion(MotionEvent.ACTION_UP, 5, 5));
            assertEquals(0, physicalButtons());
        }
    }

    @Test
    public void job09_dpadPressesDirections() throws Exception {
        View dpad = view(R.id.dpadView);
        // Before a ROM is loaded the pad is disabled, and DPadView.onTouchEvent then returns
        // false.
        assertFalse(dpad.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, 70, 10)));
        open("Tornado Test.z64", TestRoms.gameRom("TORNADO TEST"));
        // Center and radius mirror DPadView's own math (0.45 of the smaller side); the view is
        // taken as square, since only its width is used.
        float c = dpad.getWidth() / 2f;
        float r = dpad.getWidth() * 0.45f;

        // 0.8 radii straight up is outside the 0.25 dead zone with dx = 0, so only up (0x0800,
        // button index 0) is pressed.
        dpad.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, c, c - 0.8f * r));
        assertEquals(0x0800, physicalButtons());
        assertTrue(emu().button(0));
        // At (0.6, 0.6) each axis exceeds 0.4142 times the other, so the diagonal presses down and
        // right together: 0x0400 | 0x0100.
        dpad.dispatchTouchEvent(motion(MotionEvent.ACTION_MOVE, c + 0.6f * r, c + 0.6f * r));
        assertEquals(0x0400 | 0x0100, physicalButtons());
        // 0.1 radii from center is inside the 0.25 dead zone, which releases every direction.
        dpad.dispatchTouchEvent(motion(MotionEvent.ACTION_MOVE, c + 0.1f * r, c));
        assertEquals(0, physicalButtons());
        dpad.dispatchTouchEvent(motion(MotionEvent.ACTION_MOVE, c - 0.8f * r, c));
        assertEquals(0x0200, physicalButtons());
        dpad.dispatchTouchEvent(motion(MotionEvent.ACTION_UP, c - 0.8f * r, c));
        assertEquals(0, physicalButtons());
        // The copied log records the current button word, which is 0000 after release.
        tap(R.id.copyLogButton);
        assertTrue(clipboard().contains(" btn=0000 "));
    }

    @Test
    public void job10_analogSticksMoveTheControllerStick() throws Exception {
        open("Tornado Test.z64", TestRoms.gameRom("TORNADO TEST"));
        for (int id : new int[] {R.id.analogStick, R.id.fullscreenAnalogStick}) {
            // The fullscreen stick only has a size once the fullscreen overlay is shown.
            if (id == R.id.fullscreenAnalogStick) tap(R.id.fullscreenButton);
            View stick = view(id);
            float c = stick.getWidth() / 2f;
            // Touching the right edge, past 0.42 of the width from center, gives X 80; half that
            // reach upward gives Y 40, so up is positive and the value scales with the offset.
            float limit = stick.getWidth() * 0.42f;
            stick.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, stick.getWidth(), c));
            assertEquals(80, emu().memory().controllerStickX8());
            assertEquals(0, emu().memory().controllerStickY8());
            stick.dispatchTouchEvent(motion(MotionEvent.ACTION_MOVE, c, c - 0.5f * limit));
            assertEquals(0, emu().memory().controllerStickX8());
            assertEquals(40, emu().memory().controllerStickY8());
            // Releasing the stick returns it to 0.
            stick.dispatchTouchEvent(motion(MotionEvent.ACTION_UP, c, c - 0.5f * limit));
            assertEquals(0, emu().memory().controllerStickY8());
        }
    }

    @Test
    public void job11_gamepadKeysAndJoystickAxes() throws Exception {
        open("Tornado Test.z64", TestRoms.gameRom("TORNADO TEST"));
        // A mapped gamepad key is consumed and switches the port status to the gamepad text.
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, GAMEPAD)));
        assertEquals(0x8000, physicalButtons());
        assertEquals("N64 Port 1: connected • Android gamepad active", text(R.id.gamepadStatus));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, GAMEPAD));
        assertEquals(0, physicalButtons());

        // X 0.5 gives 40 and Y -1 gives 80: Android's stick Y is negative upward, so it is
        // flipped, at 80 per full axis unit.
        assertTrue(activity.dispatchGenericMotionEvent(joystick(0.5f, -1f)));
        assertEquals(40, emu().memory().controllerStickX8());
        assertEquals(80, emu().memory().controllerStickY8());
    }

    @Test
    public void gamepadKeyMappingLeavesOtherKeysAlone() throws Exception {
        open("Tornado Test.z64", TestRoms.gameRom("TORNADO TEST"));
        // An unmapped gamepad key and a key from a keyboard go to the default handling.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_R2, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R2, GAMEPAD)));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_KEYBOARD)));
        assertEquals(0, physicalButtons());
        assertEquals("N64 Port 1: connected (Touch/PIF)", text(R.id.gamepadStatus));
        // Key code and expected bit: the face keys C, X, Y and Z map to the C buttons, and L2 maps
        // to Z (0x2000).
        int[][] keys = {{KeyEvent.KEYCODE_DPAD_UP, 0x0800}, {KeyEvent.KEYCODE_DPAD_DOWN, 0x0400},
                {KeyEvent.KEYCODE_DPAD_LEFT, 0x0200}, {KeyEvent.KEYCODE_DPAD_RIGHT, 0x0100},
                {KeyEvent.KEYCODE_BUTTON_B, 0x4000}, {KeyEvent.KEYCODE_BUTTON_C, 0x0001},
                {KeyEvent.KEYCODE_BUTTON_X, 0x0002}, {KeyEvent.KEYCODE_BUTTON_Y, 0x0008},
                {KeyEvent.KEYCODE_BUTTON_Z, 0x0004}, {KeyEvent.KEYCODE_BUTTON_L1, 0x0020},
                {KeyEvent.KEYCODE_BUTTON_R1, 0x0010}, {KeyEvent.KEYCODE_BUTTON_L2, 0x2000},
                {KeyEvent.KEYCODE_BUTTON_START, 0x1000}};
        for (int[] k : keys) {
            // Each key is released before the next, so every check sees exactly one bit.
            assertTrue(activity.onKeyDown(k[0], key(KeyEvent.ACTION_DOWN, k[0], GAMEPAD)));
            assertEquals(k[1], physicalButtons());
            assertTrue(activity.onKeyUp(k[0], key(KeyEvent.ACTION_UP, k[0], GAMEPAD)));
        }
        // Motion from a touch screen is not a stick.
        MotionEvent touch = joystick(1f, 1f);
        touch.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        assertFalse(activity.onGenericMotionEvent(touch));
        assertEquals(0, emu().memory().controllerStickX8());
    }

    @Test
    public void job12_fullscreenAndBackLeavesItFirst() {
        // Fullscreen hides the main scroll view and shows the overlay; the exit button restores
        // both.
        tap(R.id.fullscreenButton);
        assertEquals(View.VISIBLE, view(R.id.fullscreenOverlay).getVisibility());
        assertEquals(View.GONE, view(R.id.mainScroll).getVisibility());
        tap(R.id.fullscreenExitButton);
        assertEquals(View.GONE, view(R.id.fullscreenOverlay).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.mainScroll).getVisibility());

        tap(R.id.fullscreenButton);
        // The first Back only leaves fullscreen; only the second finishes the activity.
        pressBack();
        assertEquals(View.GONE, view(R.id.fullscreenOverlay).getVisibility());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void job13_infoDialogWithClickableLink() {
        tap(R.id.infoButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tornado64 Emulator v0.20", dialogTitle(dialog));
        TextView message = dialog.findViewById(android.R.id.message);
        // The message carries a URLSpan and a LinkMovementMethod, which together make the link
        // tappable.
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
        assertEquals("https://emulator.example", links[0].getURL());
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void job14_selfTestPassesAll() {
        tap(R.id.diagnoseButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("N64 Core Self-Test", dialogTitle(dialog));
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The full message is passed as the assertion text, so a failing self-test shows every
        // line.
        assertTrue(message, message.trim().endsWith("Result: 56/56 passed."));
    }

    @Test
    public void job15_copiesTheLog() throws Exception {
        open("Tornado Test.z64", TestRoms.gameRom("TORNADO TEST"));
        tap(R.id.copyLogButton);
        assertEquals("Log copied", ShadowToast.getTextOfLatestToast());
        String log = clipboard();
        // The log starts with the title, an underline and the core status, with the ROM status in
        // its own blank-line-separated block after it.
        assertTrue(log.startsWith("Tornado64 Emulator v0.20\n==============================\nCore: ready   Instructions: 0"));
        assertTrue(log.contains("\n\nN64-ROM: TORNADO TEST\n"));
        assertTrue(log.contains("\nRecent CPU trace:"));
    }

    @Test
    public void bootBudgetTimeoutOffersHleFallback() throws Exception {
        // The SPIN boot code never finishes, so the boot stops once 30,000,000 instructions have
        // run and offers the HLE fallback.
        runIpl3UntilItStops(TestRoms.SPIN);
        assertTrue(text(R.id.runtimeStatus).contains("Instructions: 30,000,000\nBoot: IPL3 stopped – HLE fallback ready"));
        assertEquals("IPL3 DIAGNOSTICS", screenText(R.id.screen).get(0));
    }

    // --- helpers -------------------------------------------------------------------------------

    /** Loads a ROM with the given boot code, runs it and waits for the HLE fallback offer. */
    private void bootTestRomToGameEntry() throws Exception {
        open("Tornado Test.z64", TestRoms.gameRom("TORNADO TEST"));
        tap(R.id.runPauseButton);
        waitForToast("Success: real IPL3 reached the game entry!");
    }

    private void runIpl3UntilItStops(int[] boot) throws Exception {
        // Builds a ROM from the given boot code and the RED_FRAME data, then waits until the real
        // IPL3 reports that it stopped.
        open("Stop.z64", TestRoms.rom("STOP", boot, TestRoms.RED_FRAME));
        tap(R.id.runPauseButton);
        waitForToast("IPL3 stopped. Tap again to use HLE fallback to game entry.");
        assertEquals("▶   HLE Boot to Entry", text(R.id.runPauseButton));
    }

    /**
     * Picks the file in the document picker and waits until the loader thread has reported: a
     * new status, or the chooser for several ROMs.
     */
    private void open(String name, byte[] content) throws Exception {
        // The file's name is what the activity shows as the picked name, so tests pick it to match
        // their assertions.
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), content);
        tap(R.id.openRomButton);
        // Robolectric records the picker intent instead of showing a picker; receiveResult answers
        // it with the file's URI as if the user had picked it.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The dialog check covers archives with several ROMs, where the status can stay on
        // "Loading " while the chooser waits.
        waitFor(() -> !text(R.id.statusText).startsWith("Loading ")
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Polls for up to 20 s and runs the main looper each round, so results that worker threads
     * post to it get delivered; a timeout prints the runtime status for diagnosis.
     */
    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out; status: " + text(R.id.runtimeStatus));
            // The short sleep lets background threads progress between polls without a busy loop.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Runs every task that is due on Robolectric's paused main looper.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private View view(int id) { return activity.findViewById(id); }

    private String text(int id) { return ((TextView) view(id)).getText().toString(); }

    private void tap(int id) {
        // performClick returns true only when a click listener ran, so a tap on a view without one
        // fails here.
        assertTrue(view(id).performClick());
        idle();
    }

    /** The lines the view draws, read off a canvas. */
    private List<String> screenText(int id) {
        // ShadowLegacyCanvas records each drawText call; only text is captured, in draw order, and
        // the bitmap size does not limit what is recorded.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        view(id).draw(canvas);
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) lines.add(shadow.getDrawnTextEvent(i).text);
        return lines;
    }

    private static String dialogTitle(Dialog dialog) {
        // AlertDialog's title lives in appcompat's alertTitle view, not in an Android framework
        // id.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private N64Emulator emu() throws Exception {
        // Reflection on the private field named "emu"; renaming that field breaks every test that
        // uses emu().
        Field field = MainActivity.class.getDeclaredField("emu");
        field.setAccessible(true);
        return (N64Emulator) field.get(activity);
    }

    /** Held buttons only, without the short-tap latches that a press arms. */
    private int physicalButtons() throws Exception {
        // Button index i maps to the i-th bit in the table: 0-3 are up, down, left, right (0x0800
        // to 0x0100), 4 is A (0x8000); up with right gives 0x0900.
        int word = 0;
        for (int i = 0; i < 14; i++) if (emu().button(i)) word |= new int[] {0x0800, 0x0400, 0x0200, 0x0100,
                0x8000, 0x4000, 0x1000, 0x2000, 0x0020, 0x0010, 0x0008, 0x0004, 0x0002, 0x0001}[i];
        return word;
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static MotionEvent motion(int action, float x, float y) {
        // A single-pointer touch at (x, y) with zero timestamps and no meta state.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /** A key event from a device with the given sources. */
    private static KeyEvent key(int action, int code, int sources) {
        // The event carries PAD_ID and the sources; the shadowed InputDevice makes getDevice()
        // report the same sources, so device-based checks agree with the event.
        KeyEvent event = new KeyEvent(0, 0, action, code, 0, 0, PAD_ID, 0, 0, sources);
        shadowOf(event).setDevice(new InputDevice.Builder().setId(PAD_ID).setSources(sources).build());
        return event;
    }

    private static MotionEvent joystick(float x, float y) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_X, x);
        coords[0].setAxisValue(MotionEvent.AXIS_Y, y);
        // A one-pointer ACTION_MOVE from PAD_ID with joystick source, carrying only the X and Y
        // axis values.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1f, 1f, PAD_ID, 0,
                InputDevice.SOURCE_JOYSTICK, 0);
    }

    private void pressBack() {
        // Sends both the press and the release of Back, then idles so any posted work runs before
        // the test checks.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
