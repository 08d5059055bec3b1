/*
 * MIDlet entry point: builds the single GameScreen on the first start and forwards start and pause
 * to GameScreen's static calls. It drops the engine only on an unconditional destroy.
 */
package com.obmebex;

import javax.microedition.midlet.MIDlet;

public final class ObmeBex extends MIDlet
{
    private static GameScreen engine;

    protected final void startApp()
    {
        // startApp also runs on resume after pauseApp, so this guard keeps the engine and save
        // data from being rebuilt.
        if (engine == null)
        {
            SaveData.reset(30);
            engine = new GameScreen(this);
            GameState.gameRunning = true;
        }

        GameScreen.playEffect();
    }

    protected final void pauseApp()
    {
        if(engine != null)
        {
            GameScreen.suspendGame();
        }
    }

    protected final void destroyApp(boolean unconditional)
    {
        if(unconditional)
        {
            if(engine != null)
            {
                GameScreen.stopEffect();
            }

            engine = null;
        }
    }

    public final void quit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
