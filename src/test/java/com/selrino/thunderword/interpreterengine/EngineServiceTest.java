/*
 * Runs the engine service end to end under Robolectric, with the native engine library loaded from
 * java.library.path. startService prepares storage and static state and waits for setupStage 23;
 * blorb and launch build a one-picture story and start it; stopService stops a running story
 * before destroying the service. Tests check picture extraction, the first screen's windows, stop
 * codes, a missing library, thread shutdown, crash chunks and a broken Blorb index. All waiting
 * goes through waitFor, which idles the main looper between polls so posts to it are delivered.
 * Other test classes reuse startService, stopService, waitFor, blorb and PNG.
 */
package com.selrino.thunderword.interpreterengine;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.commands.TokenValue;
import com.selrino.thunderword.EngineState;
import com.selrino.thunderword.SharedState;
import com.selrino.thunderword.StateHolder;
import com.selrino.thunderword.a.IndexHolder;
import com.selrino.thunderword.apperror.EventAppErrorCrash;
import com.selrino.thunderword.apperror.EventAppErrorFinalReport;
import com.selrino.thunderword.config.PathConfig;
import com.selrino.thunderword.config.Paths;
import com.selrino.thunderword.config.Settings;
import com.selrino.thunderword.enginestate.EngineReturnEvent;
import com.selrino.thunderword.enginestate.InvokeEngineEvent;
import com.selrino.thunderword.keys.RemGlkScreenEvent;
import com.selrino.thunderword.storylaunch.StoryLauncher;
import com.selrino.thunderword.window.GlkWindow;
import com.selrino.thunderword.window.WindowState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The engine service loads the native engine stand-in, runs a story through it and stops it. */
@RunWith(RobolectricTestRunner.class)
public class EngineServiceTest {

