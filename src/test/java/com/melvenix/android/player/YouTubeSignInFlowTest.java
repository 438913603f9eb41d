/*
 * Checks how YouTubeSignInFlow.classifyUrl sorts addresses into destinations: YouTube hosts,
 * including one with a trailing dot, map to YOUTUBE, the YouTube accounts host maps to
 * GOOGLE_SIGN_IN, and another HTTPS host maps to EXTERNAL_HTTPS.
 */
package com.melvenix.android.player;

import static org.junit.Assert.assertEquals;

import com.melvenix.android.player.YouTubeSignInFlow.Destination;

import org.junit.Test;

public class YouTubeSignInFlowTest {
    @Test
    public void classifiesPageDestinations() {
        assertEquals(Destination.YOUTUBE, YouTubeSignInFlow.classifyUrl("https://m.youtube.com/watch?v=abc"));
        assertEquals(Destination.YOUTUBE, YouTubeSignInFlow.classifyUrl("https://youtube.com./"));
        assertEquals(Destination.GOOGLE_SIGN_IN, YouTubeSignInFlow.classifyUrl("https://accounts.youtube.com/x"));
        assertEquals(Destination.EXTERNAL_HTTPS, YouTubeSignInFlow.classifyUrl("https://mail.google.com/"));
        // Plain HTTP, user info in the authority and a non-default port each give BLOCK, even on a
        // host that is otherwise accepted.
        assertEquals(Destination.BLOCK, YouTubeSignInFlow.classifyUrl("http://m.youtube.com/"));
        assertEquals(Destination.BLOCK, YouTubeSignInFlow.classifyUrl("https://user@m.youtube.com/"));
        assertEquals(Destination.BLOCK, YouTubeSignInFlow.classifyUrl("https://m.youtube.com:8443/"));
    }
}
