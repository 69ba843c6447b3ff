import javax.microedition.lcdui.Graphics;

/**
 * Base of every drawable object: the player ball (BallPlayer), the level movers (Actor), the
 * static level sprites (GameCanvas.staticSprites), the effect list (Effects) and the HUD/menu
 * sprites (counterIconSprites, menuBallSprite, readySprite, controlSchemeSprite, pageArrowSprite).
 *
 * World positions are 3-D, 256 units per grid cell. project() turns them into map pixels;
 * screenX/screenY are map pixels (projection plus GameCanvas.offsetX/offsetY), so a sprite is
 * drawn at screenX - cameraX, screenY - cameraY.
 *
 * Animations come from the /a.bin tables in GameCanvas: for sprite set s and animation a,
 * animFrameSteps[s][a] holds (frame, duration) byte pairs, animFrameCounts[s][a] the number of pairs,
 * frameCommands[s][frame] the draw commands and setBounds[s] the bounding box.
 */
public class Sprite
{
	/** Sprite set that holds the shadow frames (shadowInfo[0]). */
	private static final int SHADOW_SET = 2;

	/** World position x, y, z. */
	public int[] position;
	/** Map-pixel position: project(position) plus GameCanvas.offsetX/offsetY. */
	public int screenX;
	public int screenY;
	/** Index of the height grid (room) the sprite stands in. */
	public int room;
	/** Sprite/animation set (index into the /a.bin tables). Sets of 100 and above are never drawn. */
	public int animSet;
	/** Current animation inside animSet. */
	public int animId;
	/** Position (cell index) inside the current animation. */
	public int frameIndex;
	/** Frame to draw: getCellId(animSet, animId, frameIndex). */
	public int frameId;
	/** Set by advanceAnim on the tick the current animation ends (wraps); cleared by the next advance or restart. */
	public boolean animDone;
	/** Out of play: not updated, not collected, not collided with. */
	public boolean dead;
	/** Shadow: [0] shadow frame (-1 none), [1], [2] ground point in projected pixels (no offset). */
	public int[] shadowInfo;
	/** Depth key set by the loaders and BallPlayer; negative means no depth. */
	public int depthOffset;
	/** In-view / engaged flag (Actor keeps it only for sets 8 and 19). */
	public boolean inView;
	/** Bounding box minX, minY, maxX, maxY relative to screenX/screenY, or null. */
	public int[] bounds;
	/** Three signed bytes per object from the level file; -1 means none (neighbour actor indexes). */
	public int[] neighbors;
	public int delayMin;
	public int delayMax;
	public int animSpeed;
	public byte[] extraData;
	public int objectKind;
	public int cellY;

	/** Ticks spent on the current animation cell. */
	private int animTick;

	public Sprite()
	{
		position = new int[3];
		neighbors = new int[3];
		// -1 in every slot means no neighbour until the level loader fills them.
		neighbors[0] = neighbors[1] = neighbors[2] = -1;
		// -1 means no animation started yet. Because of it, the first setAnim/setAnimId always
		// restarts, even for set 0, animation 0.
		frameId = -1;
	}

	// ---------------------------------------------------------------- projection

	/**
	 * Projects a world point to map pixels (2:1 isometric, 256 units = 32 x 16 pixel cell, 16
	 * units of height = 1 pixel). Returns a new array {x, y, z}; callers add the offsets.
	 */
	public static int[] project(int[] p)
	{
		int[] r = new int[3];
		// Integer division truncates toward zero. Examples: world (256, 0, 0) gives x 16, y 8;
		// (256, 256, 0) gives x 0, y 16; 16 units of z lift y by 1.
		r[0] = (p[0] - p[1]) / 16;
		r[1] = (p[0] + p[1]) / 32 - p[2] / 16;
		r[2] = p[2];
		return r;
	}

	/** Overlap test of two 3-D boxes {minX, minY, minZ, maxX, maxY, maxZ}, edges inclusive. */
	public static boolean intersects(int[] a, int[] b)
	{
		// Inclusive on both sides, so boxes that only touch at a face count as overlapping.
		return a[0] <= b[3] && b[0] <= a[3] && a[1] <= b[4] && b[1] <= a[4] && a[2] <= b[5] && b[2] <= a[5];
	}

	/** project(position), without the offsets. */
	public int[] projectPosition()
	{
		return project(position);
	}

	/** Moves the sprite to p and recomputes what depends on the position. */
	public void setPosition(int[] p)
	{
		position[0] = p[0];
		position[1] = p[1];
		position[2] = p[2];
		updateProjection();
	}

	/** After position changed: screen position and shadow. */
	public void updateProjection()
	{
		int[] p = projectPosition();
		screenX = p[0] + GameCanvas.offsetX;
		screenY = p[1] + GameCanvas.offsetY;
		updateShadow();
	}

