/*
 * MIDlet entry point: the first startApp resets progress and creates the single GameScreen, and
 * every startApp, including after a pause, starts its loop. Only an unconditional destroy stops
 * the loop and drops the game, so a later startApp builds a new one.
 */
package com.obmebex;

import javax.microedition.midlet.MIDlet;

public final class ObmeBex extends MIDlet {
    private static GameScreen game;

    protected final void startApp() {
        if (ObmeBex.game == null) {
            Progress.reset(30);
            ObmeBex.game = new GameScreen(this);
            LevelState.started = true;
        }

        ObmeBex.game.startLoop();
    }

    protected final void pauseApp() {
        if (ObmeBex.game != null) {
            ObmeBex.game.pauseGame();
        }
    }

    protected final void destroyApp(boolean unconditional) {
        if (unconditional) {
            if (game != null)
            {
            	game.stopLoop();
            }
            ObmeBex.game = null;
        }
    }

    public final void quit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
