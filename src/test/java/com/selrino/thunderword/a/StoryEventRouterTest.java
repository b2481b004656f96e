/*
 * Checks that the engine service answers a RemGlk update with a scripted line only when the
 * running story's hash matches a known test story. The service is registered on the default bus,
 * and RemGlkFeed feeds it updates. The test subscribes to FileRefPromptEvent and queues each
 * payload, so it can wait for the reply or confirm that none arrived.
 */
package com.selrino.thunderword.a;

import com.selrino.thunderword.StateHolder;
import com.selrino.thunderword.interpreterengine.InterpreterEngineService;
import com.selrino.thunderword.keys.FileRefPromptEvent;
import com.selrino.thunderword.output.RemGlkFeed;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** J12: scripted replies for the test stories, keyed on the running story's hash. */
@RunWith(RobolectricTestRunner.class)
public class StoryEventRouterTest {

    private final LinkedBlockingQueue<String> toEngine = new LinkedBlockingQueue<>();
    private InterpreterEngineService service;

    /**
     * Each payload the service sends toward the engine is queued for the tests to poll.
     */
    @Subscribe
    public void onEvent(FileRefPromptEvent input) { toEngine.add(input.payload); }

    @Before
    public void setUp() {
        // The feed is reset so updates from an earlier test don't affect the generation seen here.
        RemGlkFeed.reset();
        service = Robolectric.buildService(InterpreterEngineService.class).get();
        EventBus.getDefault().register(service);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().unregister(service);
    }

    @Test
    public void testStoryGetsItsScriptedReplyForTheGeneration() throws Exception {
        // the hash the engine loader records for the running story
        StateHolder.runState.storyHash = "aaff415a0eac0df8aa073ee049f7842a609b82306c97c9f007b8e95ce7ab87ea";
        // FIRST_UPDATE is fed with its generation changed from 1 to 2, and the reply carries the
        // same gen 2.
        RemGlkFeed.feed(RemGlkFeed.FIRST_UPDATE.replace("\"gen\":1", "\"gen\":2"));
        assertEquals("{\"type\":\"line\",\"gen\":2,\"window\":25,\"value\":\"go east\"}", toEngine.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void otherStoriesGetNoReply() throws Exception {
        StateHolder.runState.storyHash = "53a369229e105c5b473d8d2794c28308e55d8a9925f62c4c787336e1252c87";
        RemGlkFeed.feed(RemGlkFeed.FIRST_UPDATE.replace("\"gen\":1", "\"gen\":2"));
        // A 500 ms poll returning null shows that no reply was sent for this hash.
        assertNull(toEngine.poll(500, TimeUnit.MILLISECONDS));
    }
}
