package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

final class GameTickTask extends TimerTask
{
    private long lastTickTime;
    private final GameCanvas game;

    GameTickTask(GameCanvas paramGameCanvas)
    {
	this.game = paramGameCanvas;
	this.lastTickTime = System.currentTimeMillis();
    }

    /**
     * lastTickTime does not advance while suspended or loading, so the next tick passes the whole
     * pause as elapsed time.
     */
    public final void run()
    {
	if (!GameCanvas.isRunning(this.game))
	{
	    GameCanvas.getApp(this.game).destroyApp(true);
	}
	else if ((!GameCanvas.isSuspended(this.game)) && (!GameCanvas.isLoading(this.game)))
	{
	    GameCanvas.tick(this.game);
	    long l = System.currentTimeMillis();
	    long i = l - this.lastTickTime;
	    this.game.advanceTime((int)i);
	    this.lastTickTime = l;
	    ((Canvas)this.game).repaint();
	}
    }
}
