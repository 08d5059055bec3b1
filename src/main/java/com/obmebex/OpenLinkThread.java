/*
 * Opens the stored address through the platform on a separate thread, then quits the game whether
 * the request succeeds or fails.
 */
package com.obmebex;

final class OpenLinkThread extends Thread {
    private final String url;

    OpenLinkThread(String url) {
        this.url = url;
    }

    public final void run() {
        try {
            // The scheme is prepended here, so url must be given without one.
            GameScreen.game.platformRequest("http://" + this.url);
            GameScreen.game.quit();
        } catch (Exception e) {
        	GameScreen.lastError = "goToMidp2Link " + e.toString();
            GameScreen.game.quit();
        }
    }
}
