/*
 * Checks the two ways queued intents get started. PhoneUnlockedReceiver holds its intents while
 * the screen is off and starts the oldest one on each ACTION_USER_PRESENT, one per broadcast, and
 * nothing once the queue is empty. ActionIntentStorage keeps one intent per key, with the last one
 * added winning. It starts them all with FLAG_ACTIVITY_NEW_TASK only when given a context, and it
 * is empty afterwards. Extract removes and returns a stored intent.
 */
package com.pelrorio.voice.core.util;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.pelrorio.adman.SimpleAdman;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QueuedIntentsTest {
    private final Application application = RuntimeEnvironment.getApplication();

    private void broadcast(String action) {
        application.sendBroadcast(new Intent(action));
        // Robolectric delivers broadcasts on the main looper, so idling it runs the receiver
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStartedAction() {
        // Each call pops one recorded start, so a null right after a match proves only one intent
        // was started.
        Intent started = shadowOf(application).getNextStartedActivity();
        return started == null ? null : started.getAction();
    }

    @Test
    public void eachUnlockStartsTheOldestQueuedIntent() {
        PhoneUnlockedReceiver receiver = new PhoneUnlockedReceiver(new SimpleAdman(), new ParameterActionIntents());
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        application.registerReceiver(receiver, filter);
        receiver.add(new Intent("first"));
        receiver.add(new Intent("second"));

        // Screen off flips isScreenOn but must start nothing, even though two intents are queued.
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertFalse(receiver.isScreenOn());
        assertNull(nextStartedAction());

        broadcast(Intent.ACTION_USER_PRESENT);
        assertTrue(receiver.isScreenOn());
        assertEquals("first", nextStartedAction());
        assertNull(nextStartedAction());

        broadcast(Intent.ACTION_USER_PRESENT);
        assertEquals("second", nextStartedAction());

        broadcast(Intent.ACTION_USER_PRESENT);
        assertNull(nextStartedAction());
    }

    @Test
    public void storageKeepsOneIntentPerKeyAndRunsEachOnce() throws Exception {
        ActionIntentStorage storage = new ActionIntentStorage();
        storage.add("page", new Intent("old page"));
        // The same key replaces "old page", so the size is 2 rather than 3.
        storage.add("page", new Intent("page"));
        storage.add("call", new Intent("call"));
        assertEquals(2, storage.size());

        // With no context nothing is started or dropped.
        storage.run(null);
        assertEquals(2, storage.size());

        // A concurrent set and a latch let startActivity run on any thread, and the await bounds
        // the wait at 20 seconds.
        Set<String> started = ConcurrentHashMap.newKeySet();
        CountDownLatch bothStarted = new CountDownLatch(2);
        storage.run(new ContextWrapper(application) {
            @Override
            public void startActivity(Intent intent) {
                assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
                started.add(intent.getAction());
                bothStarted.countDown();
            }
        });
        assertTrue(bothStarted.await(20, TimeUnit.SECONDS));
        assertEquals(new HashSet<>(Arrays.asList("page", "call")), started);
        assertEquals(0, storage.size());

        Intent only = new Intent("only");
        storage.add("only", only);
        assertSame(only, storage.extract(0));
        assertEquals(0, storage.size());
    }
}
