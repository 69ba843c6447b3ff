public final class Actor extends Sprite
{
	/**
	 * Flags below 16 make a single mover on path pathId. Bit 0x10 makes a strip of n segments
	 * whose heights can dip, and bit 0x20 a strip of rotating segments. For strips, s is the
	 * segment count and w, h one cell's size.
	 */
	public final void setup(int w, int h, int s, int p, int flags, int anim, int rs, boolean rt)
	{
		if(flags < 16)
		{
			width = w;
			height = h;
			speed = s;
			pathId = p;
			pathLen = GameCanvas.animSequences[pathId].length;
			this.flags = flags;
			this.animation = anim;
			initFlags();
		}
		else
			if((flags & 0x10) != 0)
			{
				n = s;
				cellWidth = w;
				cellHeight = h;
				pathId = p;
				pathLen = GameCanvas.animSequences[pathId].length;
				this.flags = flags;
				animation = anim;
			}
			else
				if((flags & 0x20) != 0)
				{
					n = s;
					cellWidth = w;
					cellHeight = h;
					pathId = p;
					pathLen = GameCanvas.animSequences[pathId].length;
					this.flags = flags;
					rotate = rt;
					rotateSpeed = rs;
					animation = anim;
					// This writes into the shared path table, so each call with rotate set adds
					// the offset again. With rotateSpeed 2 and n 3, z shifts by 0, -2 and -4.
					if(rotate)
					{
						for(int t = 0; t < n; t++)
							GameCanvas.animSequences[pathId][t][2] += t * -rotateSpeed;
					}
				}
		refresh();
	}

	public final void initFlags()
	{
		velocity = new int[3];
		nextPos = new int[3];
		// Bit 0 enables movement, bit 1 makes it collidable, bit 2 animated.
		enabled = (flags & 1) > 0;
		collidable = (flags & 2) > 0;
		animated = (flags & 4) > 0;
	}

	public final void computeBounds()
	{
		enabled = false;
		screenPoints = new int[n][];
		if((flags & 0x10) != 0)
		{
			points = new int[n][];
			origPoints = new int[n][];
		}
		// Segments lie along x when cells are no wider than tall, otherwise along y. Cells of 256
		// by 512 with n 4 give a 1024 by 512 strip.
		if(cellWidth <= cellHeight)
		{
			width = cellWidth * n;
			height = cellHeight;
			if(rotateSpeed != 0)
			{
				nextPos = new int[3];
				// nextPos is the push getVelocityFor hands out: one cell along the strip and
				// twelve times the rotate speed in z, so rotateSpeed -3 gives z 36.
				nextPos[0] = rotateSpeed > 0 ? cellWidth : -cellWidth;
				nextPos[2] = Math.abs(rotateSpeed) * 12;
			}
		}
		else
		{
			width = cellWidth;
			height = cellHeight * n;
			if(rotateSpeed != 0)
			{
				nextPos = new int[3];
				nextPos[1] = rotateSpeed > 0 ? cellHeight : -cellHeight;
				nextPos[2] = Math.abs(rotateSpeed) * 12;
			}
		}
	}

	public final void refresh()
	{
		if(flags < 16)
			resetToStart();
		else
			if((flags & 0x10) != 0)
			{
				computeBounds();
				updateScreenPoints();
			}
			else
				if((flags & 0x20) != 0)
				{
					computeBounds();
					updateScreenPoints();
				}
		super.refresh();
		if(animSet != 8 && animSet != 19)
			super.active = false;
		if(partCount != null)
			partCount[0] = 0;
	}

	public final void resetToStart()
	{
		moveDy[0] = GameCanvas.animSequences[pathId][0][0];
		moveDy[1] = GameCanvas.animSequences[pathId][0][1];
		moveDy[2] = GameCanvas.animSequences[pathId][0][2];
		// The mover waits 30 walk ticks before leaving node 0.
		pauseTimer = 30;
		forward = true;
		prev = 0;
		next = 1;
		activated = false;
		finished = false;
		needsInit = true;
		direction = computeDirection();
	}

	public final void updateScreenPoints()
	{
		// Node 0 is the first cell's centre; shifting by half the strip minus half a cell centres
		// moveDy. A 1024 strip of 256 cells shifts by 384.
		moveDy[0] = GameCanvas.animSequences[pathId][0][0] - cellWidth / 2 + width / 2;
		moveDy[1] = GameCanvas.animSequences[pathId][0][1] - cellHeight / 2 + height / 2;
		moveDy[2] = GameCanvas.animSequences[pathId][0][2];
		for(int t = 0; t < n; t++)
		{
			if((flags & 0x10) != 0)
			{
				points[t] = new int[3];
				origPoints[t] = new int[3];
				for(int j = 0; j < 2; j++)
				{
					points[t][j] = GameCanvas.animSequences[pathId][t][j];
					origPoints[t][j] = GameCanvas.animSequences[pathId][t][j];
				}
				updateScreenPoint(t);
			}
			else
				if((flags & 0x20) != 0)
				{
					screenPoints[t] = Sprite.project(GameCanvas.animSequences[pathId][t]);
					screenPoints[t][0] += GameCanvas.offsetX;
					screenPoints[t][1] += GameCanvas.offsetY;
				}
		}
		// Both layouts divide by n, so an empty strip skips them.
		if((flags & 0x10) != 0 && n > 0)
		{
			layoutPoints(0);
			layoutOriginal(0);
		}
	}

	public final void updateScreenPoint(int t)
	{
		screenPoints[t] = Sprite.project(points[t]);
		screenPoints[t][0] += GameCanvas.offsetX;
		screenPoints[t][1] += GameCanvas.offsetY;
	}

	/**
	 * One-way run that moves only after activation and stays at the last node until reset.
	 */
	public final void advanceAlongPath()
	{
		if(!enabled || finished || !activated)
			return;
		boolean v = GameCanvas.isEdgeVisible(moveDy, pathId, prev);
		if(v)
		{
			for(int t = 0; t < 3; t++)
			{
				velocity[t] = direction[t] * speed * 1;
				moveDy[t] += velocity[t];
			}
		}
		else
		{
			for(int t = 0; t < 3; t++)
			{
				// When the edge test fails, the mover snaps onto the next node and keeps the jump
				// as this tick's velocity.
				velocity[t] = GameCanvas.animSequences[pathId][next][t] - moveDy[t];
				moveDy[t] = GameCanvas.animSequences[pathId][next][t];
			}
			if(forward)
			{
				prev = next;
				next++;
				if(next > pathLen - 1)
				{
					finished = true;
					activated = false;
					prev = pathLen - 1;
					next = pathLen - 2;
					velocity[0] = 0;
					velocity[1] = 0;
					velocity[2] = 0;
				}
			}
			direction = computeDirection();
		}
		settleMotion();
	}

	/**
	 * Moves an activated mover: collidable ones run their ping-pong path, the others their one-way run.
	 */
	public final void updateActive()
	{
		if(collidable)
			walk();
		else
			advanceAlongPath();
	}

	/**
	 * Ping-pong run: to the last node, pause 30 ticks, back to node 0, repeat.
	 */
	public final void walk()
	{
		if(!enabled)
			return;
		boolean i;
		if(forward)
			i = GameCanvas.isEdgeVisible(moveDy, pathId, prev);
		else
			i = GameCanvas.isEdgeVisible(moveDy, pathId, next);
		if(i)
		{
			if(pauseTimer > 0)
			{
				pauseTimer--;
				for(int t = 0; t < 3; t++)
					velocity[t] = 0;
			}
			else
				for(int t = 0; t < 3; t++)
				{
					velocity[t] = direction[t] * speed * 1;
					moveDy[t] += velocity[t];
				}
		}
		else
		{
			moveDy[0] = GameCanvas.animSequences[pathId][next][0];
			moveDy[1] = GameCanvas.animSequences[pathId][next][1];
			moveDy[2] = GameCanvas.animSequences[pathId][next][2];
			if(forward)
			{
				prev = next;
				next++;
				if(next > pathLen - 1)
				{
					pauseTimer = 30;
					prev = pathLen - 1;
					next = pathLen - 2;
					forward = false;
				}
			}
			else
			{
				prev = next;
				next--;
				if(next < 0)
				{
					pauseTimer = 30;
					prev = 0;
					next = 1;
					forward = true;
				}
			}
			direction = computeDirection();
		}
		settleMotion();
	}

	public final void animate()
	{
		if(animation == -1)
			return;
		if(needsInit)
		{
			needsInit = false;
			animFrame = 0;
			// Column 3 of an animation frame is how many ticks it is held.
			animtem = GameCanvas.actorAnims[animation][animFrame][3];
		}
		if(animated)
		{
			if(enabled)
			{
				if(collidable)
				{
					// Collidable movers hold their frame while paused; others wait for activation
					// and show frame 0 once finished.
					if(pauseTimer > 0)
						return;
				}
				else
				{
					if(finished)
					{
						animFrame = 0;
						return;
					}
					if(!activated)
						return;
				}
			}
			else
				if(!collidable && !activated)
					return;
			if(animtem > 0)
			{
				animtem--;
				return;
			}
			animFrame++;
			if(animFrame >= GameCanvas.actorAnims[animation].length)
				animFrame = 0;
			animtem = GameCanvas.actorAnims[animation][animFrame][3];
		}
	}

	public final void touchAt(int x, int z)
	{
		int i = segmentIndex(x, z);
		// The dip is recomputed only when the touched segment changes; points then ease 12 units
		// per call toward it.
		if(cI != i)
		{
			cI = i;
			layoutOriginal(-700);
		}
		stepTowardTargets(12);
	}

	public final void selectFromEntity(BallPlayer e)
	{
		int i = segmentIndex(e.moveDy[0], e.moveDy[1]);
		if(cI != i)
			cI = i;
	}

	private int segmentIndex(int x, int z)
	{
		int i;
		// Cell under the point along the strip, clamped to 0..n-1. With centre 1000, width 1024
		// and 256 cells, x 1000 gives (1000 - 488) / 256 = 2.
		if(cellWidth <= cellHeight)
			i = (x - (moveDy[0] - width / 2)) / cellWidth;
		else
			i = (z - (moveDy[1] - height / 2)) / cellHeight;
		if(i >= n)
			i = n - 1;
		if(i < 0)
			i = 0;
		return i;
	}

	// height offsets fall off linearly from the selected segment towards both ends
	public final void layoutOriginal(int amplitude)
	{
		int i = 0;
		int j = 0;
		int k = 0;
		int l = amplitude / n;
		int m = n - 1;
		// peak is l times the distance from cI to the nearer end, so end segments get no offset. n
		// 4, amplitude -700, cI 1 give l -175 and peak -175.
		int peak = l * Math.abs(Math.abs(2 * cI - m) - m) / 2;
		for(int t = 0; t < n; t++)
		{
			int step;
			if(t - cI < 0)
			{
				// Runs only for t below cI, so cI is at least 1; the ramp climbs from 0 at t 0
				// toward peak at cI.
				step = peak / cI;
				origPoints[t][2] = moveDy[2] + t * step;
			}
			else
				if(t - cI > 0)
				{
					// Runs only for t above cI, so m - cI is at least 1. Above, step is -175 / 2 =
					// -87, giving -87 at t 2 and 0 at t 3.
					step = peak / (m - cI);
					origPoints[t][2] = moveDy[2] + (m - t) * step;
				}
				else
					if(t == cI)
						origPoints[t][2] = moveDy[2] + peak;
		}
	}

	/**
	 * Same layout as layoutOriginal, applied to the live points with screen points refreshed.
	 */
	public final void layoutPoints(int amplitude)
	{
		int i = 0;
		int j = 0;
		int k = 0;
		int l = amplitude / n;
		int m = n - 1;
		int peak = l * Math.abs(Math.abs(2 * cI - m) - m) / 2;
		for(int t = 0; t < n; t++)
		{
			int step;
			if(t - cI < 0)
			{
				step = peak / cI;
				points[t][2] = moveDy[2] + t * step;
			}
			else
				if(t - cI > 0)
				{
					step = peak / (m - cI);
					points[t][2] = moveDy[2] + (m - t) * step;
				}
				else
					if(t == cI)
						points[t][2] = moveDy[2] + peak;
			updateScreenPoint(t);
		}
	}

	/**
	 * Moves each height at most step units toward its target. Returns true only if the selected
	 * segment was already on target before this call.
	 */
	public final boolean stepTowardTargets(int step)
	{
		boolean reached = false;
		for(int t = 0; t < n; t++)
		{
			int j = origPoints[t][2] - points[t][2];
			if(j != 0)
			{
				int k = j > 0 ? 1 : -1;
				if(Math.abs(j) >= step)
					points[t][2] += k * step;
				else
					points[t][2] += j;
				updateScreenPoint(t);
			}
			else
				if(t == cI)
					reached = true;
		}
		return reached;
	}

	public final int[] computeDirection()
	{
		int as[] = null;
		as = GameCanvas.crossVec3(GameCanvas.animSequences[pathId][next], GameCanvas.animSequences[pathId][prev]);
		// Components become -1, 0 or 1, so speed applies per axis and a diagonal edge moves speed
		// units on each.
		for(int t = 0; t < 3; t++)
			if(as[t] != 0)
				as[t] /= Math.abs(as[t]);
		return as;
	}

	public final boolean isEngaged(BallPlayer player)
	{
		if(!active)
			return false;
		if(flags < 16)
			return active;
		// Range is twice the larger of path span and size, plus 128; a still 512 wide strip
		// reaches 1152 along x.
		int w = Math.abs(GameCanvas.animSequences[pathId][0][0] - GameCanvas.animSequences[pathId][GameCanvas.animSequences[pathId].length - 1][0]);
		int h = Math.abs(GameCanvas.animSequences[pathId][0][1] - GameCanvas.animSequences[pathId][GameCanvas.animSequences[pathId].length - 1][1]);
		w = Math.max(w, width) * 2;
		h = Math.max(h, height) * 2;
		if(Math.abs(moveDy[1] - player.moveDy[1]) <= h + 128 && Math.abs(moveDy[0] - player.moveDy[0]) <= w + 128)
			return true;
		return false;
	}

	public final boolean containsPoint(int p[])
	{
		if(p[0] >= moveDy[0] - width / 2 && p[0] <= moveDy[0] + width / 2 && p[1] >= moveDy[1] - height / 2 && p[1] <= moveDy[1] + height / 2)
			if(flags < 16)
			{
				// Plain movers contain only points at or above their height.
				if(p[2] >= moveDy[2])
					return true;
			}
			else
			{
				if((flags & 0x20) != 0)
				{
				}
				return true;
			}
		return false;
	}

	public final boolean isBlocked()
	{
		int i = GameCanvas.getEdgeEndValue(pathId, prev);
		int type = GameCanvas.getItemTypeId(i);
		if(type == 7 && flags < 16)
		{
			int _p[] = GameCanvas.getItemPosition(i);
			if(((_p[0]) == 1))
				return true;
			return false;
		}
		return false;
	}

	public final void bounceInBounds(BallPlayer player)
	{
		if(cellWidth <= cellHeight)
		{
			// Keeps the player at least 128 units inside the side edges, reflecting velocity on
			// that axis; one edge per call.
			if(player.nextPos[1] < (moveDy[1] - height / 2) + 128)
			{
				player.moveDy[1] = (moveDy[1] - height / 2) + 128;
				player.nextPos[1] = player.moveDy[1];
				player.velocity[1] = -player.velocity[1];
				return;
			}
			if(player.nextPos[1] > (moveDy[1] + height / 2) - 128)
			{
				player.moveDy[1] = (moveDy[1] + height / 2) - 128;
				player.nextPos[1] = player.moveDy[1];
				player.velocity[1] = -player.velocity[1];
			}
		}
		else
		{
			if(player.nextPos[0] < (moveDy[0] - width / 2) + 128)
			{
				player.moveDy[0] = (moveDy[0] - width / 2) + 128;
				player.nextPos[0] = player.moveDy[0];
				player.velocity[0] = -player.velocity[0];
				return;
			}
			if(player.nextPos[0] > (moveDy[0] + width / 2) - 128)
			{
				player.moveDy[0] = (moveDy[0] + width / 2) - 128;
				player.nextPos[0] = player.moveDy[0];
				player.velocity[0] = -player.velocity[0];
			}
		}
	}

	public final void snapTo(BallPlayer player)
	{
		if(cellWidth <= cellHeight)
		{
			player.moveDy[1] = player.nextPos[1] = moveDy[1];
			return;
		}
		else
		{
			player.moveDy[0] = player.nextPos[0] = moveDy[0];
			return;
		}
	}

	public final boolean isAbove(int p[], int offset)
	{
		if(((p[2]) > surfaceHeight(p[0], p[1]) + offset))
			return true;
		return false;
	}

	public final boolean isBelow(int p[], int offset)
	{
		if(((p[2]) < surfaceHeight(p[0], p[1]) + offset))
			return true;
		return false;
	}

	public final void placeAbove(int p[], int offset)
	{
		p[2] = surfaceHeight(p[0], p[1]) + offset;
	}

	public final int surfaceHeight(int x, int z)
	{
		// Plain movers use the current frame's sloped plane; strips use the height of segment cI.
		if(flags < 16)
			return planeHeight(animation, animFrame, x, z);
		if((flags & 0x10) != 0)
			return points[cI][2];
		else
			return GameCanvas.animSequences[pathId][cI][2];
	}

	public final int computeSpriteFrame()
	{
		super.computeSpriteFrame();
		if(width == 512)
			super.shadowInfo[0] = 28;
		else
			super.shadowInfo[0] = 29;
		return 0;
	}

	public final int planeHeight(int animation, int frame, int x, int z)
	{
		int as[] = GameCanvas.getShadeColor(animation, frame);
		// The three values act as plane coefficients; a zero third one would divide by zero, so
		// the centre height is used. With 1, 0, 2, a point 100 units right sits 50 lower.
		if(as[2] == 0)
			return moveDy[2];
		int level = moveDy[2] - (as[0] * (x - moveDy[0]) + as[1] * (z - moveDy[1])) / as[2];
		return level;
	}

	public final int[] getVelocityFor(BallPlayer player)
	{
		if(flags < 16)
			return GameCanvas.getShadeColor(animation, animFrame);
		if(flags == 16)
			return new int[3];
		if((flags & 0x20) != 0)
		{
			// The push along the strip is negative when the player is past the centre, positive
			// otherwise.
			if(cellWidth <= cellHeight)
			{
				if(player.moveDy[0] > moveDy[0])
					nextPos[0] = -Math.abs(nextPos[0]);
				else
					nextPos[0] = Math.abs(nextPos[0]);
			}
			else
				if(player.moveDy[1] > moveDy[1])
					nextPos[1] = -Math.abs(nextPos[1]);
				else
					nextPos[1] = Math.abs(nextPos[1]);
			// This is the actor's own array, so changes by a caller persist.
			return nextPos;
		}
		return new int[3];
	}

	public final void tick()
	{
		if(animSet == 11)
			handleState();
	}

	/**
	 * Sub-state 1 activates once done and, without animation, returns to 0. Sub-state 8 activates,
	 * then waits in 3 for the run to finish if animated, else goes to 4.
	 */
	public final void handleState()
	{
		switch(animId)
		{
		case 0: // '\0'
		case 2: // '\002'
		case 4: // '\004'
		case 5: // '\005'
		case 6: // '\006'
		case 7: // '\007'
		default:
			break;

		case 1: // '\001'
			if(animDone)
			{
				activated = true;
				if(!animated)
				{
					setAnimId(0);
					break;
				}
			}
			break;

		case 3: // '\003'
			if(finished)
				setAnimId(4);
			break;

		case 8: // '\b'
			if(animDone)
			{
				activated = true;
				if(animated)
				{
					setAnimId(3);
					break;
				}
				setAnimId(4);
			}
			break;
		}
	}

	public final void triggerNext()
	{
		// Only sub-states 0 and 4 react, moving to 1 and 8.
		switch(animId)
		{
		case 1: // '\001'
		case 2: // '\002'
		case 3: // '\003'
		case 5: // '\005'
		case 6: // '\006'
		case 7: // '\007'
		default:
			break;

		case 0: // '\0'
			setAnimId(1);
			break;

		case 4: // '\004'
			setAnimId(8);
			break;
		}
	}

	public final int getRelativeDirection(Sprite sprite)
	{
		if(cellWidth <= cellHeight)
		{
			if(moveDy[0] > sprite.moveDy[0])
				return 1;
			else
				return 3;
		}
		if(moveDy[1] > sprite.moveDy[1])
			return 2;
		else
			return 0;
	}

	public final int[][] getOffsets()
	{
		return screenPoints;
	}

	public Actor()
	{
	}

	public int width;
	public int height;
	public int speed; // effect speed
	public int pathId; // path ID
	public int pathLen; // path len
	public int prev; // pre step index
	public int next; // next step index
	public int[] direction; 
	public int[] velocity; // velocity
	public boolean forward;
	public boolean finished;
	public boolean activated;
	public int pauseTimer; // pause time
	public int flags;
	public boolean enabled; // effect is used
	public boolean collidable; // effect can use touch
	public boolean animated;
	public int animation; // animation ID
	public int animFrame; // animation frame
	public int animtem;
	public boolean needsInit; // is animation initiated
	public int cellWidth;
	public int cellHeight;
	public int n; // amount of effects
	public int cI;
	public int points[][]; // current point + <x,y>
	public int origPoints[][]; // original point + <x,y>
	public int rotateSpeed; //rotate speed
	public int[] nextPos; //  position, velocity <x,y,z--->x: axis movement, y: axis movement>
	public boolean rotate; // touch rotate
	public int partCount[]; // state rect
	public int screenPoints[][]; // screen points of the segments
	// 0 -> enable, 1 -> collidable, 2 -> animated
}
