import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftTRMA extends MIDlet
{
	public GloftTRMA()
	{
		// Kept static so quit and other static code can reach the running MIDlet.
		instance = this;
		System.out.println("Start constructor of GloftTRMA");
	}

	public final void startApp()
	{
		// Built only on first start; resuming after pauseApp reuses the canvas and restarts its
		// thread.
		if(game == null)
		{
			System.out.println("c == null");
			try
			{
				game = new GameCanvas();
			}
			catch(Exception e)
			{
				System.out.println("Exception in c = new CGame");
				e.printStackTrace();
			}
		}
		game.startThread();
		System.out.println("c Started");
		// On resume the canvas is still current: it is shown again rather than set again, which would
		// also queue a hideNotify after its showNotify.
		if(Display.getDisplay(instance).getCurrent() == game)
			game.showNotify();
		else
			Display.getDisplay(instance).setCurrent(game);
	}

	public final void pauseApp()
	{
		game.hideNotify();
	}

	public final void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}

	public static final void quit()
	{
		GameCanvas.stopSound(GameCanvas.currentMusicId);
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public static GloftTRMA instance = null;
	public static GameCanvas game;
}
