package com.obmebex;

final class OpenLinkThread extends Thread {
    private final String url;

    OpenLinkThread(String url) {
        this.url = url;
    }

    public final void run() {
        try {
            GameScreen.midlet2.platformRequest("http://" + this.url);
            GameScreen.midlet2.quit();
        } catch (Exception e) {
        	GameScreen.fontError = "goToMidp2Link " + e.toString();
            GameScreen.midlet2.quit();
        }
    }
}
