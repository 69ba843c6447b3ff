/**
 * Depth-sorted effect sprites. GameCanvas inserts the live ones into its visible list
 * (addActorsAndEffects), which draws them with the other sprites; updateAll runs their logic
 * before the actors, and removeFinished, called once the frame's sprites are drawn, drops the effects
 * whose animation has run out or that were taken out of play.
 */
public final class Effects
{
	public static Sprite[] items = new Sprite[16];
	public static int count;

	public static void updateAll()
	{
		for(int i = 0; i < count; i++)
		{
			if(items[i] != null && !items[i].dead)
				items[i].tick();
		}
	}

	public static void removeFinished()
	{
		// Compacts in place and keeps the survivors' order, which is their draw order.
		int kept = 0;
		for(int i = 0; i < count; i++)
		{
			Sprite s = items[i];
			if(s == null || s.dead || s.animDone)
				continue;
			items[kept++] = s;
		}
		// The freed tail is nulled so that the dropped sprites are no longer referenced from the
		// array.
		for(int i = kept; i < count; i++)
			items[i] = null;
		count = kept;
	}
}
