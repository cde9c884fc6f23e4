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
	if (!GameCanvas.runningOf(this.game))
	{
	    GameCanvas.appOf(this.game).destroyApp(true);
	}
	else if ((!GameCanvas.pausedOf(this.game)) && (!GameCanvas.paintPendingOf(this.game)))
	{
	    GameCanvas.markPaintPending(this.game);
	    long l = System.currentTimeMillis();
	    long i = l - this.lastTickTime;
	    this.game.updateEnemy((int)i);
	    this.lastTickTime = l;
	    ((Canvas)this.game).repaint();
	}
    }
}