	/**
	 * Fills shadowInfo (base sprites cast no shadow: [0] = -1) and returns the ground height
	 * under the sprite. BallPlayer and Actor override it and pick the shadow frame.
	 */
	public int updateShadow()
	{
		if(shadowInfo == null)
		{
			shadowInfo = new int[3];
		}
		// Cleared before the height lookup, so a base sprite never keeps a shadow frame.
		shadowInfo[0] = -1;
		int ground = position[2];
		try
		{
			// If the lookup throws, ground keeps position[2] and the shadow falls directly under
			// the sprite.
			ground = GameCanvas.getInterpolatedHeight(room, position[0], position[1]);
		}
		catch(Exception e)
		{
			// no height grid loaded, or outside it: the sprite stands on its own height
		}
		int[] groundPoint = new int[3];
		groundPoint[0] = position[0];
		groundPoint[1] = position[1];
		groundPoint[2] = ground;
		// No offsets are added here. drawShadow adds offsetX/offsetY and subtracts the camera when
		// it draws.
		groundPoint = project(groundPoint);
		shadowInfo[1] = groundPoint[0];
		shadowInfo[2] = groundPoint[1];
		return ground;
	}

	/** True when the sprite has a shadow/anchor point worth testing (shadowInfo). */
	public boolean canInteract()
	{
		return shadowInfo != null && shadowInfo[0] >= 0;
	}

	/**
	 * Depth order: 1 when this sprite is behind s or level with it (drawn first), -1 when in front.
	 * Nearer the viewer means larger x + y, and higher z. The depth sort (GameCanvas.sortEntities)
	 * needs one of the two answers for every pair.
	 */
	public int compareDepth(Sprite s)
	{
		// Equal keys return 1 from both sides, so a pair at the same depth is never answered -1
		// both ways.
		return GameCanvas.computeDepthKey(position) > GameCanvas.computeDepthKey(s.position) ? -1 : 1;
	}

	/** Per-part map-pixel points of a multi-part sprite; null for a single sprite (Actor overrides). */
	public int[][] getPartPoints()
	{
		return null;
	}

	/**
	 * True for a sprite that is drawn into the background buffer (drawEntitiesInRect) and so is
	 * skipped by the per-frame sprite pass. No sprite is marked so: every sprite is drawn each frame.
	 */
	public boolean isHidden()
	{
		return false;
	}

	/** Bounding box of the sprite set (setBounds), relative to screenX/screenY; null if none. */
	public int[] getBoundingBox()
	{
		byte[][] boxes = GameCanvas.setBounds;
		// Each guard returns null rather than throwing: no tables, a set out of range, no box, or
		// fewer than four values.
		if(boxes == null || animSet < 0 || animSet >= boxes.length || boxes[animSet] == null || boxes[animSet].length < 4)
			return null;
		int[] box = new int[4];
		for(int i = 0; i < 4; i++)
			box[i] = boxes[animSet][i];
		return box;
	}

	// ---------------------------------------------------------------- life cycle

	/** Post-load setup of a drawable sprite: current animation and position-derived data. */
	public void prepare()
	{
		// Unlike setAnimId, this always restarts, even when animId is already running.
		restartAnim(animId);
		updateProjection();
	}

	/** Back to the start state: in play, animation 0 from its first frame. Actor overrides and calls it. */
	public void refresh()
	{
		dead = false;
		restartAnim(0);
		updateProjection();
	}

	/** Per-frame logic of sprites in the update lists; plain sprites only animate when drawn. Actor overrides. */
	public void tick()
	{
	}

	/**
	 * Spends units as particles: every non-zero 2-bit code of mask (unit i at bits 2i) sends one
	 * icon of sprite set 1, animation kind, flying up and out from pos.
	 */
	public void emitParticles(int[] pos, int mask, int kind, boolean front)
	{
		for(int i = 0; i < 16; i++)
		{
			// mask holds sixteen 2-bit codes. Example: mask 0b0101 emits units 0 and 1.
			if(((mask >> (2 * i)) & 3) == 0)
				continue;
			int[] dst = new int[3];
			// Bit 0 and bit 1 of i pick the diagonal, and i / 4 the distance. Example: i = 5 goes
			// to (-512, +512) from pos, 512 units up.
			dst[0] = pos[0] + ((i & 1) == 0 ? 256 : -256) * (1 + i / 4);
			dst[1] = pos[1] + ((i & 2) == 0 ? 256 : -256) * (1 + i / 4);
			dst[2] = pos[2] + 512;
			try
			{
				GameCanvas.spawnEffect(pos, dst, 32, 1, kind, front ? 1 : 0);
			}
			catch(Exception e)
			{
				// The first failed spawn ends the loop, so no later unit is tried.
				return;
			}
		}
	}

