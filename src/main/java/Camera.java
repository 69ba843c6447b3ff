/**
 * Static state of scripted camera sequences, the event countdown and the player-control flag.
 * The camera position itself (cameraX/cameraY, cameraMode, shake) lives in GameCanvas.
 */
public final class Camera
{
	/** A scripted scroll/sequence runs: ball physics are skipped while it does. */
	public static boolean scrolling;
	/** Frames the running scroll still lasts. */
	public static int scrollFrames;
	/** Sequence mode bits set on level restart (setMode(32)). */
	public static int mode;
	/** Event countdown in frames; BallPlayer counts it down and acts when it reaches 0. */
	public static int countdown;
	/** Player control / camera follow; false while an event or cutscene holds the ball. */
	public static boolean followEnabled = true;
	/** True in the play states 2 and 25; saved and restored across the pause menu. */
	public static boolean playing;
	/** Saved profile flag, cleared with the save slots. */
	public static boolean progressFlag;
	/** Cleared when a flying object captures the ball. */
	public static boolean lockFlag;
	/** Hit timer and freeze flag, reset on level entry. */
	public static int hitTimer;
	public static boolean frozen;
	/** Popup sprites drawn over the menu (GameCanvas popupIndex selects one). */
	public static Sprite[] popups = new Sprite[4];

	/** Level loaded: no sequence running, control given back. */
	public static void init()
	{
		// A reload can land in the middle of a pan or an event. Every flag goes back to its idle
		// value here, so the new level starts with the player in control and no countdown pending.
		scrolling = false;
		scrollFrames = 0;
		mode = 0;
		countdown = 0;
		followEnabled = true;
		lockFlag = false;
		hitTimer = 0;
		frozen = false;
	}

	public static void setMode(int m)
	{
		mode = m;
	}

	/** One frame of the running scroll; it ends when its frames run out. */
	public static void updateScroll()
	{
		// Guarded so that a call after skip() or init() never takes scrollFrames below 0.
		if(scrollFrames > 0)
			scrollFrames--;
		// Checked after the decrement, so pan's 15 ends the travel on the 15th call.
		if(scrollFrames <= 0)
			scrolling = false;
	}

	/**
	 * A script pan: the camera travels to the view of grid cell 'cell' (GameCanvas.setCameraOffsetFromGrid,
	 * camera mode 3) for 15 frames, then holds that view until the script or FIRE/5 brings it back.
	 */
	public static void pan(int cell)
	{
		GameCanvas.setCameraOffsetFromGrid(cell);
		// scrolling is set after the offset change. While it is true, canSkip() is false, so
		// FIRE/5 cannot cut the 15-frame travel short.
		scrolling = true;
		scrollFrames = 15;
	}

	/** The camera holds a script pan's view (travel over): FIRE/5 may bring it back to the ball. */
	public static boolean canSkip()
	{
		// True only once the travel has ended and the camera is still in mode 3. Never true while
		// gameMode is 3.
		return !scrolling && GameCanvas.cameraMode == 3 && GameCanvas.gameMode != 3;
	}

	/** Ends a pan: the camera follows the ball again. */
	public static void skip()
	{
		// Both counters are cleared before the offset reset, so an updateScroll in the same frame
		// sees nothing running.
		scrollFrames = 0;
		scrolling = false;
		GameCanvas.setCameraOffset(null);
	}
}
