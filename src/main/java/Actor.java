public final class Actor extends Sprite
{
	/**
	 * Flags below 16 make a single mover on path pathId. Bit 0x10 makes a strip of segmentCount segments
	 * whose heights can dip, and bit 0x20 a strip of rotating segments. For strips, speedOrSegments is the
	 * segment count and w, h one cell's size.
	 */
	public final void setup(int w, int h, int speedOrSegments, int pathIndex, int flags, int anim, int rotationSpeed, boolean rotates)
	{
		if(flags < 16)
		{
			width = w;
			height = h;
			speed = speedOrSegments;
			pathId = pathIndex;
			pathLen = GameCanvas.pathPoints[pathId].length;
			this.flags = flags;
			this.animation = anim;
			initFlags();
		}
		else
			if((flags & 0x10) != 0)
			{
				segmentCount = speedOrSegments;
				cellWidth = w;
				cellHeight = h;
				pathId = pathIndex;
				pathLen = GameCanvas.pathPoints[pathId].length;
				this.flags = flags;
				animation = anim;
			}
			else
				if((flags & 0x20) != 0)
				{
					segmentCount = speedOrSegments;
					cellWidth = w;
					cellHeight = h;
					pathId = pathIndex;
					pathLen = GameCanvas.pathPoints[pathId].length;
					this.flags = flags;
					rotate = rotates;
					rotateSpeed = rotationSpeed;
					animation = anim;
					// This writes into the shared path table, so each call with rotate set adds
					// the offset again. With rotateSpeed 2 and segmentCount 3, z shifts by 0, -2 and -4.
					if(rotate)
					{
						for(int t = 0; t < segmentCount; t++)
							GameCanvas.pathPoints[pathId][t][2] += t * -rotateSpeed;
					}
				}
		refresh();
	}

	public final void initFlags()
	{
		velocity = new int[3];
		pushVector = new int[3];
		// Bit 0 enables movement, bit 1 makes it run back and forth, bit 2 animated.
		movable = (flags & 1) > 0;
		backAndForth = (flags & 2) > 0;
		animated = (flags & 4) > 0;
	}

	public final void initStrip()
	{
		movable = false;
		screenPoints = new int[segmentCount][];
		if((flags & 0x10) != 0)
		{
			points = new int[segmentCount][];
			targetPoints = new int[segmentCount][];
		}
		// Segments lie along x when cells are no wider than tall, otherwise along y. Cells of 256
		// by 512 with segmentCount 4 give a 1024 by 512 strip.
		if(cellWidth <= cellHeight)
		{
			width = cellWidth * segmentCount;
			height = cellHeight;
			if(rotateSpeed != 0)
			{
				pushVector = new int[3];
				// pushVector is the push getVelocityFor hands out: one cell along the strip and
				// twelve times the rotate speed in z, so rotateSpeed -3 gives z 36.
				pushVector[0] = rotateSpeed > 0 ? cellWidth : -cellWidth;
				pushVector[2] = Math.abs(rotateSpeed) * 12;
			}
		}
		else
		{
			width = cellWidth;
			height = cellHeight * segmentCount;
			if(rotateSpeed != 0)
			{
				pushVector = new int[3];
				pushVector[1] = rotateSpeed > 0 ? cellHeight : -cellHeight;
				pushVector[2] = Math.abs(rotateSpeed) * 12;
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
				initStrip();
				resetStrip();
			}
			else
				if((flags & 0x20) != 0)
				{
					initStrip();
					resetStrip();
				}
		super.refresh();
		if(animSet != 8 && animSet != 19)
			super.inView = false;
		if(partCount != null)
			partCount[0] = 0;
	}

	public final void resetToStart()
	{
		position[0] = GameCanvas.pathPoints[pathId][0][0];
		position[1] = GameCanvas.pathPoints[pathId][0][1];
		position[2] = GameCanvas.pathPoints[pathId][0][2];
		// The mover waits 30 walk ticks before leaving node 0.
		pauseTimer = 30;
		forward = true;
		prevNode = 0;
		nextNode = 1;
		activated = false;
		finished = false;
		needsInit = true;
		direction = computeDirection();
	}

	public final void resetStrip()
	{
		// Node 0 is the first cell's centre; shifting by half the strip minus half a cell centres
		// position. A 1024 strip of 256 cells shifts by 384.
		position[0] = GameCanvas.pathPoints[pathId][0][0] - cellWidth / 2 + width / 2;
		position[1] = GameCanvas.pathPoints[pathId][0][1] - cellHeight / 2 + height / 2;
		position[2] = GameCanvas.pathPoints[pathId][0][2];
		for(int t = 0; t < segmentCount; t++)
		{
			if((flags & 0x10) != 0)
			{
				points[t] = new int[3];
				targetPoints[t] = new int[3];
				for(int j = 0; j < 2; j++)
				{
					points[t][j] = GameCanvas.pathPoints[pathId][t][j];
					targetPoints[t][j] = GameCanvas.pathPoints[pathId][t][j];
				}
				updateScreenPoint(t);
			}
			else
				if((flags & 0x20) != 0)
				{
					screenPoints[t] = Sprite.project(GameCanvas.pathPoints[pathId][t]);
					screenPoints[t][0] += GameCanvas.offsetX;
					screenPoints[t][1] += GameCanvas.offsetY;
				}
		}
		// Both layouts divide by segmentCount, so an empty strip skips them.
		if((flags & 0x10) != 0 && segmentCount > 0)
		{
			layoutPoints(0);
			layoutTargets(0);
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
		if(!movable || finished || !activated)
			return;
		boolean onEdge = GameCanvas.isEdgeVisible(position, pathId, prevNode);
		if(onEdge)
		{
			for(int t = 0; t < 3; t++)
			{
				velocity[t] = direction[t] * speed * 1;
				position[t] += velocity[t];
			}
		}
		else
		{
			for(int t = 0; t < 3; t++)
			{
				// When the edge test fails, the mover snaps onto the next node and keeps the jump
				// as this tick's velocity.
				velocity[t] = GameCanvas.pathPoints[pathId][nextNode][t] - position[t];
				position[t] = GameCanvas.pathPoints[pathId][nextNode][t];
			}
			if(forward)
			{
				prevNode = nextNode;
				nextNode++;
				if(nextNode > pathLen - 1)
				{
					finished = true;
					activated = false;
					prevNode = pathLen - 1;
					nextNode = pathLen - 2;
					velocity[0] = 0;
					velocity[1] = 0;
					velocity[2] = 0;
				}
			}
			direction = computeDirection();
		}
		updateProjection();
	}

	/**
	 * Moves an activated mover: back-and-forth ones run their ping-pong path, the others their one-way run.
	 */
	public final void updateActive()
	{
		if(backAndForth)
			walk();
		else
			advanceAlongPath();
	}

	/**
	 * Ping-pong run: to the last node, pause 30 ticks, back to node 0, repeat.
	 */
	public final void walk()
	{
		if(!movable)
			return;
		boolean onEdge;
		if(forward)
			onEdge = GameCanvas.isEdgeVisible(position, pathId, prevNode);
		else
			onEdge = GameCanvas.isEdgeVisible(position, pathId, nextNode);
		if(onEdge)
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
					position[t] += velocity[t];
				}
		}
		else
		{
			position[0] = GameCanvas.pathPoints[pathId][nextNode][0];
			position[1] = GameCanvas.pathPoints[pathId][nextNode][1];
			position[2] = GameCanvas.pathPoints[pathId][nextNode][2];
			if(forward)
			{
				prevNode = nextNode;
				nextNode++;
				if(nextNode > pathLen - 1)
				{
					pauseTimer = 30;
					prevNode = pathLen - 1;
					nextNode = pathLen - 2;
					forward = false;
				}
			}
			else
			{
				prevNode = nextNode;
				nextNode--;
				if(nextNode < 0)
				{
					pauseTimer = 30;
					prevNode = 0;
					nextNode = 1;
					forward = true;
				}
			}
			direction = computeDirection();
		}
		updateProjection();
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
			frameHoldTicks = GameCanvas.actorAnims[animation][animFrame][3];
		}
		if(animated)
		{
			if(movable)
			{
				if(backAndForth)
				{
					// Back-and-forth movers hold their frame while paused; others wait for activation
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
				if(!backAndForth && !activated)
					return;
			if(frameHoldTicks > 0)
			{
				frameHoldTicks--;
				return;
			}
			animFrame++;
			if(animFrame >= GameCanvas.actorAnims[animation].length)
				animFrame = 0;
			frameHoldTicks = GameCanvas.actorAnims[animation][animFrame][3];
		}
	}

	public final void touchAt(int x, int y)
	{
		int touchedSegment = segmentIndex(x, y);
		// The dip is recomputed only when the touched segment changes; points then ease 12 units
		// per call toward it.
		if(selectedSegment != touchedSegment)
		{
			selectedSegment = touchedSegment;
			layoutTargets(-700);
		}
		stepTowardTargets(12);
	}

	public final void selectSegmentUnder(BallPlayer player)
	{
		int segment = segmentIndex(player.position[0], player.position[1]);
		if(selectedSegment != segment)
			selectedSegment = segment;
	}

	private int segmentIndex(int x, int y)
	{
		int segment;
		// Cell under the point along the strip, clamped to 0..segmentCount-1. With centre 1000, width 1024
		// and 256 cells, x 1000 gives (1000 - 488) / 256 = 2.
		if(cellWidth <= cellHeight)
			segment = (x - (position[0] - width / 2)) / cellWidth;
		else
			segment = (y - (position[1] - height / 2)) / cellHeight;
		if(segment >= segmentCount)
			segment = segmentCount - 1;
		if(segment < 0)
			segment = 0;
		return segment;
	}

	// height offsets fall off linearly from the selected segment towards both ends
	public final void layoutTargets(int amplitude)
	{
		int i = 0;
		int j = 0;
		int k = 0;
		int perSegment = amplitude / segmentCount;
		int lastSegment = segmentCount - 1;
		// peak is perSegment times the distance from selectedSegment to the nearer end, so end segments get no offset. segmentCount
		// 4, amplitude -700, selectedSegment 1 give perSegment -175 and peak -175.
		int peak = perSegment * Math.abs(Math.abs(2 * selectedSegment - lastSegment) - lastSegment) / 2;
		for(int t = 0; t < segmentCount; t++)
		{
			int step;
			if(t - selectedSegment < 0)
			{
				// Runs only for t below selectedSegment, so selectedSegment is at least 1; the ramp climbs from 0 at t 0
				// toward peak at selectedSegment.
				step = peak / selectedSegment;
				targetPoints[t][2] = position[2] + t * step;
			}
			else
				if(t - selectedSegment > 0)
				{
					// Runs only for t above selectedSegment, so lastSegment - selectedSegment is at least 1. Above, step is -175 / 2 =
					// -87, giving -87 at t 2 and 0 at t 3.
					step = peak / (lastSegment - selectedSegment);
					targetPoints[t][2] = position[2] + (lastSegment - t) * step;
				}
				else
					if(t == selectedSegment)
						targetPoints[t][2] = position[2] + peak;
		}
	}

	/**
	 * Same layout as layoutTargets, applied to the live points with screen points refreshed.
	 */
	public final void layoutPoints(int amplitude)
	{
		int i = 0;
		int j = 0;
		int k = 0;
		int perSegment = amplitude / segmentCount;
		int lastSegment = segmentCount - 1;
		int peak = perSegment * Math.abs(Math.abs(2 * selectedSegment - lastSegment) - lastSegment) / 2;
		for(int t = 0; t < segmentCount; t++)
		{
			int step;
			if(t - selectedSegment < 0)
			{
				step = peak / selectedSegment;
				points[t][2] = position[2] + t * step;
			}
			else
				if(t - selectedSegment > 0)
				{
					step = peak / (lastSegment - selectedSegment);
					points[t][2] = position[2] + (lastSegment - t) * step;
				}
				else
					if(t == selectedSegment)
						points[t][2] = position[2] + peak;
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
		for(int t = 0; t < segmentCount; t++)
		{
			int difference = targetPoints[t][2] - points[t][2];
			if(difference != 0)
			{
				int sign = difference > 0 ? 1 : -1;
				if(Math.abs(difference) >= step)
					points[t][2] += sign * step;
				else
					points[t][2] += difference;
				updateScreenPoint(t);
			}
			else
				if(t == selectedSegment)
					reached = true;
		}
		return reached;
	}

	public final int[] computeDirection()
	{
		int unitDirection[] = null;
		unitDirection = GameCanvas.crossVec3(GameCanvas.pathPoints[pathId][nextNode], GameCanvas.pathPoints[pathId][prevNode]);
		// Components become -1, 0 or 1, so speed applies per axis and a diagonal edge moves speed
		// units on each.
		for(int t = 0; t < 3; t++)
			if(unitDirection[t] != 0)
				unitDirection[t] /= Math.abs(unitDirection[t]);
		return unitDirection;
	}

	public final boolean isEngaged(BallPlayer player)
	{
		if(!inView)
			return false;
		if(flags < 16)
			return inView;
		// Range is twice the larger of path span and size, plus 128; a still 512 wide strip
		// reaches 1152 along x.
		int rangeX = Math.abs(GameCanvas.pathPoints[pathId][0][0] - GameCanvas.pathPoints[pathId][GameCanvas.pathPoints[pathId].length - 1][0]);
		int rangeY = Math.abs(GameCanvas.pathPoints[pathId][0][1] - GameCanvas.pathPoints[pathId][GameCanvas.pathPoints[pathId].length - 1][1]);
		rangeX = Math.max(rangeX, width) * 2;
		rangeY = Math.max(rangeY, height) * 2;
		if(Math.abs(position[1] - player.position[1]) <= rangeY + 128 && Math.abs(position[0] - player.position[0]) <= rangeX + 128)
			return true;
		return false;
	}

	public final boolean containsPoint(int p[])
	{
		if(p[0] >= position[0] - width / 2 && p[0] <= position[0] + width / 2 && p[1] >= position[1] - height / 2 && p[1] <= position[1] + height / 2)
			if(flags < 16)
			{
				// Plain movers contain only points at or above their height.
				if(p[2] >= position[2])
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
		int itemIndex = GameCanvas.getEdgeItem(pathId, prevNode);
		int type = GameCanvas.getItemTypeId(itemIndex);
		if(type == 7 && flags < 16)
		{
			if(GameCanvas.getItemPosition(itemIndex)[0] == 1)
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
			if(player.nextPos[1] < (position[1] - height / 2) + 128)
			{
				player.position[1] = (position[1] - height / 2) + 128;
				player.nextPos[1] = player.position[1];
				player.velocity[1] = -player.velocity[1];
				return;
			}
			if(player.nextPos[1] > (position[1] + height / 2) - 128)
			{
				player.position[1] = (position[1] + height / 2) - 128;
				player.nextPos[1] = player.position[1];
				player.velocity[1] = -player.velocity[1];
			}
		}
		else
		{
			if(player.nextPos[0] < (position[0] - width / 2) + 128)
			{
				player.position[0] = (position[0] - width / 2) + 128;
				player.nextPos[0] = player.position[0];
				player.velocity[0] = -player.velocity[0];
				return;
			}
			if(player.nextPos[0] > (position[0] + width / 2) - 128)
			{
				player.position[0] = (position[0] + width / 2) - 128;
				player.nextPos[0] = player.position[0];
				player.velocity[0] = -player.velocity[0];
			}
		}
	}

	public final void snapTo(BallPlayer player)
	{
		if(cellWidth <= cellHeight)
		{
			player.position[1] = player.nextPos[1] = position[1];
			return;
		}
		else
		{
			player.position[0] = player.nextPos[0] = position[0];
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

	public final int surfaceHeight(int x, int y)
	{
		// Plain movers use the current frame's sloped plane; strips use the height of segment selectedSegment.
		if(flags < 16)
			return planeHeight(animation, animFrame, x, y);
		if((flags & 0x10) != 0)
			return points[selectedSegment][2];
		else
			return GameCanvas.pathPoints[pathId][selectedSegment][2];
	}

	public final int updateShadow()
	{
		super.updateShadow();
		if(width == 512)
			super.shadowInfo[0] = 28;
		else
			super.shadowInfo[0] = 29;
		return 0;
	}

	public final int planeHeight(int animation, int frame, int x, int y)
	{
		int planeCoefficients[] = GameCanvas.getAnimNormal(animation, frame);
		// The three values act as plane coefficients; a zero third one would divide by zero, so
		// the centre height is used. With 1, 0, 2, a point 100 units right sits 50 lower.
		if(planeCoefficients[2] == 0)
			return position[2];
		return position[2] - (planeCoefficients[0] * (x - position[0]) + planeCoefficients[1] * (y - position[1])) / planeCoefficients[2];
	}

	public final int[] getVelocityFor(BallPlayer player)
	{
		if(flags < 16)
			return GameCanvas.getAnimNormal(animation, animFrame);
		if(flags == 16)
			return new int[3];
		if((flags & 0x20) != 0)
		{
			// The push along the strip is negative when the player is past the centre, positive
			// otherwise.
			if(cellWidth <= cellHeight)
			{
				if(player.position[0] > position[0])
					pushVector[0] = -Math.abs(pushVector[0]);
				else
					pushVector[0] = Math.abs(pushVector[0]);
			}
			else
				if(player.position[1] > position[1])
					pushVector[1] = -Math.abs(pushVector[1]);
				else
					pushVector[1] = Math.abs(pushVector[1]);
			// This is the actor's own array, so changes by a caller persist.
			return pushVector;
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
		case 0:
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
		default:
			break;

		case 1:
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

		case 3:
			if(finished)
				setAnimId(4);
			break;

		case 8:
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
		case 1:
		case 2:
		case 3:
		case 5:
		case 6:
		case 7:
		default:
			break;

		case 0:
			setAnimId(1);
			break;

		case 4:
			setAnimId(8);
			break;
		}
	}

	public final int getRelativeDirection(Sprite sprite)
	{
		if(cellWidth <= cellHeight)
		{
			if(position[0] > sprite.position[0])
				return 1;
			else
				return 3;
		}
		if(position[1] > sprite.position[1])
			return 2;
		else
			return 0;
	}

	public final int[][] getPartPoints()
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
	public int prevNode; // pre step index
	public int nextNode; // next step index
	public int[] direction; 
	public int[] velocity; // velocity
	public boolean forward;
	public boolean finished;
	public boolean activated;
	public int pauseTimer; // pause time
	public int flags;
	public boolean movable; // moves along its path
	public boolean backAndForth; // runs its path back and forth
	public boolean animated;
	public int animation; // animation ID
	public int animFrame; // animation frame
	public int frameHoldTicks;
	public boolean needsInit; // is animation initiated
	public int cellWidth;
	public int cellHeight;
	public int segmentCount; // number of strip segments
	public int selectedSegment;
	public int points[][]; // current point + <x,y>
	public int targetPoints[][]; // target point + <x,y>
	public int rotateSpeed; //rotate speed
	public int[] pushVector; // push handed to the ball: one cell along the strip, z from the rotate speed
	public boolean rotate; // touch rotate
	public int partCount[]; // state rect
	public int screenPoints[][]; // screen points of the segments
	// 0 -> movable, 1 -> back and forth, 2 -> animated
}
