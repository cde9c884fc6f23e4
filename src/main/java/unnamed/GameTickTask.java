/*
 * Timer callback that drives the game loop. Once the game stops running it destroys the app.
 * Otherwise, unless the game is paused or a paint is pending, it marks a paint pending, passes the
 * elapsed milliseconds to updateFrame and requests a repaint.
 */
package unnamed;

import java.util.TimerTask;

final class GameTickTask extends TimerTask
{
    private long lastTickTime;
    private final GameCanvas game;

    GameTickTask(GameCanvas game)
    {
	this.game = game;
	this.lastTickTime = System.currentTimeMillis();
    }

    public final void run()
    {
	if (!GameCanvas.runningOf(this.game))
	{
	    GameCanvas.appOf(this.game).destroyApp(true);
	}
	else if ((!GameCanvas.pausedOf(this.game)) && (!GameCanvas.paintPendingOf(this.game)))
	{
	    GameCanvas.markPaintPending(this.game);
	    long now = System.currentTimeMillis();
	    long elapsed = now - this.lastTickTime;
	    this.game.updateFrame((int)elapsed);
	    // Advanced only on ticks that update, so the time of skipped ticks is folded into the next
	    // elapsed value.
	    this.lastTickTime = now;
	    this.game.repaint();
	}
    }
}