    /**
     * A small PNG file held as Base64, with flag 0 being Base64.DEFAULT; tests compare the
     * extracted picture file with these bytes.
     */
    public static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);

    private ServiceController<InterpreterEngineService> service;
    /**
     * Copy-on-write so the test thread can read the list while other threads append to it.
     */
    final List<Object> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void on(EngineEvent e) { events.add(e); }

    @Subscribe
    public void on(EngineReturnEvent e) { events.add(e); }

    /** Starts the service as the app does and waits for its engine setup. */
    public static ServiceController<InterpreterEngineService> startService() throws Exception {
        new File("/sdcard/storyGames0").mkdirs();
        new File(Paths.blorbDir).mkdirs();
        // Each static value here may have been changed by an earlier test; resetting them before
        // create gives each service the same starting point.
        SharedState.storagePermissionConfirmed = true;
        StateHolder.runState.state = 0;
        EchoState.interpreter.engineShutdownStopIssued = false;
        PathConfig.lastScanTime = 0;
        // where Android unpacks the app's native libraries: here, where the build puts them
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path").split(":")[0];
        // create() then startCommand(0, 1) runs onCreate and then onStartCommand with no flags and
        // start id 1.
        ServiceController<InterpreterEngineService> s = Robolectric.buildService(InterpreterEngineService.class, new Intent()).create().startCommand(0, 1);
        final InterpreterEngineService ies = s.get();
        // setupStage 23 is the value the service's setup reaches; waitFor fails after ten seconds
        // if it is never reached.
        waitFor(new Callable<Boolean>() { public Boolean call() { return ies.setupStage == 23; } });
        return s;
    }

    /** Stops a running story and the service. */
    public static void stopService(ServiceController<InterpreterEngineService> s) throws Exception {
        // State 2 is a running story; in any other state only the destroy is needed.
        if (StateHolder.runState.state == 2) {
            // the engine answers once it runs: only then is it stopped
            final NativeEngineHolder engine = EngineState.nativeEngine;
            final int before = engine.messageCount;
            EventBus.getDefault().post(new RemGlkScreenEvent());
            waitFor(new Callable<Boolean>() { public Boolean call() { return engine.messageCount > before; } });
            engine.shutdownEngine();
            // State 3 is the stopped state the tests wait for after shutdownEngine.
            waitFor(new Callable<Boolean>() { public Boolean call() { return StateHolder.runState.state == 3; } });
        }
        s.destroy();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The ten-second deadline runs from the first call and fails through assertTrue; each
        // round idles the main looper and sleeps 20 ms so posted work and other threads can
        // progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A Blorb holding one picture, number 1, of the given chunk type and data. */
    public static File blorb(String name, String type, byte[] data, boolean brokenIndex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        // Body layout: type IFRS, then an RIdx chunk of 16 bytes, a 4-byte count and one 12-byte
        // entry for Pict number 1 at offset 36, where 36 = 12 bytes of FORM header and IFRS + 8 of
        // RIdx header + 16 of index.
        out.writeBytes("IFRS");
        out.writeBytes("RIdx");
        out.writeInt(16);
        // A broken index claims 9 entries while only one entry's 12 bytes follow.
        out.writeInt(brokenIndex ? 9 : 1);
        out.writeBytes("Pict");
        out.writeInt(1);
        out.writeInt(36);
        out.writeBytes(type);
        out.writeInt(data.length);
        out.write(data);
        // IFF chunks are padded to an even length, and the pad byte is not counted in the chunk
        // length written above.
        if (data.length % 2 == 1) out.write(0);
        File f = new File("/sdcard/storyGames0", name);
        DataOutputStream file = new DataOutputStream(new FileOutputStream(f));
        file.writeBytes("FORM");
        // The FORM length is the body size, which includes IFRS, both chunks and any pad byte.
        file.writeInt(body.size());
        file.write(body.toByteArray());
        file.close();
        return f;
    }

    @Before
    public void setUp() throws Exception {
        EventBus.getDefault().register(this);
        // Registered before the service starts so the first EngineEvent of a launch lands at index
        // 0.
        service = startService();
    }

    @After
    public void tearDown() throws Exception {
        // The story is stopped before unregistering so events from the stop still reach the lists.
        stopService(service);
        EventBus.getDefault().unregister(this);
    }

    private void launch(File story) {
        // CloudStorySyncTest uses the same three settings; they point the launch at the given file
        // with engine code 99.
        PathConfig.autoStartFilePick = Integer.MAX_VALUE;
        PathConfig.defaultStoryPath = story.getPath();
        PathConfig.autoStartEngineCode = 99;
        StoryLauncher.postLaunchEngine();
    }

    @Test
    public void serviceRunsAStoryWithItsPicturesAndStopsIt() throws Exception {
        assertTrue(EngineState.nativeEngine instanceof NativeEngineLoaderHolder);
        File pict = new File(Paths.blorbDir, "Pict_00000001.png");
        // Deleted first so the byte comparison below shows that this launch wrote the picture.
        pict.delete();

        // An empty window array lets the wait below tell the new three-window layout apart from
        // any earlier one.
        EchoState.interpreter.glkWindows = new WindowState[0];
        launch(blorb("engine_test.gblorb", "PNG ", PNG, false));
        waitFor(new Callable<Boolean>() { public Boolean call() { return StateHolder.runState.state == 2; } });
        // The first event collected must be an EngineEvent with code 20.
        assertEquals(20, ((EngineEvent) events.get(0)).code);
        assertArrayEquals(PNG, Files.readAllBytes(pict.toPath()));

        // After a screen request, the wait needs three windows, a block in window 1 and the
        // Engine: line in window 2.
        EventBus.getDefault().post(new RemGlkScreenEvent());
        waitFor(new Callable<Boolean>() { public Boolean call() { WindowState[] w = EchoState.interpreter.glkWindows;
            return w.length == 3 && w[1].windowBlocks.size() > 0 && w[2].builder.toString().contains("Engine: "); } });
        WindowState[] windows = EchoState.interpreter.glkWindows;
        // Windows 0, 1 and 2 must have types 4, 5 and 3, and window 1's first block must be Glk
        // window 1.
        assertEquals(4, windows[0].type);
        assertEquals(5, windows[1].type);
        assertEquals(1, ((GlkWindow) windows[1].windowBlocks.get(0)).glkId);
        assertEquals(3, windows[2].type);
        assertTrue("the engine library is passed as such", windows[2].builder.toString().contains("Engine: git."));

        // After IndexHolder 104 is posted, state 3 and a last EngineReturnEvent with return code 0
        // are expected.
        EventBus.getDefault().post(new IndexHolder(104));
        waitFor(new Callable<Boolean>() { public Boolean call() { return StateHolder.runState.state == 3; } });
        waitFor(new Callable<Boolean>() { public Boolean call() { return events.get(events.size() - 1) instanceof EngineReturnEvent; } });
        assertEquals(0, ((EngineReturnEvent) events.get(events.size() - 1)).returnCode);
        assertFalse("the stop flag is cleared for the next launch", EchoState.interpreter.engineShutdownStopIssued);
    }

    @Test
    public void aMissingEngineLibraryIsAFailedLoad() throws Exception {
        // libgit.so is renamed away so loading fails, and the finally renames it back even if an
        // assertion fails, since later tests load it.
        File lib = new File(System.getProperty("java.library.path").split(":")[0], "libgit.so");
        File aside = new File(lib.getPath() + ".aside");
        assertTrue(lib.renameTo(aside));
        try {
            NativeEngineHolder.nativeLibraryLoaded.set(false);
            assertFalse(new NativeEngineHolder().loadNativeLibrary());
        } finally {
            assertTrue(aside.renameTo(lib));
        }
    }

    @Test
    public void aServiceWhoseEngineLibraryFailedToLoadFinishesItsSetup() throws Exception {
        StdioEngineBridge bridge = EngineState.engineInterface;
        // With no engine interface the service must still reach setupStage 23, because
        // startService waits for it; the finally restores the bridge for later tests.
        EngineState.engineInterface = null;
        try {
            startService().destroy();
        } finally {
            EngineState.engineInterface = bridge;
        }
    }

    @Test
    public void aStoppedServiceEndsItsThreads() throws Exception {
        ServiceController<InterpreterEngineService> s = startService();
        // Code 97020 is posted before destroy; both handler threads must still end, with up to
        // five seconds allowed for each join.
        EventBus.getDefault().post(new TokenValue(97020, "test"));
        InterpreterEngineService ies = s.get();
        s.destroy();
        ies.serviceHandlerThread.join(5000);
        ies.eventCodeHandlerThread.join(5000);
        assertFalse(ies.serviceHandlerThread.isAlive());
        assertFalse(ies.eventCodeHandlerThread.isAlive());
    }

    @Test
    public void aFileModeSendWithoutItsInputFileFailsWithoutThrowing() throws Exception {
        // Input mode 0 with no input file and no file creation: sendPayload must return false
        // rather than throw; both settings are static and are set back to 2 and true.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "input").delete();
        Settings.engineInputMode = 0;
        Settings.createMissingInputFile = false;
        try {
            assertFalse(new StdioEngineBridge(RuntimeEnvironment.getApplication()).sendPayload("{ \"type\":\"stop\" }", 2));
        } finally {
            Settings.engineInputMode = 2;
            Settings.createMissingInputFile = true;
        }
    }

    @Test
    public void integratedEngineRunsTheStoryUntilStopped() throws Exception {
        PathConfig.defaultStoryPath = blorb("engine_integrated.gblorb", "PNG ", PNG, false).getPath();
        // After InvokeEngineEvent 3 the story runs from defaultStoryPath; once the engine has
        // answered a screen request, shutdownEngine must return 4.
        EventBus.getDefault().post(new InvokeEngineEvent(3));
        waitFor(new Callable<Boolean>() { public Boolean call() { return StateHolder.runState.state == 2; } });
        final NativeEngineHolder engine = EngineState.nativeEngine;
        final int before = engine.messageCount;
        EventBus.getDefault().post(new RemGlkScreenEvent());
        waitFor(new Callable<Boolean>() { public Boolean call() { return engine.messageCount > before; } });
        assertEquals(4, engine.shutdownEngine());
        waitFor(new Callable<Boolean>() { public Boolean call() { return StateHolder.runState.state == 3; } });
    }

    final List<Object> crashEvents = new CopyOnWriteArrayList<>();

    @Subscribe
    public void on(EventAppErrorCrash e) { crashEvents.add(e); }

    @Subscribe
    public void on(EventAppErrorFinalReport e) { crashEvents.add(e); }

    @Test
    public void anEngineCrashChunkStartsThenFinishesTheCrashReport() throws Exception {
        // The chunk ends with a blank line; the app_error message must produce a crash event
        // followed by a final report event, in that order.
        EngineState.nativeEngine.messageMe("{ \"type\":\"app_error\", \"message\":\"signal 11\" }\n\n");
        waitFor(new Callable<Boolean>() { public Boolean call() { return crashEvents.size() == 2; } });
        assertTrue(crashEvents.get(0) instanceof EventAppErrorCrash);
        assertTrue(crashEvents.get(1) instanceof EventAppErrorFinalReport);
    }

    @Test
    public void aBrokenBlorbIndexAbandonsTheLaunch() throws Exception {
        launch(blorb("engine_broken.gblorb", "PNG ", PNG, true));
        // No event marks an abandoned launch, so the test sleeps, idles the looper, then checks
        // that the state is still 0 and nothing was posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, StateHolder.runState.state);
        assertTrue(events.isEmpty());
    }

    @Test
    public void stopIsRefusedWhenNoStoryRunsAndIssuedOnlyOnce() throws Exception {
        // shutdownEngine returns 980 when no story runs, 981 when a stop was already issued, and 4
        // when it issues the stop.
        assertEquals(980, EngineState.nativeEngine.shutdownEngine());
        // A JPEG chunk is extracted under a .jpg name; its data is the JPEG start marker followed
        // by two zero bytes.
        launch(blorb("engine_jpeg.gblorb", "JPEG", new byte[]{(byte) 0xFF, (byte) 0xD8, 0, 0}, false));
        waitFor(new Callable<Boolean>() { public Boolean call() { return StateHolder.runState.state == 2; } });
        assertTrue(new File(Paths.blorbDir, "Pict_00000001.jpg").exists());
        final NativeEngineHolder engine = EngineState.nativeEngine;
        final int before = engine.messageCount;
        EventBus.getDefault().post(new RemGlkScreenEvent());
        waitFor(new Callable<Boolean>() { public Boolean call() { return engine.messageCount > before; } });
        EchoState.interpreter.engineShutdownStopIssued = true;
        assertEquals("a stop already issued is not issued again", 981, EngineState.nativeEngine.shutdownEngine());
        // The refused stop leaves the story running in state 2.
        assertEquals(2, StateHolder.runState.state);
        // The flag is cleared by hand so that the next call issues the stop.
        EchoState.interpreter.engineShutdownStopIssued = false;
        assertEquals(4, EngineState.nativeEngine.shutdownEngine());
        waitFor(new Callable<Boolean>() { public Boolean call() { return StateHolder.runState.state == 3; } });
    }
}
