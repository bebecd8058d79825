package iptv.escom.ott;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import iptv.escom.ott.activities.MainExoPlayerActivity;
import iptv.escom.ott.activities.login.LoginActivity;
import iptv.escom.ott.activities.login.MainActivity;
import iptv.escom.ott.models.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import portal.Portal;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the portal stand-in for each test, points the app's portal addresses at it, runs
 * AsyncTasks in line and in turn (deterministic), clears the app's shared state, and hands each activity the
 * app starts on as the device would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestBase {

    protected final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private boolean isBusy;
    /** While true, tasks started inside another wait in tasks. */
    protected boolean isHeld;
    /** The controller of the activity follow last started. */
    protected ActivityController<? extends AppCompatActivity> controller;

    @Before
    public void startPortal() throws Exception {
        Constants.TV_PORTAL = Portal.start();
        Constants.RADIO_PORTAL = Constants.TV_PORTAL;
        // In turn, as AsyncTask's serial executor runs them: one started inside another
        // (LoadCatalog in GetEPG) runs after it.
        ShadowPausedAsyncTask.overrideExecutor(aTask -> {
            if (isBusy) {
                tasks.add(aTask);
                return;
            }
            isBusy = true;
            aTask.run();
            while (!isHeld && !tasks.isEmpty())
                tasks.poll().run();
            // cancel(true) interrupts the thread that runs the task: a pool thread on the device,
            // this one here.
            Thread.interrupted();
            isBusy = false;
        });
        MainActivity.epg = null;
        MainActivity.epgController = null;
        MainActivity.epgDataToday = null;
        MainActivity.catalogData = null;
        MainActivity.isUpdateCatalog = false;
        MainExoPlayerActivity.activity = null;
        MainExoPlayerActivity.reminder_dialog = null;
    }

    @After
    public void stopPortal() {
        Portal.stop();
        ShadowPausedAsyncTask.reset();
    }

    /** Runs what the main looper holds, then starts each activity that was started, until none is. */
    protected Activity follow(Activity aFrom) {
        Activity aCurrent = aFrom;
        shadowOf(Looper.getMainLooper()).idle();
        Intent aNext;
        while ((aNext = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            controller = Robolectric.buildActivity(activityClass(aNext), aNext).setup();
            aCurrent = controller.get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return aCurrent;
    }

    /** A fresh start: the launcher, then the code typed on the sign-in screen and OK. */
    protected Activity signIn(String aCode) {
        Activity aLogin = follow(Robolectric.buildActivity(MainActivity.class).setup().get());
        ((EditText) aLogin.findViewById(R.id.code)).setText(aCode);
        aLogin.findViewById(R.id.ok).performClick();
        return follow(aLogin);
    }

    /** The tasks of anOwner's timers waiting in the JVM's Timer threads. */
    protected static List<TimerTask> timerTasks(Class<?> anOwner) throws Exception {
        List<TimerTask> aTasks = new ArrayList<>();
        for (Thread aThread : Thread.getAllStackTraces().keySet()) {
            if (aThread.getClass().getName().equals("java.util.TimerThread")) {
                Object aQueue = field(aThread, "queue");
                synchronized (aQueue) {
                    for (TimerTask aTask : (TimerTask[]) field(aQueue, "queue")) {
                        if (aTask != null && aTask.getClass().getName().startsWith(anOwner.getName() + "$")) {
                            aTasks.add(aTask);
                        }
                    }
                }
            }
        }
        return aTasks;
    }

    private static Object field(Object anObject, String aName) throws Exception {
        Field aField = anObject.getClass().getDeclaredField(aName);
        aField.setAccessible(true);
        return aField.get(anObject);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends AppCompatActivity> activityClass(Intent anIntent) {
        try {
            return (Class<? extends AppCompatActivity>) Class.forName(anIntent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
