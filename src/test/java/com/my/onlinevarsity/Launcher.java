package com.my.onlinevarsity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import server.ReplacementServer;

/**
 * The start command (see README): starts the replacement server, then the app at its launcher
 * activity, and follows each screen the app opens until none opens for a while.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        ReplacementServer.start();
        Host host = new Host();
        host.show = true;
        host.launch(SplashActivity.class);
        while (true) {
            Object shown = host.top();
            if (!host.runUntil(() -> host.top() != shown, Duration.ofSeconds(10))) break;
        }
    }
}