	// ---------------------------------------------------------------- animation

	/** Selects a set and an animation and starts it; the animation already running keeps going. */
	public void setAnim(int set, int id)
	{
		// A frameId of -1 forces a restart even for the same set and animation, so an animation
		// that was invalid gets another try.
		if(set == animSet && id == animId && frameId >= 0)
			return;
		animSet = set;
		restartAnim(id);
	}

	/**
	 * Selects an animation in the current set and starts it (frameIndex 0, animDone false). Asking
	 * again for the animation that is already running keeps it going, so menus can call it every
	 * frame (the menu painters), as BallPlayer does with setAnim.
	 */
	public void setAnimId(int id)
	{
		if(id == animId && frameId >= 0)
			return;
		restartAnim(id);
	}

	private void restartAnim(int id)
	{
		animId = id;
		frameIndex = 0;
		animTick = 0;
		animDone = false;
		frameId = cellId();
	}

	/**
	 * One animation tick: a cell is held for its duration (ticks above the duration byte move on).
	 * At the end the animation starts over (or, with holdLast, stays on its last cell) and animDone
	 * is set for that tick. frameId follows.
	 */
	public void advanceAnim(boolean holdLast)
	{
		animDone = false;
		if(!entryLoaded() || !GameCanvas.isValidCell(animSet, animId, 0))
		{
			// animDone stays false here, so an unloaded or invalid animation never reports an end.
			frameId = -1;
			return;
		}
		int count = GameCanvas.animFrameCounts[animSet][animId];
		// Resets a frameIndex left past the end of the current animation, for example after animId
		// was changed directly.
		if(frameIndex >= count)
			frameIndex = 0;
		animTick++;
		// A duration byte d holds the cell for d + 1 ticks. Example: d = 0 advances on every tick.
		if(animTick > GameCanvas.getCellFlags(animSet, animId, frameIndex))
		{
			animTick = 0;
			frameIndex++;
			if(frameIndex >= count)
			{
				// With holdLast the index steps past the last cell again after each duration.
				// animDone is therefore set again every d + 1 ticks.
				frameIndex = holdLast ? count - 1 : 0;
				animDone = true;
			}
		}
		frameId = cellId();
	}

	/** Draws the current frame at its map position minus the camera, then advances the animation. */
	public void paintFrame(Graphics g)
	{
		// Taken again before drawing, because the set or animation may have changed since the last
		// advance.
		frameId = cellId();
		if(frameId >= 0 && drawable(animSet))
			GameCanvas.drawTileRegion(g, animSet, screenX - GameCanvas.cameraX, screenY - GameCanvas.cameraY, frameId);
		// Advancing after the draw makes a freshly restarted animation show its first cell once.
		advanceAnim(false);
	}

	/** Recomputes the shadow (updateShadow) and draws frame shadowInfo[0] at the ground point. */
	public void drawShadow(Graphics g)
	{
		updateShadow();
		if(shadowInfo == null || shadowInfo[0] < 0 || !drawable(SHADOW_SET))
			return;
		// A shadow frame beyond the shadow set's frame table is skipped rather than drawn.
		if(GameCanvas.frameCommands[SHADOW_SET] == null || shadowInfo[0] >= GameCanvas.frameCommands[SHADOW_SET].length)
			return;
		GameCanvas.drawTileRegion(g, SHADOW_SET, shadowInfo[1] + GameCanvas.offsetX - GameCanvas.cameraX, shadowInfo[2] + GameCanvas.offsetY - GameCanvas.cameraY, shadowInfo[0]);
	}

	/** Frame id of the current cell, -1 when the entry's tables are not loaded or the cell is invalid. */
	private int cellId()
	{
		return entryLoaded() ? GameCanvas.getCellId(animSet, animId, frameIndex) : -1;
	}

	/** The a.bin tables are loaded and hold animSet; GameCanvas.isValidCell checks the animation and cell. */
	private boolean entryLoaded()
	{
		return animSet >= 0 && GameCanvas.animFrameSteps != null && animSet < GameCanvas.animFrameSteps.length;
	}

	private static boolean drawable(int set)
	{
		// Sets of 100 and above fail the first test, so they are never drawn.
		return set >= 0 && set < 100 && GameCanvas.imageSetIndex != null && set < GameCanvas.imageSetIndex.length
				&& GameCanvas.frameCommands != null && set < GameCanvas.frameCommands.length
				&& GameCanvas.tileImages != null && GameCanvas.imageSetIndex[set] >= 0 && GameCanvas.imageSetIndex[set] < GameCanvas.tileImages.length;
	}
}
