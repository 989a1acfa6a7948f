/*
 * Runs an N64 emulator inside one Android screen. A picked file is read on a background thread
 * into ROM candidates, and the chosen candidate becomes the current emulator, with its cover
 * details shown beside it. The run button starts a separate CPU thread that executes the emulator
 * in slices and posts status redraws to the UI thread. Boot first runs the cartridge's IPL3 under
 * an instruction budget, and a high-level boot is offered when that stalls. Touch buttons, the
 * D-pad, the sticks and Android gamepads all feed button indices or stick values into whichever
 * emulator is current. Because the CPU thread shares emu, runRequested and cpuThread with the UI,
 * stopCpu must run before the emulator is replaced or reset.
 */
package de.solnolia.tornado64;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * Receives D-pad and analog-stick callbacks directly and forwards them to the current emulator as
 * N64 button indices or stick values.
 */
public class MainActivity extends AppCompatActivity implements DPadView.Listener, AnalogStickView.Listener {
    // N64 controller button indices passed to the emulator.
    private static final int DU=0, DD=1, DL=2, DR=3, A=4, B=5, START=6, Z=7, L=8, RB=9, CU=10, CD=11, CL=12, CR=13;

    /**
     * Opens the document picker for any MIME type; a cancelled pick delivers a null uri, which is
     * ignored.
     */
    private final ActivityResultLauncher<String[]> picker =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
                if (uri != null) load(uri);
            });

    /**
     * Volatile because the CPU thread reads it each loop pass and stops as soon as it no longer
     * refers to the emulator that thread was started with.
     */
    private volatile N64Emulator emu;
    private TextView status, runtimeStatus, gamepadStatus;
    private N64Screen screen, fullscreenScreen;
    private Button runPauseButton, resetButton;
    private Button fullscreenPauseButton, saveStateButton, loadStateButton;
    private View coverCard, coverPlaceholder, coverArtFrame, fullscreenOverlay, mainScroll;
    private ImageView coverImage;
    private TextView coverTitle, coverMeta, coverSource;
    private CoverArtManager coverArtManager;
    private DPadView dpad;
    private AnalogStickView analog, fullscreenAnalog;
    /**
     * runRequested is the only signal the UI sends to end cpuProbeLoop; cpuThread is kept so
     * stopCpu can join it.
     */
    private volatile Thread cpuThread;
    private volatile boolean runRequested;
    /**
     * Identifies the ROM whose cover is on screen; cover callbacks compare against it and drop
     * results for any ROM that is no longer shown.
     */
    private volatile String activeCoverCrc = "";
    /**
     * Guards enterFullscreen and exitFullscreen so repeated taps or back presses do nothing extra.
     */
    private boolean fullscreen;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Content is drawn edge to edge, so the insets listener below pads mainScroll by the
        // system bar sizes to keep controls out from under the bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_main);
        mainScroll = findViewById(R.id.mainScroll);
        fullscreenOverlay = findViewById(R.id.fullscreenOverlay);
        status = findViewById(R.id.statusText);
        runtimeStatus = findViewById(R.id.runtimeStatus);
        gamepadStatus = findViewById(R.id.gamepadStatus);
        coverCard = findViewById(R.id.coverCard);
        coverPlaceholder = findViewById(R.id.coverPlaceholder);
        coverArtFrame = findViewById(R.id.coverArtFrame);
        coverImage = findViewById(R.id.coverImage);
        coverTitle = findViewById(R.id.coverTitle);
        coverMeta = findViewById(R.id.coverMeta);
        coverSource = findViewById(R.id.coverSource);
        coverArtManager = new CoverArtManager(this);
        screen = findViewById(R.id.screen);
        fullscreenScreen = findViewById(R.id.fullscreenScreen);
        runPauseButton = findViewById(R.id.runPauseButton);
        resetButton = findViewById(R.id.resetButton);
        fullscreenPauseButton = findViewById(R.id.fullscreenPauseButton);
        saveStateButton = findViewById(R.id.saveStateButton);
        loadStateButton = findViewById(R.id.loadStateButton);
        dpad = findViewById(R.id.dpadView);
        analog = findViewById(R.id.analogStick);
        fullscreenAnalog = findViewById(R.id.fullscreenAnalogStick);

        ViewCompat.setOnApplyWindowInsetsListener(mainScroll, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        // Asks for an immediate insets pass so the padding is applied before the first layout, not
        // only after the next insets change.
        ViewCompat.requestApplyInsets(mainScroll);
        dpad.setListener(this);
        analog.setListener(this);
        fullscreenAnalog.setListener(this);

        findViewById(R.id.openRomButton).setOnClickListener(v -> picker.launch(new String[]{"*/*"}));
        runPauseButton.setOnClickListener(v -> toggleRun());
        fullscreenPauseButton.setOnClickListener(v -> toggleRun());
        resetButton.setOnClickListener(v -> resetCore());
        findViewById(R.id.fullscreenButton).setOnClickListener(v -> enterFullscreen());
        findViewById(R.id.fullscreenExitButton).setOnClickListener(v -> exitFullscreen());
        findViewById(R.id.infoButton).setOnClickListener(v -> showInfo());

        // The self-test report is built when the button is tapped, on the UI thread, before the
        // dialog appears.
        findViewById(R.id.diagnoseButton).setOnClickListener(v -> new AlertDialog.Builder(this)
            .setTitle("N64 Core Self-Test")
            .setMessage(N64SelfTest.run())
            .setPositiveButton("OK", null)
            .show());
            
        findViewById(R.id.copyLogButton).setOnClickListener(v -> copyLogToClipboard());
        saveStateButton.setEnabled(false);
        loadStateButton.setEnabled(false);
        // Each on-screen button drives one N64 button index; the fullscreen overlay repeats only a
        // subset of them.
        bindTouch(findViewById(R.id.aButton), A);
        bindTouch(findViewById(R.id.bButton), B);
        bindTouch(findViewById(R.id.startButton), START);
        bindTouch(findViewById(R.id.zButton), Z);
        bindTouch(findViewById(R.id.lButton), L);
        bindTouch(findViewById(R.id.rButton), RB);
        bindTouch(findViewById(R.id.cUpButton), CU);
        bindTouch(findViewById(R.id.cDownButton), CD);
        bindTouch(findViewById(R.id.cLeftButton), CL);
        bindTouch(findViewById(R.id.cRightButton), CR);
        bindTouch(findViewById(R.id.fullscreenAButton), A);
        bindTouch(findViewById(R.id.fullscreenBButton), B);
        bindTouch(findViewById(R.id.fullscreenCUpButton), CU);
        bindTouch(findViewById(R.id.fullscreenCDownButton), CD);
        bindTouch(findViewById(R.id.fullscreenStartButton), START);
        // Controls stay disabled until installRom succeeds, so no input can be sent while no
        // emulator exists.
        refreshControllerEnabled(false);
    }

    /**
     * ACTION_DOWN presses the button and ACTION_UP or ACTION_CANCEL releases it, so a gesture
     * stolen by a parent still lets go; returning true for every action keeps the whole gesture on
     * this view.
     */
    private void bindTouch(View v, int bid){ v.setOnTouchListener((view,e)->{
        int a=e.getActionMasked(); if(a==MotionEvent.ACTION_DOWN){setButton(bid,true); return true;}
        if(a==MotionEvent.ACTION_UP||a==MotionEvent.ACTION_CANCEL){setButton(bid,false); view.performClick(); return true;} return true; }); }

    /**
     * Stops the CPU and clears the cover before reading, so the old emulator is idle while the new
     * file loads; the display name is looked up on the UI thread and the bytes are parsed on the
     * N64-ROM-loader thread.
     */
    private void load(Uri uri) {
        stopCpu(); activeCoverCrc = ""; coverCard.setVisibility(View.GONE); String name=displayName(uri); status.setText("Loading " + name + " …");
        new Thread(() -> {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                List<ArchiveRomLoader.RomCandidate> candidates = ArchiveRomLoader.load(in, name);
                runOnUiThread(()->chooseCandidate(candidates));
            } catch (Throwable t) { runOnUiThread(()->status.setText("Could not load ROM:\n"+t.getMessage())); }
        },"N64-ROM-loader").start();
    }

    /**
     * A null or empty list returns without touching the status text; one candidate is installed
     * directly, and several open a chooser whose tapped index selects the candidate.
     */
    private void chooseCandidate(List<ArchiveRomLoader.RomCandidate> candidates) {
        if (candidates == null || candidates.isEmpty()) return;
        if (candidates.size() == 1) { installRom(candidates.get(0)); return; }
        String[] names = new String[candidates.size()];
        for (int i = 0; i < names.length; i++) names[i] = candidates.get(i).displayName();
        new AlertDialog.Builder(this).setTitle("Select N64 ROM")
                .setItems(names, (d,which)->installRom(candidates.get(which))).show();
    }

    /**
     * Replaces the current emulator; if the constructor or cover identification throws, the catch
     * clears emu, the cover and the controls so no half-built emulator stays active.
     */
    private void installRom(ArchiveRomLoader.RomCandidate candidate) {
        try {
            emu = new N64Emulator(candidate.data, candidate.displayName());
            showCover(coverArtManager.identify(candidate.data, emu.rom(), candidate.displayName()));
            runPauseButton.setEnabled(true); resetButton.setEnabled(true); fullscreenPauseButton.setEnabled(true); refreshControllerEnabled(true);
            gamepadStatus.setText("N64 Port 1: connected (Touch/PIF)");
            screen.setStatus("N64 ROM LOADED", emu.rom().internalName()); fullscreenScreen.setStatus("N64 ROM LOADED", emu.rom().internalName());
            runPauseButton.setText("▶   Start real IPL3"); updateStatus();
        } catch (Throwable t) { emu=null; activeCoverCrc=""; coverCard.setVisibility(View.GONE); refreshControllerEnabled(false); status.setText("Invalid N64 ROM:\n"+t.getMessage()); }
    }

    /**
     * activeCoverCrc is set before the asynchronous lookup starts, so callbacks can tell whether
     * this ROM is still the one on screen; the placeholder stays visible until a bitmap arrives.
     */
    private void showCover(CoverArtManager.Metadata meta) {
        activeCoverCrc = meta.crc32;
        coverCard.setVisibility(View.VISIBLE);
        coverImage.setImageDrawable(null);
        coverArtFrame.setVisibility(View.GONE);
        coverPlaceholder.setVisibility(View.VISIBLE);
        coverTitle.setText(meta.displayTitle);
        coverMeta.setText(meta.region + "  ·  " + meta.romKiB + " KiB\nCRC32 " + meta.crc32 + "  ·  " + meta.cic);
        coverSource.setText("Searching for original box art …");

        coverArtManager.loadCover(meta, new CoverArtManager.Callback() {
            @Override public void onLoaded(Bitmap bitmap, boolean fromCache) {
                runOnUiThread(() -> {
                    // Callbacks are moved to the UI thread and then ignored if another ROM has
                    // since been loaded or the activity is going away.
                    if (!meta.crc32.equals(activeCoverCrc) || isFinishing() || isDestroyed()) return;
                    showFittedCover(bitmap);
                    coverSource.setText(fromCache
                            ? "✓ Cover loaded from offline cache"
                            : "✓ Original cover found · saved for offline use");
                });
            }

            @Override public void onNotFound() {
                runOnUiThread(() -> {
                    if (!meta.crc32.equals(activeCoverCrc) || isFinishing() || isDestroyed()) return;
                    coverSource.setText("Cover unavailable · cartridge preview shown");
                });
            }
        });
    }

    /**
     * Fits the bitmap in 136 dp wide by 134 dp (portrait-like, aspect below 0.90) or 148 dp high,
     * keeping its aspect. Example at density 2: a 500×700 bitmap has aspect 0.714, so scale =
     * min(136/500, 134/700) = 0.1914. Content is 191×268 px, and the 4 dp border makes the frame
     * 199×276 px.
     */
    private void showFittedCover(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) return;
        float density = getResources().getDisplayMetrics().density;
        float aspect = (float) bitmap.getWidth() / bitmap.getHeight();
        float maxWidthDp = 136f;
        float maxHeightDp = aspect < 0.90f ? 134f : 148f;
        float scale = Math.min(maxWidthDp / bitmap.getWidth(), maxHeightDp / bitmap.getHeight());
        // Math.max(1, …) keeps each side at least one pixel even for extreme aspect ratios.
        int contentWidth = Math.max(1, Math.round(bitmap.getWidth() * scale * density));
        int contentHeight = Math.max(1, Math.round(bitmap.getHeight() * scale * density));
        int frameWidth = contentWidth + Math.round(4f * density);
        int frameHeight = contentHeight + Math.round(4f * density);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(frameWidth, frameHeight, android.view.Gravity.CENTER);
        coverArtFrame.setLayoutParams(params);
        coverImage.setImageBitmap(bitmap);
        coverPlaceholder.setVisibility(View.GONE);
        coverArtFrame.setVisibility(View.VISIBLE);
    }

    /**
     * The emulator is read once into e, so a concurrent load cannot swap it out partway through.
     * Before the game entry is reached, a halt or boot problem makes this tap run the high-level
     * boot synchronously on the UI thread, and no CPU thread starts.
     */
    private void toggleRun(){ N64Emulator e=emu; if(e==null)return;
        if(runRequested){stopCpu(); updateStatus(); return;}
        if(!e.cpu().entryReached() && (e.isHalted()||e.cpu().hasBootProblem())){
            int bytes=e.hleBootToGameEntry(); updateStatus();
            Toast.makeText(this,"HLE boot: "+bytes+" bytes loaded. Game entry reached.",Toast.LENGTH_LONG).show(); return; }
        // A halt after the game entry cannot be resumed; only Core Reset clears it.
        if(e.isHalted()){Toast.makeText(this,"Game code stopped at an unsupported CPU/hardware operation. Press Core Reset.",Toast.LENGTH_LONG).show(); return;}
        // A milestone pause at the game entry must be cleared first, or the new loop would exit at
        // once on its milestonePaused check.
        if(e.cpu().milestonePaused()&&e.cpu().entryReached()) e.cpu().resumeFromMilestone();
        runRequested=true; runPauseButton.setText("Ⅱ   Pause"); fullscreenPauseButton.setText("Ⅱ  Pause");
        cpuThread=new Thread(()->cpuProbeLoop(e),"Tornado64-R4300i"); cpuThread.start(); }
    /**
     * Before the entry, the loop runs 20,000-instruction slices with a 30,000,000 budget and
     * redraws every 80 ms. After the entry, slices are 50,000, the budget is unlimited and redraws
     * come every 250 ms.
     */
    private void cpuProbeLoop(N64Emulator e){ final boolean runningGame=e.cpu().entryReached();
        final long budget=runningGame?Long.MAX_VALUE:30_000_000L; final long uiInterval=runningGame?250_000_000L:80_000_000L;
        long retired=0, last=0;
        // The loop ends when a pause is requested, the emulator is replaced, the CPU halts, a
        // milestone pause occurs, or the budget runs out.
        while(runRequested && emu==e && !e.isHalted() && !e.cpu().milestonePaused() && retired<budget){
            retired+=e.runSlice(runningGame?50_000:20_000); long now=System.nanoTime();
            if(now-last>uiInterval){last=now; runOnUiThread(this::updateStatus);} }
        // A timeout is recorded only when the budget alone ended the loop, so a pause, halt or
        // milestone stop before entry is never marked as a timeout.
        if(!e.isHalted()&&!e.cpu().entryReached()&&!e.cpu().milestonePaused()&&retired>=budget)
            e.cpu().markBootTimeout("Real IPL3: 30 million instructions without reaching game entry");
        // The pair of checks picks the toast: reaching the entry wins, then a boot failure
        // offering the fallback, then a diagnostic stop.
        runRequested=false; e.pause(); runOnUiThread(()->{updateRunButtonText(e); updateStatus();
            if(e.cpu().entryReached()&&e.cpu().milestonePaused())
                Toast.makeText(this,e.cpu().hleBoot()
            ?"Game entry reached through HLE. Tap again to run game code."
            :"Success: real IPL3 reached the game entry!",Toast.LENGTH_LONG).show();
            else if(!e.cpu().entryReached()&&(e.cpu().hasBootProblem()||e.isHalted()))
                Toast.makeText(this,"IPL3 stopped. Tap again to use HLE fallback to game entry.",Toast.LENGTH_LONG).show();
            else if(e.cpu().hasDiagnosticStop())
                Toast.makeText(this,"Diagnostic pause: "+e.cpu().diagnosticStop(),Toast.LENGTH_LONG).show();
        }); }
    /**
     * Chooses the label for the next tap, in the same priority toggleRun uses. The fullscreen
     * button only ever switches back to Start, since its Pause label comes from toggleRun.
     */
    private void updateRunButtonText(N64Emulator e){ if(e==null){runPauseButton.setText("▶   Start CPU"); fullscreenPauseButton.setText("▶  Start"); return;}
        if(!e.cpu().entryReached()&&(e.cpu().hasBootProblem()||e.isHalted())){runPauseButton.setText("▶   HLE Boot to Entry");}
        else if(e.cpu().entryReached()&&e.cpu().milestonePaused()) runPauseButton.setText("▶   Start Game Code");
        else if(!e.cpu().entryReached()) runPauseButton.setText("▶   Start real IPL3");
        else runPauseButton.setText("▶   Resume Game Code");
        fullscreenPauseButton.setText("▶  Start");
    }
    /**
     * The CPU thread is joined: pause() ends its slice at the next instruction, so no old loop
     * runs on beside a new thread or during a reset.
     */
    private void stopCpu(){runRequested=false; N64Emulator e=emu;if(e!=null)e.pause(); Thread t=cpuThread; if(t!=null) try{t.join();}catch(InterruptedException ie){Thread.currentThread().interrupt();} updateRunButtonText(e);}
    /**
     * The CPU is stopped before reset so the CPU thread never runs while the emulator state is
     * cleared; with no ROM loaded, only the stop happens.
     */
    private void resetCore(){stopCpu(); N64Emulator e=emu; if(e==null)return; e.reset(); updateRunButtonText(e); updateStatus(); screen.setStatus("N64 CORE RESET", e.rom().internalName()); fullscreenScreen.setStatus("N64 CORE RESET", e.rom().internalName());}
    /**
     * Builds boot and game labels from the entry, halt, boot-problem and runRequested states read
     * at call time.
     */
    private void updateStatus(){N64Emulator e=emu;if(e==null)return; long n=e.cpu().instructions(); String boot=e.cpu().entryReached()?("completed ✓"+(e.cpu().hleBoot()?" (HLE)":" (real IPL3)")):(e.cpu().hasBootProblem()||e.isHalted()?"IPL3 stopped – HLE fallback ready":"real IPL3 running/ready"); String game=!e.cpu().entryReached()?"waiting for boot":e.isHalted()?"HALT":runRequested?"running":"ready/paused";
        // Locale.ROOT grouping renders 1234567 instructions as "1,234,567" whatever the device
        // language is.
        runtimeStatus.setText("Core: " + (e.isHalted()?"HALT":(runRequested?"running":"ready")) + "   Instructions: " + String.format(Locale.ROOT,"%,d",n) + "\nBoot: " + boot + "   |   Game code: " + game + "\nPhase: " + e.runtimePhase() + "\nController: PIF Port 1 connected   Joybus Reads=" + e.memory().pifControllerReadCount() + "\nRDP: Cmd=" + e.memory().rdp().commandCount() + " TexRect=" + e.memory().rdp().texRectCount() + " Tri=" + e.memory().rdp().triangleCount() + " TMEM=" + e.memory().rdp().tmemBytesLoaded() + "B GFX-Tasks=" + e.memory().rspGfxStartCount());
        // The first matching case picks the screen title. A halt before the entry reports IPL3
        // diagnostics and one after it reports CPU HALT. The button text is rewritten only when
        // not running, so the Pause label stays while the CPU thread is active.
        status.setText(e.diagnostics()); screen.refreshFrom(e.memory()); fullscreenScreen.refreshFrom(e.memory()); String t,sub; if(e.isHalted()&&!e.cpu().entryReached()){t="IPL3 DIAGNOSTICS";sub="HLE fallback is now available";} else if(e.isHalted()){t="CPU HALT";sub="Address/opcode diagnostics below";} else if(e.cpu().hasDiagnosticStop()){t="CPU DIAGNOSTICS";sub=e.cpu().diagnosticStop();} else if(e.cpu().entryReached()&&runRequested){t="GAME CODE RUNNING";sub="PIF Controller Port 1 connected";} else if(e.cpu().entryReached()&&e.cpu().milestonePaused()){t="BOOT COMPLETED";sub="Game code ready • Controller Port 1 connected";} else if(e.cpu().entryReached()){t="GAME CODE PAUSED";sub="Controller Port 1 connected";} else if(e.cpu().hasBootProblem()){t="IPL3 DIAGNOSTICS";sub="HLE fallback is now available";} else if(runRequested){t="R4300i / IPL3 RUNNING";sub=e.rom().internalName();} else {t="N64 ROM LOADED";sub=e.rom().internalName();} screen.setStatus(t,sub); fullscreenScreen.setStatus(t,sub); if(!runRequested)updateRunButtonText(e);}
    /**
     * This id list must match the views passed to bindTouch, or some buttons would stay enabled
     * with no ROM or disabled after one loads.
     */
    private void refreshControllerEnabled(boolean enabled){int[] ids={R.id.aButton,R.id.bButton,R.id.startButton,R.id.zButton,R.id.lButton,R.id.rButton,R.id.cUpButton,R.id.cDownButton,R.id.cLeftButton,R.id.cRightButton,R.id.fullscreenAButton,R.id.fullscreenBButton,R.id.fullscreenCUpButton,R.id.fullscreenCDownButton,R.id.fullscreenStartButton}; for(int id:ids)findViewById(id).setEnabled(enabled); dpad.setEnabled(enabled); analog.setEnabled(enabled); fullscreenAnalog.setEnabled(enabled);}
    /**
     * All four directions are sent on every change, so releasing one direction also clears its
     * button.
     */
    @Override public void onDPadChanged(boolean up,boolean down,boolean left,boolean right){setButton(DU,up);setButton(DD,down);setButton(DL,left);setButton(DR,right);} 
    /**
     * Stick values go to the emulator unchanged; with no ROM loaded they are dropped.
     */
    @Override public void onStick(float x,float y){N64Emulator e=emu;if(e!=null)e.setStick(x,y);} 
    private void setButton(int b,boolean d){N64Emulator e=emu;if(e!=null)e.setButton(b,d);} 

    /**
     * Only gamepad or joystick devices are mapped; other keyboards and unmapped keys fall through
     * to the default handling.
     */
    @Override public boolean onKeyDown(int code, KeyEvent event){ if(!isGamepad(event.getDevice()))return super.onKeyDown(code,event); int b=mapKey(code); if(b>=0){setButton(b,true); gamepadStatus.setText("N64 Port 1: connected • Android gamepad active"); return true;} return super.onKeyDown(code,event);} 
    @Override public boolean onKeyUp(int code, KeyEvent event){ if(!isGamepad(event.getDevice()))return super.onKeyUp(code,event); int b=mapKey(code); if(b>=0){setButton(b,false); return true;} return super.onKeyUp(code,event);} 
    /**
     * Joystick move events pass AXIS_X and AXIS_Y unconverted to the same setStick used by the
     * touch sticks.
     */
    @Override public boolean onGenericMotionEvent(MotionEvent event){ if((event.getSource()&InputDevice.SOURCE_JOYSTICK)==InputDevice.SOURCE_JOYSTICK && event.getAction()==MotionEvent.ACTION_MOVE){ N64Emulator e=emu; if(e!=null)e.setStick(event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y)); gamepadStatus.setText("N64 Port 1: connected • Android gamepad active"); return true;} return super.onGenericMotionEvent(event);} 
    /**
     * A device counts as a gamepad if it reports either the gamepad or the joystick source bits.
     */
    private static boolean isGamepad(InputDevice d){ return d!=null&&((d.getSources()&InputDevice.SOURCE_GAMEPAD)==InputDevice.SOURCE_GAMEPAD||(d.getSources()&InputDevice.SOURCE_JOYSTICK)==InputDevice.SOURCE_JOYSTICK); }
    /**
     * Face buttons X, Y, C and Z become C-left, C-up, C-right and C-down, and L2 becomes Z; any
     * other key returns -1, which the callers treat as unmapped.
     */
    private static int mapKey(int k){ switch(k){case KeyEvent.KEYCODE_DPAD_UP:return DU;case KeyEvent.KEYCODE_DPAD_DOWN:return DD;case KeyEvent.KEYCODE_DPAD_LEFT:return DL;case KeyEvent.KEYCODE_DPAD_RIGHT:return DR;case KeyEvent.KEYCODE_BUTTON_A:return A;case KeyEvent.KEYCODE_BUTTON_B:return B;case KeyEvent.KEYCODE_BUTTON_C:return CR;case KeyEvent.KEYCODE_BUTTON_X:return CL;case KeyEvent.KEYCODE_BUTTON_Y:return CU;case KeyEvent.KEYCODE_BUTTON_Z:return CD;case KeyEvent.KEYCODE_BUTTON_L1:return L;case KeyEvent.KEYCODE_BUTTON_R1:return RB;case KeyEvent.KEYCODE_BUTTON_L2:return Z;case KeyEvent.KEYCODE_BUTTON_START:return START;default:return -1;}}
    /**
     * Prefers the provider's display name. If the query fails or has no such column, it uses the
     * last path segment, then "game.z64"; query exceptions are swallowed so naming never stops a
     * load.
     */
    private String displayName(Uri uri){try(Cursor c=getContentResolver().query(uri,new String[]{android.provider.OpenableColumns.DISPLAY_NAME},null,null,null)){if(c!=null&&c.moveToFirst()){int i=c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);if(i>=0)return c.getString(i);}}catch(Exception ignored){} String p=uri.getLastPathSegment(); return p==null?"game.z64":p;} 
    
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Combines the runtime summary and the diagnostics text into one plain-text clip; with no
     * clipboard service it only shows a toast.
     */
    private void copyLogToClipboard() {
        StringBuilder log = new StringBuilder();
        log.append("Tornado64 Emulator v0.20\n==============================\n");
        if (runtimeStatus != null) log.append(runtimeStatus.getText()).append("\n\n");
        if (status != null) log.append(status.getText());
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) { Toast.makeText(this, "Clipboard unavailable", Toast.LENGTH_SHORT).show(); return; }
        clipboard.setPrimaryClip(ClipData.newPlainText("Tornado64 Log", log.toString()));
        Toast.makeText(this, "Log copied", Toast.LENGTH_SHORT).show();
    }

    /**
     * The span range is located by searching the message for the link text. The movement method is
     * set after show() because the dialog's message view exists only once it is shown, and without
     * it the link would not respond to taps.
     */
    private void showInfo() {
        String messageText = "Nintendo64 Emulator for Android\n© Sample Author, Sample Software\nhttps://emulator.example";
        SpannableString message = new SpannableString(messageText);
        int linkStart = messageText.lastIndexOf("https://emulator.example");
        int linkEnd = linkStart + "https://emulator.example".length();
        message.setSpan(new URLSpan("https://emulator.example"), linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Tornado64 Emulator v0.20").setMessage(message).setPositiveButton("OK", null).create();
        dialog.show();
        TextView linkText = dialog.findViewById(android.R.id.message);
        if (linkText != null) { linkText.setMovementMethod(LinkMovementMethod.getInstance()); linkText.setLinksClickable(true); }
    }
    /**
     * Swaps the main scroll view for the overlay and hides the system bars; a swipe brings them
     * back briefly without leaving fullscreen.
     */
    private void enterFullscreen() { if(fullscreen) return; fullscreen=true; fullscreenOverlay.setVisibility(View.VISIBLE); mainScroll.setVisibility(View.GONE); WindowInsetsControllerCompat c=WindowCompat.getInsetsController(getWindow(),getWindow().getDecorView()); c.hide(WindowInsetsCompat.Type.systemBars()); c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); }
    private void exitFullscreen(){ if(!fullscreen) return; fullscreen=false; fullscreenOverlay.setVisibility(View.GONE); mainScroll.setVisibility(View.VISIBLE); WindowInsetsControllerCompat c=WindowCompat.getInsetsController(getWindow(),getWindow().getDecorView()); c.show(WindowInsetsCompat.Type.systemBars()); }
    /**
     * Back first leaves fullscreen and only closes the activity when already in the normal layout.
     */
    @Override public void onBackPressed(){ if(fullscreen)exitFullscreen(); else super.onBackPressed(); }
    /**
     * Clearing activeCoverCrc makes any pending cover callback drop its result; stopCpu then joins
     * the CPU thread before the activity is torn down.
     */
    @Override protected void onDestroy(){activeCoverCrc=""; if(coverArtManager!=null)coverArtManager.shutdown(); stopCpu(); super.onDestroy();}
}
