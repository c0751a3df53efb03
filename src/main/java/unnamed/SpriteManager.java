/*
 * Moves a scrolling view over a tile map and keeps tables of sprites, shots, effects and enemies,
 * each held as a row of a short array, where a row counts as free while its column 11 holds -1 and
 * positions are stored as tile times 16 plus a sub-tile offset. initCamera resets the view or
 * stores a target. updateCamera then runs each frame: it follows an actor, eases toward the target
 * or obeys a controller, and derives the visible tile range plus the strip of tiles that just came
 * into view. The spawn methods fill the first free row of a table, and bossAttack paces boss
 * volleys through counters in weaponAttacks. resolveCollision finds the nearest obstacle along one
 * step of movement and calls dealDamage, whose digit rows updateDamageNumbers floats and frees.
 * The instance carries autoPilot, cooldown and damageTaken between calls, and reads stat and frame
 * tables from the GameBase given to the constructor.
 */
package unnamed;

public final class SpriteManager
{
	/**
	 * Running total of every damage amount that dealDamage applies to a player hit (target kind
	 * 4).
	 */
	private int damageTaken = 0;
	/**
	 * Selects the idle behaviour of updateCamera type 0: 1 drifts the view toward the actor's
	 * facing direction, 0 jitters it through stepDirection. It starts at 1 and resolveCollision
	 * sets it to 0 when a kind 4 mover touches an enemy.
	 */
	public int autoPilot = 1;

	/**
	 * Counter that tickCooldown lowers toward 0; updateCamera reloads it to 4 once it is 0 in the
	 * autopilot-off branch, and its parity picks the jitter sign in stepDirection.
	 */
	private int cooldown = 0;

	/**
	 * Supplies the projectile size, enemy stat, enemy animation and weapon level tables read by
	 * fireShell, spawnEnemy and resolveCollision.
	 */
	public GameBase state;
	
	/**
	 * Five (x, y) speed pairs for weapon 4; bossAttack applies each of four sign quadrants to
	 * them, giving 20 shots per volley.
	 */
	public short spiralSteps[][] = { {12,3}, {13,9}, {15,15}, {3,12}, {9,13} };
	/**
	 * Nine speed pairs along a half circle from (10,0) through (0,10) to (-10,0) for weapons 0 and
	 * 1; spawnShot picks a pair by shot counter modulo 9 and negates it once the counter exceeds
	 * 9.
	 */
	public short circleOffsets9[][] = { {10, 0}, {9,4}, {7,7}, {4,9}, {0,10},
	{-4,9}, {-7,7}, {-9,4}, {-10,0} };
	/**
	 * Five-point version of the half circle, used the same way for weapons 5 and 6.
	 */
	public short circleOffsets5[][] = { {10, 0}, {7,7}, {0,10},
	{-7,7}, {-10,0} };
	/**
	 * Offsets picked by shot counter divided by 3 for weapons 7 and 8; with five rows, only
	 * counters below 15 stay inside the table.
	 */
	public short zigzagOffsets[][] = { {0,10}, {5,9}, {9,5}, {10,0}, {0,10} };
	
	public SpriteManager(GameBase state)
	{
		this.state = state;
	} 

	/**
	 * Row i of spritePositionData is the view: [0],[1] its top-left pixel position, [2],[3] that
	 * position negated, [4]..[7] the first and one-past-last visible tile column and row, [8],[9]
	 * the previous [2],[3], and [10]..[13] the tile rectangle that newly came into view. The
	 * actor's pixel position is tile [12],[13] times 16 plus offset [14],[15], and actor[24]
	 * widens the follow margin.
	 */
	public final void updateCamera(int i, short[] actor, 
	byte mapWidth, byte mapHeight, short[][] spritePositionData, 
	int playAreaWidth, 
	int playAreaHeight, 
	byte minTileX, byte minTileY, 
	int type, 
	int[] move, byte boundaries[], 
	short[] target, 
	byte[] controllerState)
	{	
		// Saves the old negated position before anything moves, so the redraw step at the end can
		// tell which axes changed this frame.
		spritePositionData[i][8] = spritePositionData[i][2];
		spritePositionData[i][9] = spritePositionData[i][3];
		
		// follow the actor
		
		if (type == 0)
		{
			// up
			if ((spritePositionData[i][1] + playAreaHeight 
					- (actor[13]*16 + actor[15]
					- move[0]))
					> (playAreaHeight/2 + actor[24])+4)
			{
				// The test above scrolls up only when the actor, after moving up by move[0], is
				// farther from the view's bottom edge than half the height plus actor[24] plus 4.
				// Example: height 160 and actor[24] 8 give 92; view y 100, actor y 140 and move 4
				// give 100 + 160 - 136 = 124, so the view goes to 96, or to 0 if the result would
				// not stay positive.
				if (spritePositionData[i][1] - move[0] > 0)
				{
					spritePositionData[i][1] -= move[0];
				}
				else
				{
					spritePositionData[i][1] = 0;
				}
			}
			// down
			else if ((actor[13]*16 + actor[15]
					+ move[1] 
							-(spritePositionData[i][1])
					)
					> (playAreaHeight/2 + actor[24])+4)
			{
				// Down mirrors up: the actor's distance below the top edge after the move must
				// pass the same threshold, and the view may not go past mapHeight*16 minus the
				// view height.
				if (spritePositionData[i][1] + playAreaHeight + move[1] 
						< mapHeight*16)
				{
					spritePositionData[i][1] += move[1];
				}
				else
				{
					// Adding the remaining gap puts the bottom edge exactly on the map edge; with
					// a 20-tile map, height 160 and y 150 the gap is 10, so y becomes 160.
					spritePositionData[i][1] += mapHeight*16 - (spritePositionData[i][1]+playAreaHeight);
				}
			}
			
			// left
			if ((spritePositionData[i][0]+playAreaWidth 
					- (actor[12]*16 + actor[14]
							- move[2])
					 
					)
					> (playAreaWidth/2 + actor[24])+4)
			{
				// The horizontal tests repeat the vertical ones on x with move[2] and move[3];
				// they form a separate if chain, so one call can scroll both horizontally and
				// vertically.
				if (spritePositionData[i][0] - move[2] > 0)
				{
					spritePositionData[i][0] -= move[2];
				}
				else
				{
					spritePositionData[i][0] = 0;
				}
			}
			// right
			else if ((actor[12]*16 + actor[14]
					+ move[3] 
							-(spritePositionData[i][0])
					)
					> (playAreaWidth/2 +actor[24])+4)
			{
				if (spritePositionData[i][0] + playAreaWidth + move[3] < mapWidth*16)
				{
					spritePositionData[i][0] += move[3];
				}
				else
				{
					// Snaps the view's right edge to mapWidth*16, as the bottom case does for
					// height.
					spritePositionData[i][0] += mapWidth*16 - (spritePositionData[i][0]+playAreaWidth);
				}
			}
			// Autopilot acts only while actor[19] holds a direction and all four move amounts are
			// zero.
			if (autoPilot == 1 && actor[19] != -1 
					&& move[0] == 0
					&& move[1] == 0
					&& move[2] == 0
					&& move[3] == 0
					)
			{
				// Margin in pixels that the actor must keep from both view edges on an axis before
				// the view drifts further along that axis.
				int allowanceAndTileSize = 32;
				// step of the view for each direction
		        int[][] displacements = { {0,-10}, {0,10}, {-10,0}, {10,0}
		        };
		          
		        
				// displacements is indexed by actor[19] as 0 up, 1 down, 2 left, 3 right, so
				// actor[19] must be 0..3. The x step needs the shifted view strictly inside 0 and
				// mapWidth*16 - playAreaWidth, the actor more than 32 px right of the left edge,
				// and its 16 px tile box ending more than 32 px before the right edge. For up and
				// down the x entry is 0, so only the y test can move the view.
				if ((spritePositionData[i][0] + displacements[actor[19]][0] > 0
						&& spritePositionData[i][0] + displacements[actor[19]][0] 
						< mapWidth*16 - playAreaWidth)
						&&
				(spritePositionData[i][0] < (actor[12]*16 + actor[14] - allowanceAndTileSize ))
				&&
				(spritePositionData[i][0] > (actor[12] + 1)*16 + actor[14] - playAreaWidth + allowanceAndTileSize ) 
				)
				{
					spritePositionData[i][0] += displacements[actor[19]][0];
				}
				if (
						(spritePositionData[i][1] + displacements[actor[19]][1] > 0
						&& spritePositionData[i][1] + displacements[actor[19]][1] 
						< mapHeight*16 - playAreaHeight)
				&&
				(spritePositionData[i][1] < (actor[13]*16 + actor[15] - allowanceAndTileSize ))
				&&
				(spritePositionData[i][1] > (actor[13] + 1)*16 + actor[15] - playAreaHeight + allowanceAndTileSize )
				)
				{
					// Vertical counterpart with the same 32 px margins against playAreaHeight;
					// each call moves the view 10 px in the direction that actor[19] gives.
					spritePositionData[i][1] += displacements[actor[19]][1];
				}
				
			}
			
			else if (autoPilot == 0 && actor[19] != -1
					&& move[0] == 0
					&& move[1] == 0
					&& move[2] == 0
					&& move[3] == 0
					)
			{
				// With autopilot off, a zero cooldown is reloaded to 4 and nothing moves in that
				// call; on later calls stepDirection nudges the view by one pixel. It acts on row
				// 0 of spritePositionData, and its sign follows the parity that tickCooldown
				// changes.
				if (cooldown == 0)
				{
					cooldown = 4;
				}
				else
				{
					stepDirection(actor[19], cooldown, spritePositionData);
				}
			}

		}
		
		else if (type == 1)
		{
			// scroll gradually towards the target
			int xDiff = 0;
			int yDiff = 0;
			// The distance from the view centre to the target point is divided by the steps left
			// in target[2], so the last step (divisor 1) closes the gap unless a clamp stops it.
			// Example: target x 400, view x 200 and width 128 give (400 - 264) / 5 = 27 px on the
			// first call, with integer division dropping the remainder.
			if (target[2] != 0)
			{
				xDiff = (target[0] 
						-
				(spritePositionData[i][0]+playAreaWidth/2)) 
				/ target[2];
				
				yDiff = (target[1] 
						-
				(spritePositionData[i][1]+playAreaHeight/2)) 
				/ target[2];
				// Once target[2] reaches 0, the diffs stay 0 and the view stops moving until
				// initCamera sets a new target.
				target[2] -= 1;
			}
			
			spritePositionData[i][0] += xDiff;
			spritePositionData[i][1] += yDiff;
			
			// The clamps keep the eased view inside the map: x within 0..mapWidth*16 -
			// playAreaWidth, and y likewise with height.
			if (spritePositionData[i][0] < 0)
			{
				spritePositionData[i][0] = 0;
			}
			else if (spritePositionData[i][0] + playAreaWidth 
						> mapWidth*16)
			{
				spritePositionData[i][0] = (short) (mapWidth*16-playAreaWidth);
			}
			
			if (spritePositionData[i][1] < 0)
			{
				spritePositionData[i][1] = 0;
			}
			else if (spritePositionData[i][1] + playAreaHeight 
						> mapHeight*16)
			{
				spritePositionData[i][1] = (short) (mapHeight*16-playAreaHeight);
			}

		}
		// user controls map movement
		else if (type == 2)
		{
			// controllerState[1] holds the scroll direction, controllerState[2] the step
			
			if (controllerState[1] == 0) // up
			{
				// Type 2 applies the type 0 up test with controllerState[2] as the step, so the
				// controller scrolls the view up only while the actor stays far enough from the
				// bottom edge.
				if ((spritePositionData[i][1] + playAreaHeight 
						- (actor[13]*16 + actor[15]
						- controllerState[2]))
						> (playAreaHeight/2 + actor[24])+4)
				{
					if (spritePositionData[i][1] - controllerState[2] > 0)
					{
						spritePositionData[i][1] -= controllerState[2];
					}
					else
					{
						spritePositionData[i][1] = 0;
					}
				}
			}
			
			else if (controllerState[1] == 1) // down
			{
				// Down uses the same threshold measured from the top edge, and the same bottom
				// clamp as type 0.
				if ((actor[13]*16 + actor[15]
						+ controllerState[2] 
								-(spritePositionData[i][1])
						)
						> (playAreaHeight/2 + actor[24])+4)
				{
					if (spritePositionData[i][1] + playAreaHeight + controllerState[2] 
							< mapHeight*16)
					{
						spritePositionData[i][1] += controllerState[2];
					}
					else
					{
						spritePositionData[i][1] += mapHeight*16 -
							(spritePositionData[i][1]+playAreaHeight)
							;
					}
				}
			}
			
			// A plain if starts the horizontal chain; since controllerState[1] holds a single
			// value, at most one of the four branches runs.
			if (controllerState[1] == 2) // left
			{	
				if ((spritePositionData[i][0]+playAreaWidth 
						- (actor[12]*16 + actor[14]
								 - controllerState[2])
							)
							> (playAreaWidth/2 + actor[24])+4)
				{
					if (spritePositionData[i][0] - controllerState[2] > 0)
					{
						spritePositionData[i][0] -= controllerState[2];
					}
					else
					{
						spritePositionData[i][0] = 0;
					}
				}
			}
			
			else if (controllerState[1] == 3) // right
			{
				if ((actor[12]*16 + actor[14]
						+ controllerState[2] 
								-(spritePositionData[i][0])
						)
						> (playAreaWidth/2 +actor[24])+4)
				{
					if (spritePositionData[i][0] + playAreaWidth + controllerState[2] < mapWidth*16)
					{
						spritePositionData[i][0] += controllerState[2];
						
					}
					else
					{
						// Snaps the right edge to the map edge when the full step would overshoot
						// it.
						spritePositionData[i][0] += mapWidth*16 - (spritePositionData[i][0]+playAreaWidth);
						
					}
				}
			}
			
		}
		short[] origPos = new short[4];
		origPos[0] = spritePositionData[i][4];
		origPos[1] = spritePositionData[i][5];
		origPos[2] = spritePositionData[i][6];
		origPos[3] = spritePositionData[i][7];
		
		// negated view offsets
		spritePositionData[i][2] = (short) -spritePositionData[i][0];
		spritePositionData[i][3] = (short) -spritePositionData[i][1];

		// clamp to the visible tile range
		spritePositionData[i][4] = (short) (((spritePositionData[i][0])/16 < minTileX) ? minTileX 
		: ((spritePositionData[i][0])/16) 
		);
		// [4] and [5] are the first tile column and row under the view, never less than minTileX
		// or minTileY.
		spritePositionData[i][5] = (short) (((spritePositionData[i][1])/16 < minTileY) ? minTileY 
		: ((spritePositionData[i][1])/16));
		
		// round partly visible tiles up
		spritePositionData[i][6] = (short) (((spritePositionData[i][0])/16 + ((spritePositionData[i][0])%16 == 0 ? 0 : 1))
		+
		// add the number of tiles crossed
		((playAreaWidth - (((spritePositionData[i][0])%16 == 0 ? 0 : 16-(spritePositionData[i][0])%16)))/16)
	
		+ (((playAreaWidth - (((spritePositionData[i][0])%16 == 0 ? 0 : 16-(spritePositionData[i][0])%16 ))) %16 == 0 ? 0 : 1) 
		));
		// [6] is x/16 rounded up, plus the whole tiles in the width left after reaching the next
		// tile boundary, plus one for a partial last tile; the result is the column just past the
		// last visible one, capped at minTileX + boundaries[0]. Example: at x 20 with width 128,
		// rounding up gives 2, the boundary is 12 px away and 116 px remain, giving 7 whole tiles
		// and a partial one, so [6] is 10 for visible columns 1..9. At x 0 it is 8.
		spritePositionData[i][6] = (short) ((spritePositionData[i][6] > minTileX + boundaries[0]) ? minTileX + boundaries[0] 
		: spritePositionData[i][6]);
		spritePositionData[i][7] = (short) (((spritePositionData[i][1])/16 + ((spritePositionData[i][1])%16 == 0 ? 0 : 1))
		+ ((playAreaHeight - (((spritePositionData[i][1])%16 == 0 ? 0 : 16-(spritePositionData[i][1])%16)))/16)
		+ (((playAreaHeight - (((spritePositionData[i][1])%16 == 0 ? 0 : 16-(spritePositionData[i][1])%16 ))) %16 == 0 ? 0 : 1) 
		));
		// [7] is the same computation for rows using playAreaHeight, capped at minTileY +
		// boundaries[1].
		spritePositionData[i][7] = (short) ((spritePositionData[i][7] > minTileY + boundaries[1]) ? minTileY + boundaries[1] 
		: spritePositionData[i][7]); 
		
		if ((
		// set the original location if it has no value yet
		(spritePositionData[i][10] == -1
		&& spritePositionData[i][11] == -1
		&& spritePositionData[i][12] == -1
		&& spritePositionData[i][13] == -1)
		|| 
		// moved on both axes
		(spritePositionData[i][2] != spritePositionData[i][8]
		&& spritePositionData[i][3] != spritePositionData[i][9])
		)	
		)
		{
			// On a fresh view or a move on both axes, the redraw rectangle is the whole visible
			// range.
			spritePositionData[i][10] = spritePositionData[i][4];
			spritePositionData[i][11] = spritePositionData[i][5];
			spritePositionData[i][12] = spritePositionData[i][6];
			spritePositionData[i][13] = spritePositionData[i][7];
		}

		else  if (spritePositionData[i][2] != spritePositionData[i][8]
		|| spritePositionData[i][3] != spritePositionData[i][9]
		)
		{
			if (spritePositionData[i][2] != spritePositionData[i][8])
			{
				// [2] above [8] means the view's x went down. The strip runs from the new first
				// column up to the old x divided by 16 and rounded up, capped by [6]. Example: old
				// x 40 and new x 30 give columns 1 up to, but not including, 3.
				if (spritePositionData[i][2] > spritePositionData[i][8])
				{
					spritePositionData[i][10] = spritePositionData[i][4];
					// warning: is signs of negative/positive exactly right?
					spritePositionData[i][12] = (short) 
							GameData.min(-spritePositionData[i][8]
							%16 == 0 ? -spritePositionData[i][8]/16
							: -spritePositionData[i][8]/16 + 1, spritePositionData[i][6]);
				}
				else
				{
					// Otherwise the view's x went up: the strip starts at the column holding the
					// old right edge, (old x + width) / 16, but not before [4], and runs to [6].
					// Example: old x 30 and width 128 give a start column of 9.
					spritePositionData[i][10] = (short) GameData.max
							((-spritePositionData[i][8] + playAreaWidth)/16,
							spritePositionData[i][4]);
					spritePositionData[i][12] = spritePositionData[i][6];
				}
				spritePositionData[i][11] = spritePositionData[i][5];
				spritePositionData[i][13] = spritePositionData[i][7];
			}
			else if (spritePositionData[i][3] != spritePositionData[i][9])
			{
				// Vertical moves mirror the horizontal case with rows, playAreaHeight and [9], and
				// keep the full column range [4] and [6].
				if (spritePositionData[i][3] > spritePositionData[i][9])
				{
					spritePositionData[i][11] = spritePositionData[i][5];
					spritePositionData[i][13] = (short) 
							GameData.min(-spritePositionData[i][9]
							%16 == 0 ? -spritePositionData[i][9]/16
									: -spritePositionData[i][9]/16 + 1, spritePositionData[i][7]);
					 
				}
				else
				{
					spritePositionData[i][11] = (short) GameData.max
							((-spritePositionData[i][9] + playAreaHeight)/16,
						spritePositionData[i][5]);
					spritePositionData[i][13] = spritePositionData[i][7];
				}
				spritePositionData[i][10] = spritePositionData[i][4];
				spritePositionData[i][12] = spritePositionData[i][6]; 
			}
		}

		else
		{
				// Without movement the strip is empty: all four bounds are 0.
				spritePositionData[i][10] = spritePositionData[i][11]
				= spritePositionData[i][12] = spritePositionData[i][13] = 0;
		}
		
		return;
	}
	
	public final void tickCooldown()
	{
		// Lowers cooldown by one per call and resets any value of 0 or below to 0; each decrement
		// flips the parity that stepDirection reads.
		if (cooldown > 0)
		{
			cooldown--;
			return;
		}
		cooldown = 0;
	}
	
	// for moving around the map.
	private static void stepDirection(int controllerValue, int cooldown, short s[][]) 
	{
		int[][] displacements = { {0,1}, {0,-1}, {1,0}, {-1,0} 
		};
		       
		int index = 0;
		// Even cooldown moves row 0 by +1 on y for controller values 0 and 1, or on x for other
		// values; odd cooldown moves it by -1. Counting 4, 3, 2, 1 gives +1, -1, +1, -1, so the
		// view shakes and returns to where it started.
		if (cooldown%2 == 0)
		{
			if (controllerValue <= 1)
			{
				// alternating up and down
				index = 0;
			}
			else
			{
				// alternating left and right
				index = 2;
			}
		}
		else
		{
			if (controllerValue <= 1)
			{
				// alternating up and down
				index = 1;
			}
			else
			{
				// alternating left and right
				index = 3;
			}
		}
		s[0][0] += displacements[index][0];
		s[0][1] += displacements[index][1];
	}
	
	public static void shakeView(int cooldown, short s[][])
	{
		int[] ols = { 0, 1, 3, 5, 7, 9 };
		// cooldown/2 picks the amplitude, so cooldown must be 0..11. Even values add it to row 0's
		// y and odd values subtract it: 5 subtracts 3, then 4 adds 3 back.
		if (cooldown%2 == 0)
		{
			s[0][1] += ols[cooldown/2];
		}
		else
		{
			s[0][1] -= ols[cooldown/2];
		}		
	}
	
	public final void initCamera(int targetType, short[] actor, short[][] spritePositionData, 
	byte[] mapSize, 
	short[] target, byte[][] behaviorBoundaries,
	short[][] players, Controller controller)
	{
		// Type 1 also clears the rows and then centres on the actor. Any value other than 0 and 1
		// leaves spritePositionData untouched and only loads target for updateCamera type 1.
		if (targetType == 0)
		{
			// Every slot is set to -1, which marks row fields as unset. The -1 in [10]..[13] later
			// makes updateCamera redraw the full visible range.
			for (int i = 0; i < spritePositionData.length; i++)
			{
				for (int j = 0; j < spritePositionData[i].length; j++)
				{
					spritePositionData[i][j] = -1;
				}
			}
			
			spritePositionData[0][0] = 0;
			spritePositionData[0][1] = 0;
			spritePositionData[0][2] = 0;
			spritePositionData[0][3] = 0;
		}
		else if (targetType == 1)
		{
			// center the view on the actor

			for (int i = 0; i < spritePositionData.length; i++)
			{
				for (int j = 0; j < spritePositionData[i].length; j++)
				{
					spritePositionData[i][j] = -1;
				}
			}
			// Puts the actor's tile 64 px from the left and 80 px from the top of the view,
			// ignoring the sub-tile offsets; the far-edge clamps below use 128 and 160, twice
			// these amounts.
			spritePositionData[0][0] = (short) (actor[12]*16 - 64);
			spritePositionData[0][1] = (short) (actor[13]*16 - 80);
			spritePositionData[0][2] = (short) -spritePositionData[0][0];
			spritePositionData[0][3] = (short) -spritePositionData[0][1];
			
			// don't let the shown area extend outside the level boundaries
			
			if (actor[12]*16 < 64)
			{
				spritePositionData[0][0] = 0;
				spritePositionData[0][2] = 0;
			}
			if (actor[13]*16 < 80)
			{
				spritePositionData[0][1] = 0;
				spritePositionData[0][3] = 0;
			}
			
			// Near the far edge, the view is placed so that its 128 px width (or 160 px height)
			// ends at the map edge. Example: a 30-tile map is 480 px wide; an actor at tile 28 is
			// 32 px from that edge, which is under 64, so x becomes 352.
			if ((mapSize[0]*16 - actor[12]*16) < 64)
			{
				spritePositionData[0][0] = (short) (mapSize[0]*16 - 64*2);
				spritePositionData[0][2] = (short) -spritePositionData[0][0];
			}
			if ((mapSize[1]*16 - actor[13]*16) < 80)
			{
				spritePositionData[0][1] = (short) (mapSize[1]*16 - 80*2);
				spritePositionData[0][3] = (short) -spritePositionData[0][1];
			}
		}
		// scroll towards the actor
		else
		{
			// A target type above 1 stores the actor's pixel position and a five-step countdown,
			// which updateCamera type 1 consumes.
			target[0] = (short) (actor[12]*16);
			target[1] = (short) (actor[13]*16);
			target[2] = 5;
			// Keeps the requested type in [3]; updateCamera reads only [0] to [2].
			target[3] = (short) targetType;
		}
		
		// Only types 1 and 2 restart the controller; configureBehavior reads row 0 of players and
		// row 0 of the view.
		if (targetType == 1 || targetType == 2)
		{
			configureBehavior(controller, players, spritePositionData);
		}
	}
	
	private static void configureBehavior(Controller controller,
	short[][] sa, short[][] s)
	{
		// Stops a controller whose active field is non-zero before passing it a new 7-byte array
		// through start.
		if (controller.active != 0)
		{
			controller.stop();
		}
		
		byte m[] = new byte[7];
		
		// [4] records where player row 0 sits within view row 0: 0 when less than 64 px from the
		// left and less than 80 px from the top, 1 when only the x distance reaches 64, 2 when
		// only the y distance reaches 80, and 3 when both do. The other bytes are fixed values.
		m[0] = 100;
		m[1] = 100;
		m[2] = 10;
		m[3] = 10;
				
		// quadrant of the actor within the view
		if (sa[0][12] * 16+ sa[0][14] - s[0][0] 
						>= 4*16)
		{

				if (sa[0][13] * 16 + sa[0][15] - s[0][1] 
						>= 5*16)
				m[4] = 3;
				else
				m[4] = 1;
		}
		else
		{
			if (sa[0][13] * 16 + sa[0][15] - s[0][1] 
					>= 5*16)
			m[4] = 2;
			else
			m[4] = 0;
		}
		
		m[5] = 6;
		m[6] = 10;
		
		controller.start(m); 
	}

	public static int[] checkNpcContact(short width, short height,
	short direction, short speed,
	short[] avatar, short[][] sa)
	{
		// Every row is scanned, and the last one whose [20] is not -1, whose [18] is 1 and whose 1
		// px point at its tile centre (tile*16 + 8) meets the avatar's box is kept. The box
		// extends width by height pixels upward from the avatar's bottom position. With several
		// matches the highest index wins.
		int closestIndex = -1;
		// The layout matches resolveCollision's result: [0]..[3] per direction, [4] a flag and [5]
		// the found index.
		int[] rs = { 0,0,0,0,1, -1 };
		
		for (int j = 0; j < sa.length; j++)
		{
				if (sa[j][20] != -1 
				&& sa[j][18] == 1 
				&& GameData.intersects(avatar[12] * 16 + avatar[14],
						avatar[13] * 16 + avatar[15] - height,
				width, height, 
				sa[j][12]*16+8 , sa[j][13]*16+8, 1,  1)
				)
				{
					closestIndex = j;
				}
		}
		
		// direction must be 0..3, because [4] and [5] are overwritten right after with 0 and
		// the found index.
		rs[direction] = speed;
		rs[4] = 0;
		rs[5] = closestIndex;
		return rs;
	}
	
	public static int directionToward(short[] js, short[] js2)
	{
		int index = -1;
		
		// Returns the direction from js toward js2, checking the vertical axis first. When the x
		// positions differ by less than 8 px, the result is 0 if js has the larger y and 1
		// otherwise, including equal y. Otherwise, when the y positions differ by less than 8 px,
		// it is 2 or 3 by x, and -1 in any other case. Example: js at (100, 200) and js2 at (105,
		// 150) give 0.
		int x1 = js[12] * 16 + js[14];
		int y1 = js[13] * 16 + js[15]; 
		
		int x2 = js2[12] * 16 + js2[14];
		int y2 = js2[13] * 16 + js2[15];
		
		// up: 0, down: 1, left: 2, right: 3
		
		if (x1 > x2 - 8
		&& x1 < x2 + 8)
		{
			if (y1 > y2)
			{
				index = 0;
			}
			else
			{
				index = 1;
			}
		}
		else if (y1 > y2 - 8
		&& y1 < y2 + 8)
		{
			if (x1 > x2)
			{
				index = 2;
			}
			else
			{
				index = 3;
			}
		}
		
		return index;
	}
	
	public static int directionInRange(short[] js, short[] js2, int threshold, int initial)
	{
		int index = -1;
		
		// The search square is 2*threshold tiles wide, with its corner threshold tiles up and left
		// of js. On any axis where that tile index would not be positive, the corner moves to 0.
		// Example: threshold 3 at tile (5, 2) gives x 32 plus js[14], y 0, and 96 px sides.
		int x1 = (js[12] - threshold) * 16 + js[14];
		int y1 = (js[13] - threshold) * 16 + js[15];
		
		int x2 = js[12] * 16 + js[14];
		int y2 = js[13] * 16 + js[15];
		
		
		int x3 = js2[12] * 16 + js2[14];
		int y3 = js2[13] * 16 + js2[15];
		
		// up: 0, down: 1, left: 2, right: 3
		
		if (js[12] - threshold <= 0)
		{
			x1 = 0;
		}
		
		if (js[13] - threshold <= 0)
		{
			y1 = 0;
		}
		
		// js2's box is [16] wide and [17] high, extending upward from its bottom position.
		if (
		GameData.intersects((int) (x1), y1, threshold*2*16, threshold*2*16, 
		js2[12]*16+js2[14]
				, js2[13]*16+js2[15] - js2[17],
		 js2[16], js2[17])
		
		)
		{
			// GameData.random(initial, 2) picks the axis. A result of 0 compares y and returns -1
			// when the y values are equal; any other result compares x, where equal x gives 3.
			if (GameData.random(initial,2) == 0)
			{
				if (y2 > y3)
				{
					index = 0;
				}
				else if (y2 < y3)
				{
					index = 1;
				}
			}
			else
			{
				if (x2 > x3)
				{
					index = 2;
				}
				else
				{
					index = 3;
				}
			}
		}
		
		
		
		return index;
	}
	
	/**
	 * weaponAttacks[w] holds [1] an active flag, [2] a shot counter and [3] a shot limit. Each
	 * call advances pattern w by one step and spawns through spawnShot. x and y are tile
	 * coordinates, and width and height are added to them as pixel offsets to form the spawn
	 * point.
	 */
	public final void bossAttack(int wentIndex, short entities[][], 
	int[][] weaponAttacks,
	int x, int y,
	int width,
	int height)
	{
		// fire the direction of the player
		if (wentIndex == 0
		|| wentIndex == 5 )
		{
			// Patterns 0 and 5 fire one shot per call until the counter reaches the limit, then
			// clear the flag but keep the counter. A call with the flag clear resets the counter,
			// so a volley restarts from 0 only after such a call.
			if (weaponAttacks[wentIndex][1]==1)
			{
				if (weaponAttacks[wentIndex][3] > weaponAttacks[wentIndex][2])
				{
					spawnShot(entities, weaponAttacks, wentIndex, 
					x*16 + width, y*16 + height,
					10, 10, 0, 0
					);
					weaponAttacks[wentIndex][2] += 1;
				}
				else
				{
					weaponAttacks[wentIndex][1] = 0;
				}
			}
			else
			{
				weaponAttacks[wentIndex][2] = 0;
				weaponAttacks[wentIndex][1]=0;
			}
		}
		
		// fire in all directions
		else if (wentIndex == 1
		|| wentIndex == 6)
		{
			if (weaponAttacks[wentIndex][1]==1)
			{
				// Patterns 1 and 6 fire the whole volley in one call. Starting from counter 0, the
				// loop spawns [3] shots, each taking the next circle step, and then resets the
				// counter and the flag together.
				for (int i = 0; i < weaponAttacks[wentIndex][3]; i++)
				{
					if (weaponAttacks[wentIndex][3] > weaponAttacks[wentIndex][2])
					{
						spawnShot(entities, weaponAttacks, wentIndex, 
								x*16 + width, y*16 + height,
								10, 10, 0, 0
						);
						weaponAttacks[wentIndex][2] += 1; 
					}
				}
				weaponAttacks[wentIndex][2] = 0;
				weaponAttacks[wentIndex][1]=0;
			}
		}
		
		// shot gun effect.
		else if (wentIndex == 2)
		{
			if (weaponAttacks[wentIndex][1]==1)
			{
				if (weaponAttacks[wentIndex][3] > weaponAttacks[wentIndex][2])
				{
					// Every second counter value spawns a shot at x = 30 * counter and y = 10 in
					// pixels, independent of x and y, so the shots sit at 0, 60, 120 px and so on.
					if (weaponAttacks[wentIndex][2] % 2 == 0)
					{
						spawnShot(entities, weaponAttacks, wentIndex, 
								0 + 30*weaponAttacks[wentIndex][2],
								10,
								10, 10, 0, 0
						);
					}
					weaponAttacks[wentIndex][2] += 1;
				}
				else
				{
					weaponAttacks[wentIndex][1] = 0;
				}
			}
			else
			{
				weaponAttacks[wentIndex][2] = 0;
				weaponAttacks[wentIndex][1]=0;
			}
		}
		
		// machine gun.
		else if (wentIndex == 3)
		{
			if (weaponAttacks[wentIndex][1]==1)
			{
				if (weaponAttacks[wentIndex][3] > weaponAttacks[wentIndex][2])
					{
					// Every tenth counter value spawns a 20 px shot at x = 6 * counter, again 0,
					// 60, 120 px, with y 10.
					if (weaponAttacks[wentIndex][2] % 10 == 0)
					{
						spawnShot(entities, weaponAttacks, wentIndex, 
								0 + 6*weaponAttacks[wentIndex][2],
								10,
								20, 20, 0, 0
						);
					}
					weaponAttacks[wentIndex][2] += 1;
				}
				else
				{
					weaponAttacks[wentIndex][1] = 0;
				}
			}
			else
			{
				weaponAttacks[wentIndex][2] = 0;
				weaponAttacks[wentIndex][1]=0;
			}
		}
		
		// spread into the four diagonal quadrants
		
		else if (wentIndex == 4)
		{
			int newX = x*16 + width;
			int newY = y*16 + height;
			if (weaponAttacks[wentIndex][1] == 1)
			{
				int[][] xyMultipliers = { {1,1}, {-1,1}, {1, -1}, {-1, -1} };
				
				// Twenty shots in one call: i / 5 picks the sign quadrant and i % 5 the step, so i
				// = 7 uses (-1, 1) and (15, 15) for a speed of (-15, 15). The counter does not
				// advance here.
				for (int i = 0; i < spiralSteps.length*4; i++)
				spawnShot(entities, weaponAttacks, wentIndex, 
						newX,
						newY,
						10, 10,
						(xyMultipliers[i/spiralSteps.length][0]
								*spiralSteps[i%spiralSteps.length][0]),
						(xyMultipliers[i/spiralSteps.length][1]
								*spiralSteps[i%spiralSteps.length][1])
								);
				
				// Only the flag is cleared here; the idle branch resets the counter.
				weaponAttacks[wentIndex][1] = 0;
			}
			else
			{
				weaponAttacks[wentIndex][2] = 0;
				weaponAttacks[wentIndex][1]=0;
			}
		}
		
		// twin laser
		
		else if (wentIndex == 7
		|| wentIndex == 8)
		{
			if (weaponAttacks[wentIndex][1]==1)
			{
				if (weaponAttacks[wentIndex][3] > weaponAttacks[wentIndex][2])
				{
					// Every third counter value fires a pair 30 px either side of the spawn point
					// with x speeds -1 and 1; spawnShot turns these signs into the weapon 8
					// spread.
					if (weaponAttacks[wentIndex][2] % 3 == 0)
					{
						spawnShot(entities, weaponAttacks, wentIndex, 
								x*16 + width - 30,
								y*16 + height,
								10, 10,
								-1, 0
								);
						spawnShot(entities, weaponAttacks, wentIndex, 
								x*16 + width + 30,
								y*16 + height,
								10, 10,
								1, 0
						);
					}
					weaponAttacks[wentIndex][2] += 1;
				}
				else
				{
					weaponAttacks[wentIndex][1] = 0;
				}
			}
			else
			{
				weaponAttacks[wentIndex][2] = 0;
				weaponAttacks[wentIndex][1]=0;
			}
		}
	}

	// add entity at next free position
	private void spawnShot(short entities[][], 
	int[][] weaponAttacks,
	int wentIndex,
	int startX, int startY,
	int xSize, int ySize,
	int xSpeed, int ySpeed)
	{
		// Takes the first row whose [11] is -1; if no row is free the shot is dropped. The pixel
		// start is split into tile [12],[13] and sub-tile offset [14],[15], the size goes to
		// [16],[17], the weapon to [24] and the speed to [25],[26].
		for (int i = 0; i < entities.length; i++)
		{
			if (entities[i][11] == -1)
			{
				entities[i][11] = 1;
				entities[i][16] = (short) xSize;
				entities[i][17] = (short) ySize;
				entities[i][12] = (short) (startX/16);
				entities[i][13] = (short) (startY/16);
				entities[i][14] = (short) (startX%16);
				entities[i][15] = (short) (startY%16);
				entities[i][24] = (short) wentIndex;
				entities[i][25] = (short) xSpeed;
				entities[i][26] = (short) ySpeed;
				
				entities[i][0] = 1;
				// [0] and [5] get defaults of 1 and 50; weapon 3 sets [5] to 0 below.
				entities[i][5] = 50;
				
				entities[i][1] = 0;
				
				entities[i][8] = 0;
				entities[i][6] = 0;
				entities[i][7] = 0; 
				
				// movement pattern per weapon
				if (wentIndex < 2)
				{
					// move in a circle (opposite direction after one round) 
					if (weaponAttacks[wentIndex][2]
					> circleOffsets9.length)
					{
						// The counter modulo 9 picks a point on the half circle, and counters
						// above 9 negate it to cover the other half. Example: counter 3 gives (7,
						// 7) and counter 12 gives (-7, -7); counter 9 itself is not negated and
						// gives (10, 0).
						entities[i][18] = (short) -circleOffsets9[
						                                  weaponAttacks[wentIndex][2]%circleOffsets9.length][0];
						entities[i][19] = (short) -circleOffsets9[
						                                  weaponAttacks[wentIndex][2]%circleOffsets9.length][1];
					}
					else
					{
						entities[i][18] = circleOffsets9[
						                                  weaponAttacks[wentIndex][2]%circleOffsets9.length][0];
						entities[i][19] = circleOffsets9[
						                                  weaponAttacks[wentIndex][2]%circleOffsets9.length][1]; 
					}
				}
				else if (wentIndex == 5
				|| wentIndex ==6)
				{
					if (weaponAttacks[wentIndex][2] 
					> circleOffsets5.length)
					{
						// Same scheme with the five-point table: counter 7 is above 5 and has
						// index 2, giving (0, -10).
						entities[i][18] = (short) -circleOffsets5[
						                                          weaponAttacks[wentIndex][2]%circleOffsets5.length][0];
						entities[i][19] = (short) -circleOffsets5[
						                                          weaponAttacks[wentIndex][2]%circleOffsets5.length][1];
					}
					else
					{
						entities[i][18] = circleOffsets5[
						                                          weaponAttacks[wentIndex][2]%circleOffsets5.length][0];
						entities[i][19] = circleOffsets5[
						                                          weaponAttacks[wentIndex][2]%circleOffsets5.length][1]; 
					}
								
				}
				
				else if (wentIndex == 2)
				{
					// vertical
					
					entities[i][18] = 0;
					entities[i][19] = 15;
				}
				
				else if (wentIndex == 3)
				{
					// Weapon 3 sets [20], [22], [23] and [5] and leaves [18],[19] as the row
					// already held them.
					entities[i][20] = 15;
					entities[i][22] = 12; 
					entities[i][23] = 10;
					entities[i][5] = 0;
				}
				
				else if (wentIndex == 4)
				{
					entities[i][18] = 0;
					entities[i][19] = 15;
					entities[i][20] = 4;
					entities[i][22] = 6;
					entities[i][23] = 0;
				}
				
				else if (wentIndex == 7)
				{
					entities[i][25] = 0; 
					entities[i][26] = 0;
					// Weapon 7 drops the pair's ±1 speeds and gives the x offset a random sign.
					// The row is picked by counter / 3, which moves one row per pair because pairs
					// fire on multiples of 3.
					int multiplier = (GameData.random(0,1) == 0 ? -1 : 1);
					
					entities[i][18] = (short) (multiplier * zigzagOffsets[
					                                  weaponAttacks[wentIndex][2]/3][0]);
					entities[i][19] = zigzagOffsets[
					                                  weaponAttacks[wentIndex][2]/3][1];
				}
				
				else if (wentIndex == 8)
				{					
					// [25] is read before it is zeroed, so the left shot (speed -1) gets a negated
					// x offset and the right shot a positive one.
					entities[i][18] = (short) (entities[i][25]* zigzagOffsets[
					                         weaponAttacks[wentIndex][2]/3][0]);
					entities[i][19] = zigzagOffsets[
					                         weaponAttacks[wentIndex][2]/3][1];
					entities[i][25] = 0;
					entities[i][26] = 0;
				}
				
				return;
			}
		}
	}
	
	public static void updateDamageNumbers(short spriteData[][])
	{
		// For each live row, [21] of 0 frees the row; otherwise [20] is added to the sub-tile y
		// [15] and [21] counts down. showDamage sets [20] to -3 and [21] to 10, so a digit moves
		// 30 px toward smaller y over ten calls and is freed on the eleventh. [15] is never
		// carried into the tile row [13].
		for (int i = 0; i < spriteData.length; i++)
		{
			if (spriteData[i][11] != -1)
			{
				if (spriteData[i][21] == 0)
				{
					spriteData[i][11] = -1;
				
				}
				else
				{
					spriteData[i][15] += spriteData[i][20];
					
					spriteData[i][21]--;
				}
			}
		}
	}
	
	 public static void placeSprites(short entities[][], 
		 	int globalX, int globalY,
		 	int subX, int subY, 
		 	int velX, int velY,
		 	int weaponLevel,
		 	int type)
	 {
		 // Fills the first free row with tile position, sub-tile offsets, type in [0], weaponLevel
		 // in [5] and velocity in [6],[7], and restarts [1] and [8] at 0. A full table drops the
		 // request.
		 for (int i = 0; i < entities.length; i++)
		 {
			 if (entities[i][11] == -1)
			 {
				 entities[i][11] = 1;
				 entities[i][12] = (short) globalX;
				 entities[i][13] = (short) globalY;
				 entities[i][14] = (short) subX;
				 entities[i][15] = (short) subY;
				 entities[i][0] = (short) type;
				 entities[i][5] = (short) weaponLevel; 
				 entities[i][8] = (short) (0);
				 entities[i][1] = (short) (0);
				 
				 entities[i][6] = (short) velX;
				 entities[i][7] = (short) velY;
				
				 return;
			 }
		 }
		 
		 return;
	 }
	 
	 public static void spawnEffect(short entities[][],
			 int x, int y,
			 int subX, int subY,
			 int endX, int endY,
			 int frame, int type, int t1, int t2, int t3
	 )
	 {
		 // Same slot search; this 11-int overload also stores t1..t3 in [18]..[20] and a fixed 16
		 // by 16 size in [16],[17].
		 for (int i = 0; i < entities.length; i++)
		 {
			 if (entities[i][11]==-1)
			 {
				 entities[i][11] = 1;
				 entities[i][12] = (short) x;
				 entities[i][13] = (short) y;
				 entities[i][14] = (short) subX;
				 entities[i][15] = (short) subY;
				 entities[i][0] = (short) type;
				 entities[i][5] = (short) frame; 
				 entities[i][8] = 0;
				 entities[i][1] = 0;
				 
				 entities[i][6] = (short) endX;
				 entities[i][7] = (short) endY;
				 
				 entities[i][18] = (short) t1;
				 entities[i][19] = (short) t2;
				 entities[i][20] = (short) t3;
				 
				 entities[i][16] = (short) 16;
				 entities[i][17] = (short) 16;
				
				 return;
			 }
		 }
		 
	 }
	 
	 public static void spawnEffect(short entities[][],
			 int startGlobalX, int startGlobalY,
			 int startSubX, int startSubY,
			 int endGlobalX, int endGlobalY,
			 int bulletSubIndex,
			 int bulletIndex,
			 int t1,
			 int t2,
			 int t3, int t4
	 )
	 {
		 // The 12-int overload also takes t4 into [21], but leaves [16],[17] as the row already
		 // held them.
		 for (int i = 0; i < entities.length; i++)
		 {
			 if (entities[i][11] == -1)
			 {
				 entities[i][11] = 1;
				 entities[i][12] = (short) startGlobalX;
				 entities[i][13] = (short) startGlobalY;
				 entities[i][14] = (short) startSubX;
				 entities[i][15] = (short) startSubY;
				 entities[i][0] = (short) bulletIndex;
				 entities[i][5] = (short) bulletSubIndex; 
				 entities[i][1] = (short) (0);
				 entities[i][8] = (short) (0);
				 
				 entities[i][6] = (short) endGlobalX;
				 entities[i][7] = (short) endGlobalY;
				 
				 entities[i][18] = (short) t1;
				 entities[i][19] = (short) t2;
				 entities[i][20] = (short) t3;
				 entities[i][21] = (short) t4;
				 
				 return;
			 }
		 }
	 }
	 
	 private static void insertEntity(short entities[][],
			 int startGlobalX, int startGlobalY,
			 int startSubX, int startSubY,
			 int endGlobalX, int endGlobalY, 
			 int startCycles,
			 int bulletSubIndex,
			 int bulletIndex,
			 int t1,
			 int t2,
			 int t3, int t4
	 )
	 {
		 // Unlike the spawnEffect overloads, this sets [11] to startCycles instead of 1 and leaves
		 // [8] untouched; hitNpc uses it for the explosion flash.
		 for (int i = 0; i < entities.length; i++)
		 {
			 if (entities[i][11] == -1)
			 {
				 entities[i][11] = (short) startCycles;
				 entities[i][12] = (short) startGlobalX;
				 entities[i][13] = (short) startGlobalY;
				 entities[i][14] = (short) startSubX;
				 entities[i][15] = (short) startSubY;
				 entities[i][0] = (short) bulletIndex;
				 entities[i][5] = (short) bulletSubIndex; 
				 entities[i][1] = (short) (0); 
				 
				 entities[i][6] = (short) endGlobalX;
				 entities[i][7] = (short) endGlobalY;
				 
				 entities[i][18] = (short) t1;
				 entities[i][19] = (short) t2;
				 entities[i][20] = (short) t3;
				 entities[i][21] = (short) t4;
				 
				 return;
			 }
		 }
	 }
	 
	 // update event data and possibly remove entity
	 private void hitNpc(short[][] npcIndex, short[][] shells, int index, short[][] entities,
	 int spriteDataIndex, short[][] flashSprites)
	 {
		 // Npc types 0..5 in [18] take damage: [19] loses the shell's power [21]. When [19]
		 // reaches 0 or below, every npcIndex row whose [0] names this npc gets [1] = -100. Every
		 // branch sets the shell's [23] to 0.
		 if (entities[spriteDataIndex][18] == 0
		|| entities[spriteDataIndex][18] == 1
		|| entities[spriteDataIndex][18] == 2
		|| entities[spriteDataIndex][18] == 3
		|| entities[spriteDataIndex][18] == 4
		|| entities[spriteDataIndex][18] == 5
				 
		)
		 {
			 entities[spriteDataIndex][19] 
			 		 -= shells[index][21];
			 if (entities[spriteDataIndex][19] <= 0)
			 {
				 for (int i = 0; i < npcIndex.length; i++)
				 {
					 if (spriteDataIndex == npcIndex[i][0])			 	
				 	{
					 	npcIndex[i][1] = -100; 
				 	}			 	
				 }
			 }
			 shells[index][23] = 0;
		 }
		else if (entities[spriteDataIndex][18] == 9)
		{
			// Types 9 and 33 are two halves of one block, with the 33 half one tile to the right
			// on the same tile row; a hit on either half looks up the other.
			int index2 = entities[spriteDataIndex][12] + 1;
			short yTile = entities[spriteDataIndex][13];
			int index3 = -1; 
			
			// find the other block so that it can be deleted too
			for (int i = 0; i < entities.length; i++)
			{
				if ((entities[i][13] == yTile
				&& entities[i][12] == index2
				&& entities[i][18] == 33))
					{
					index3 = i;
					break;
					}
			}
			
			// When this half's [20] is -50, both halves get 128. For a type 9 hit only, a flash
			// row is added with startCycles 1, end (16, 0) and t4 20. index3 is used directly as
			// an index, so the partner row must be found for this step.
			if (entities[spriteDataIndex][20] == -50)
			{
				entities[spriteDataIndex][20] = 128;
				
				entities[index3][20] = 128;
				
				// spawn a small explosion
				insertEntity(flashSprites, entities[spriteDataIndex][12]
				,entities[spriteDataIndex][13],
				entities[spriteDataIndex][14], 
				entities[spriteDataIndex][15] ,
				16, 0, 1, 0, 0, 0, 0, 0, 20);
			}
			
			
			
			shells[index][23] = 0;
		}
		else if (entities[spriteDataIndex][18] == 33)
		{
			int index2 = entities[spriteDataIndex][12] - 1;
			short yTile = entities[spriteDataIndex][13];
			int index3 = -1; 
			for (int i = 0; i < entities.length; i++)
			{
				if (entities[i][13] == yTile
				&& entities[i][12] == index2
				&& entities[i][18] == 9)
					{
					index3 = i;
					break;
					}
			}
			
			if (entities[spriteDataIndex][20] == -50)
			{
				entities[spriteDataIndex][20] = 128;
				entities[index3][20] = 128;
			}
			
			shells[index][23] = 0;
			
		}
	 }
	 
	 private static void addEntity(short entities[][],
	 int startGlobalX, int startGlobalY,
	 int startSubX, int startSubY, 
	 int endGlobalX, int endGlobalY,
	 int startCycles,
	 int bulletSubIndex,
	 int bulletIndex,
	 int t1,
	 int t2, int t3, int t4
	 )
	 {
		for (int i = 0; i < entities.length; i++)
		{
			if (entities[i][11]==-1)
			{
				entities[i][11] = (short) startCycles;
				entities[i][12] = (short) startGlobalX;
				entities[i][13] = (short) startGlobalY;
				entities[i][14] = (short) startSubX;
				entities[i][15] = (short) startSubY; 
				
				entities[i][0] = (short) bulletIndex;
				entities[i][5] = (short) bulletSubIndex; 
				entities[i][1] = (short) (0); 
				
				entities[i][6] = (short) endGlobalX;
				entities[i][7] = (short) endGlobalY;
				
				entities[i][18] = (short) t1;
				entities[i][19] = (short) t2;
				entities[i][20] = (short) t3;
				entities[i][21] = (short) t4;
				return;
			}
		}
	 }
	 
	 public final void fireShell(short startGlobalX, short startGlobalY,
	 short startX, short startY,
	 short shellKind,
	 short weaponBearerWidth, short weaponBearerHeight, byte direction,
	 short power,
	 short ownerKind, short explosionData, short[][] altEntities,
	 byte boundaries[], int offsetX, int offsetY, int weaponIndex)
	 {
		// The spawn point in pixels is taken from the bearer's edge on the firing side, with y as
		// the bearer's bottom: 0 is the top centre (y minus height), 1 the bottom centre, 2 the
		// left side at half height and 3 the right side at half height. Example: tile (4, 6),
		// offset (0, 0), size 16 by 32 and direction 0 give (72, 64).
		int newGlobalX = 0;
		int newGlobalY = 0;
		
		switch (direction)
		{
		case 0:
		newGlobalX = startGlobalX*16 + startX 
				+ (weaponBearerWidth-0)/2;
		newGlobalY = startGlobalY*16 + startY - weaponBearerHeight;
		break;
		case 1:
		newGlobalX = startGlobalX*16 + startX 
		+ 
		(weaponBearerWidth-0)/2;
		newGlobalY = startGlobalY*16 + startY 
		+ 0;
		break;
		case 2:
		newGlobalX = startGlobalX*16 + startX 
				- 0;
		newGlobalY = startGlobalY*16 + startY 
		- (weaponBearerHeight - 0)/2;
		break;
		case 3:
		newGlobalX = startGlobalX*16 
				+ startX + weaponBearerWidth;
		newGlobalY = startGlobalY*16 
				+ startY
				- (weaponBearerHeight - 0)/2;
		break;
		}
		
		// Shells are not created when the start is on or beyond the map edge, measured against
		// boundaries in tiles. A direction outside 0..3 leaves (0, 0), which also fails this test.
		if (!(
				newGlobalX > 0
				&& newGlobalX < boundaries[0]*16
				&& newGlobalY > 0
				&& newGlobalY < boundaries[1]*16)
		)
		{
			return;
		}
		
		for (int i = 0; i < altEntities.length; i++)
		{
			if (altEntities[i][11] == -1)
			{
				int posX = newGlobalX + offsetX + (0); 
				int posY = newGlobalY + offsetY + (0);
				// Both frame tables are indexed [weaponIndex][direction], so for owner 4
				// weaponIndex must be 0..7 and direction 0..3.
				short[][] weaponFrames = {
						{24,25,26,27},
						{44,45,46,47},
						{28,29,30,31},
						{44,45,46,47},
						{32,33,34,35},
						{40,41,42,43},
						{36,37,38,39},
						{40,41,42,43}
				};
				
				short[][] playerFrames = {
						{8,9,10,11},
						{2,2,2,2},
						{12,13,14,15},
						{3,3,3,3},
						{16,17,18,19},
						{4,4,4,4},
						{20,21,22,23},
						{5,5,5,5}
				};
				
				altEntities[i][0] = 1;
				
				// A shellKind outside 0..5 leaves [5], [16] and [17] as the row already held them.
				if (ownerKind == 4)
				{
	
					// Shell kinds 0 and 2 use the player frames with size columns 0 and 1.
					// Kinds 1, 3, 4 and 5 use the weapon frames with size columns 2 and 3.
					if (shellKind == 0)
					{
						altEntities[i][5] = playerFrames[weaponIndex][direction];
						altEntities[i][16] = state.projectileSizes[direction][0];
						altEntities[i][17] = state.projectileSizes[direction][1];
					}
						
					else if (shellKind == 1
					|| shellKind == 4)
					{
						altEntities[i][5] = weaponFrames[weaponIndex][direction];
						altEntities[i][16] = state.projectileSizes[direction][2];
						altEntities[i][17] = state.projectileSizes[direction][3];
					}
									
					else if (shellKind == 2)
					{
						altEntities[i][5] = playerFrames[weaponIndex][direction];
						altEntities[i][16] = state.projectileSizes[direction][0];
						altEntities[i][17] = state.projectileSizes[direction][1];						
					}
						
					else if (shellKind == 3
					|| shellKind == 5)
					{
						altEntities[i][5] = weaponFrames[weaponIndex][direction];
						altEntities[i][16] = state.projectileSizes[direction][2];
						altEntities[i][17] = state.projectileSizes[direction][3];
						
					}
				}
				
				// Enemy blaster
				else
				{
					// Other owners choose frame and size columns by weaponIndex, using columns
					// 5..8 of projectileSizes, or 0..3 through shellKind when weaponIndex is 2.
					// Any other index leaves the frame and size unset.
					if (weaponIndex == 0)
					{
						altEntities[i][5] = 6;
						altEntities[i][16] = state.projectileSizes[direction][5];
						altEntities[i][17] = state.projectileSizes[direction][6];
					}
					else if (weaponIndex == 1)
					{
						altEntities[i][5] = 7;
						altEntities[i][16] = state.projectileSizes[direction][7];
						altEntities[i][17] = state.projectileSizes[direction][8];
					}
					else if (weaponIndex == 2)
					{
							if (shellKind == 0)
							{
								altEntities[i][5] = 7;
								altEntities[i][16] = state.projectileSizes[direction][0];
								altEntities[i][17] = state.projectileSizes[direction][1];
							}
								
							else if (shellKind == 1
							|| shellKind == 4)
							{
								altEntities[i][5] = weaponFrames[6][direction];
								altEntities[i][16] = state.projectileSizes[direction][2];
								altEntities[i][17] = state.projectileSizes[direction][3];
							}
											
							else if (shellKind == 2)
							{
								altEntities[i][5] = 7;
								altEntities[i][16] = state.projectileSizes[direction][0];
								altEntities[i][17] = state.projectileSizes[direction][1];						
							}
								
							else if (shellKind == 3
							|| shellKind == 5)
							{
								altEntities[i][5] = weaponFrames[7][direction];
								altEntities[i][16] = state.projectileSizes[direction][2];
								altEntities[i][17] = state.projectileSizes[direction][3];
								
							}
					
					}
					else if (weaponIndex == 3)
					{
						altEntities[i][5] = 0;
						altEntities[i][16] = state.projectileSizes[direction][7];
						altEntities[i][17] = state.projectileSizes[direction][8];
					}					
				}
				
				
				
				// The offset position is split into tile and sub-tile parts, as in spawnShot.
				altEntities[i][12] = (short) (posX/16);
				altEntities[i][13] = (short) (posY/16);
				altEntities[i][14] = (short) (posX%16);
				altEntities[i][15] = (short) (posY%16);
				
				// Only shellKind 0 writes [23]: an owner 4 shell carries explosionData and any
				// other owner gets 0. Other kinds keep the row's old [23].
				if (shellKind == 0)
				{
					if (ownerKind == 4)
					{
						altEntities[i][23] = explosionData; 
					}
					else
					{
						altEntities[i][23] = 0;
					}
				}
				
				altEntities[i][24] = ownerKind;
				// [19] becomes 21 for owner 4 and 8 otherwise; [21] holds power, which
				// resolveCollision passes to dealDamage as the damage of a kind 2 hit.
				if (ownerKind == 4)
				altEntities[i][19] = 21;
				else
					altEntities[i][19] = 8;
				
				altEntities[i][20] = shellKind;
				
				altEntities[i][18] = (short) direction;
				altEntities[i][21] = power;
			
				altEntities[i][22] = 2; 
				
				// The row is marked live only after every other column is written.
				altEntities[i][11] = 1;
				return;
			}
		}
	 }
		 
	 public final void spawnEnemy(short[][] entities, short[][] entityState, 
	 int x, 
	 int y,
	 int velX,
	 int velY,
	 int targetX,
	 int targetY,
	 int newId, int newClass, int level,
	 boolean reduced)
	 {
		int i = 0;
		for (i = 0; i < entities.length; i++)
		{
			if (entities[i][11] == -1)
			{
				// Takes the first free row. [21] holds the level factor (level+1)*2, and the stats
				// below grow linearly with it from the class's enemyStats row: [26] = col8*[21] +
				// col7 and [22] = col10*[21] + col9.
				entities[i][23] = (short) newClass;
				// hit points depend on the level
				entities[i][21] = (short) ((level+1)*2);
				
				entities[i][24] = state.enemyStats[entities[i][23]][2];
				
				entities[i][30] = state.enemyStats[entities[i][23]][3];
				
				entities[i][32] = 
					(state.enemyStats[entities[i][23]][4]
					);
				
				// [25] is the hit point pool that dealDamage lowers. Example: col6 3, col5 4 and
				// level 1 give [21] 4 and [25] (12 + 4) * 2 = 32; with reduced, 16 * 2 / 3
				// truncates to 10.
				entities[i][25] =
				(short) ((state.enemyStats[entities[i][23]][6]
				*entities[i][21] 
				+
				state.enemyStats[entities[i][23]][5]
				) * 2
				
				); 
				
				if (reduced)
				{
					entities[i][25] =
					(short) ((state.enemyStats[entities[i][23]][6]
					*entities[i][21] 
					+
					state.enemyStats[entities[i][23]][5]
					) *2/3
					);
				}
				
				entities[i][26] = 
				(short) (
				state.enemyStats[entities[i][23]][8]
				*entities[i][21] 
				+
				state.enemyStats[entities[i][23]][7]
				); 
				
				entities[i][22] = 
				(short) (state.enemyStats[entities[i][23]][10]
				*entities[i][21] 
				+
				state.enemyStats[entities[i][23]][9]
				); 
				
				// Grows by 80 per level: level 0 gives 80 and level 2 gives 240.
				entities[i][33] = (short) (80*(level+1));
				entities[i][11] = 1;
				entities[i][20] = 0;

				entities[i][12] = (short) x;
				entities[i][13] = (short) y;
				
				entities[i][14] = (short) velX;
				entities[i][15] = (short) velY;
				
				// Classes 5 and 6 get a 32 by 32 box; all other classes get 16 by 16.
				if (!(entities[i][23]<=4 || entities[i][23]>6))
				{
					entities[i][16] = 32;
					entities[i][17] = 32;
				}
				else 
				{
					entities[i][16] = 16;
					entities[i][17] = 16;
				}
	
				entities[i][31] = state.enemyStats[entities[i][23]][0];
				entities[i][18] = (short) (2);
				
				entities[i][27] = (short) (0);
				entities[i][29] = (short) (0);
				
				entities[i][28] = (short) (-1);
				
				// [18] was just set to 2, so this reads enemyAnimIds column 30.
				short newFrame = (short) state.enemyAnimIds[entities[i][23]][28 + entities[i][18]];
				
				entities[i][0] = 1;
				entities[i][5] = newFrame;
				
				entities[i][8] = 0;
				entities[i][1] = 0;
				
				entities[i][6] = (short) targetX;
				entities[i][7] = (short) targetY;
				
				// A newId other than -1 clears the entityState row with the same index i as the
				// enemy row and sets its [16] to 5.
				if (newId != -1)
				{
					for (int j = 0; j < entityState[i].length; j++)
					{
						entityState[i][j] = 0;
					}
					entityState[i][16] = 5;
				}
				return;
				
			}
		}
	 }
	

	/**
	 * Tests one step of velocity pixels in chosenDirection (0 up, 1 down, 2 left, 3 right) for the
	 * mover at sa[origin] against each entry of ary. Each entry gives an array type, a row index,
	 * and the object's x and bottom y in pixels. The result holds the allowed distance in
	 * [chosenDirection] and a blocked flag in [4].
	 */
	public final int[] resolveCollision(short[][] sa, int origin, int kind, int velocity, 
	int chosenDirection
	, 
	// each element: sprite array type, index, x, y
	int[][] ary, 
	short[][] players, 
	short[][] enemies,
	short[][] shells,
	short[][] bosses,
	short[][] npcs,
	short[][] flashSprites,
	short[][] npcIndex,
	byte[][] mapData,
	// collision arrays
	byte[] boundaries, short[][] damageSprites,
	short[][] playerAnims, short[][] enemyAnims,
	short[][] bossStates
	)
	
	{
		// [4] starts at 1 (blocked) and is cleared only when no obstacle is found.
		int[] rs = { 0,0,0,0,1 };
		
		// classes maps array types 0 players, 1 enemies, 2 npcs, 3 shells and 4 bosses to 4, 3, 9,
		// 2 and 5; kind is compared with these values, so a mover's kind names its own class.
		boolean checks = false;
		short x1 = 0;
		short y1 = 0;
		
		int offsetY = 0;
		
		// class of each sprite array type
		int[] classes = { 4, 3, 9, 2, 5
		};
		
		// nearest obstacle distance in the chosen direction
		int directionCost = 100;
		int closestIndex = -1;
		
		 // Indexed by chosenDirection, which must be 0..3.
		 int[][] displacements = { {0,-velocity}, {0,velocity}, {-velocity,0}, {velocity,0} 
		};
		
		 	checks = false;
			// With kind=2, shells skip their owner's class, objects whose [20] is non-zero and class
			// 2. Other callers skip classes 2 and 9.
			if (kind == 2)
			{
				checks = true;
			}
			
				// The self test compares kind with the object's class, so a mover skips only its
				// own row in its own array; a row with the same index in another array is still
				// tested.
				for (int l = 0; l < ary.length; l++)
				{
					if (
					( 
					(checks)
					?
							!(sa[origin][24] == 4 && classes[ary[l][0]] == 4) &&
							!(sa[origin][24] == 3 && classes[ary[l][0]] == 3) 
							&&
							(classes[ary[l][0]] != 4
							|| playerAnims[ary[l][1]][20] == 0)
							&&
							(classes[ary[l][0]] != 3
							|| enemyAnims[ary[l][1]][20] == 0)
							&&
							(classes[ary[l][0]] != 5
							|| bossStates[ary[l][1]][20] == 0)
							
							&& !(classes[ary[l][0]] == 2)
					// prevent an object from hitting itself
					&& ((!(kind == classes[ary[l][0]]))
					|| origin != ary[l][1])
							:
					
					(classes[ary[l][0]] != 2 && classes[ary[l][0]] != 9)
				
					& 
						( !(kind == classes[ary[l][0]])
						|| (kind == classes[ary[l][0]]) &&
						origin != ary[l][1])
							)
					)
					{
							// The object's size x1, y1 comes from [16],[17] of its row; a boss
							// whose [20] is 4 is treated as 29 px higher through offsetY.
							offsetY = 0;
							switch (ary[l][0])
							{
							case 0:
							x1 = players[ary[l][1]][16];
							y1 = players[ary[l][1]][17];
							break;
							case 1:
								x1 = enemies[ary[l][1]][16];
								y1 = enemies[ary[l][1]][17];
								break;
							case 2:
								x1 = npcs[ary[l][1]][16];
								y1 = npcs[ary[l][1]][17];
								break;
							case 3:
								x1 = shells[ary[l][1]][16];
								y1 = shells[ary[l][1]][17];
								break;
							case 4:
								x1 = bosses[ary[l][1]][16];
								y1 = bosses[ary[l][1]][17];
								
								if (bosses[ary[l][1]][20] == 4)
								{
									offsetY = -29;
								}
								break;
							}

							// box moved by one step against the object's box
							if (GameData.intersects(sa[origin][12]*16 + sa[origin][14]+
							displacements[chosenDirection][0],
							(sa[origin][13]*16 + sa[origin][15]+
							displacements[chosenDirection][1]) -
							(sa[origin][17]),
							sa[origin][16]+GameData.abs(displacements[chosenDirection][0]), 
							sa[origin][17]+GameData.abs(displacements[chosenDirection][1]), 
							ary[l][2], ary[l][3]+offsetY - y1, x1,
							(y1) )
							
							)

							{
								// up
								if (chosenDirection == 0)
								{
									// The upward gap is the mover's top minus the object's bottom.
									// The smallest gap below the running minimum wins and overlaps
									// deeper than 8 px are ignored; because directionCost starts
									// at 100, objects 100 px or more away never count.
									if (
									sa[origin][13]*16 + sa[origin][15]
										- (sa[origin][17])
										-
										(ary[l][3]+offsetY)
									< directionCost
									
									// ignore objects overlapping by more than 8 pixels
									&&
									sa[origin][13]*16 + sa[origin][15]
											- (sa[origin][17])
											-
											(ary[l][3]+offsetY)
										>= -8
						)

									{
										directionCost = sa[origin][13]*16 + sa[origin][15]
													- (sa[origin][17])
												-
												(ary[l][3]+offsetY);
												closestIndex = l;
									}
								}
								// down direction
								else if (chosenDirection == 1)
								{
									// The downward gap is the object's top minus the mover's
									// bottom.
									if (
									ary[l][3]+offsetY - y1
									- (sa[origin][13]*16 + sa[origin][15])
									< directionCost
									
									&&
									ary[l][3]+offsetY - y1
									- (sa[origin][13]*16 + sa[origin][15])
										>= -8
						)

									{
										directionCost = ary[l][3]+offsetY - y1
												- (sa[origin][13]*16 + sa[origin][15]);
												closestIndex = l;
									}
								}
								
								// left dir
								else if (chosenDirection == 2)
								{
									
									// The leftward gap is the mover's left edge minus the object's
									// right edge.
									if (
											sa[origin][12]*16 + sa[origin][14]
													- (ary[l][2]+x1)
									
									
									< directionCost
									
									&&
									sa[origin][12]*16 + sa[origin][14]
											- (ary[l][2]+x1)
										>= -8
						)

									{
										directionCost = sa[origin][12]*16 + sa[origin][14]
												- (ary[l][2]+x1);
												closestIndex = l;
									}
									
								}
								
								// right dir
								else if (chosenDirection == 3)
								{
									
									
									// The rightward gap is the object's left edge minus the
									// mover's right edge.
									if (
									(ary[l][2]) 
									- 
											(sa[origin][12]*16 + sa[origin][14]+sa[origin][16]) 
									< directionCost
									
									&&
									(ary[l][2]) 
										-
											(sa[origin][12]*16 + sa[origin][14]+sa[origin][16])
										>= -8
						)

									{
										directionCost = 
												(ary[l][2]) 
												-
														(sa[origin][12]*16 + sa[origin][14]+sa[origin][16]);
												closestIndex = l;
									}
								}
							}
					}
				}
		
		// Example: velocity 4 moving right with an enemy 2 px ahead gives rs[3] = 2 and rs[4] = 1.
		// The gap may be as low as -8 and is returned unchanged.
		if (closestIndex != -1)
		{
			// a space in a particular direction is occupied
			rs[chosenDirection] = directionCost;

			// Only the nearest blocking object is acted on. Which action applies depends on the
			// caller's kind and the object's array type.
			if (kind == 2)
			{
				// The shell's power [21] is the damage; players are hit as target kind 4, enemies
				// as 3 and bosses as 5.
				switch (ary[closestIndex][0])
				{
					case 0:
					dealDamage(damageSprites, players[
					                      ary[closestIndex][1]],
					                      playerAnims[
					                      ary[closestIndex][1]],
					                      sa[origin][21],
					                      (byte) 4);
					break;
					case 1:
					dealDamage(damageSprites,  
					enemies[ary[closestIndex][1]], 
					enemyAnims[ary[closestIndex][1]],
					sa[origin][21], 
					(byte) 3);
					
					// refill the player's pool up to its cap
					
					if (players[0][21] < state.weaponLevelLimits[1])
					{
					// Each shell hit on an enemy raises player row 0's [21] by one until it
					// reaches weaponLevelLimits[1].
					players[0][21]++;
					}
					
					
					
					break;
					case 2:
					hitNpc(npcIndex, sa, origin, npcs, 
							 ary[closestIndex][1], flashSprites);
					break;
					case 4:
					dealDamage(damageSprites,  
					bosses[
					      ary[closestIndex][1]],
					      bossStates[
					      ary[closestIndex][1]],
					      sa[origin][21],
					(byte) 5);
					
					break;
				}
			}
			
			else if (kind == 4)
			{	
				if (ary[closestIndex][0] == 1)
				{
					autoPilot = 0;
				}
			}
			else if (kind == 3)
			{
				// A class 8 enemy merges with another class 8 enemy or hurts a player by its [26];
				// a class 1 enemy hurts a player by its [22] only while enemyAnims [9] is non-zero
				// and [19] is 0 or below.
				if (sa[origin][23] == 8)					
				{
					if (ary[closestIndex][0] == 1)
					{
						if (enemies[ary[closestIndex][1]][23] == 8)
						{
							// enemyAnims[origin][5] allows only a single merge. The absorbed object
							// gets -1 in [25], and [24] is capped at 16.
							if (enemyAnims[origin][5] == 0)
							{
								enemyAnims[origin][5] = 1;
								// Example: [24] values 10 and 9 add up to 19, which is then stored
								// as 16.
								enemies[origin][24] += enemies[ary[closestIndex][1]][24];
								enemies[origin][25] += enemies[ary[closestIndex][1]][25];
								enemies[origin][26] += enemies[ary[closestIndex][1]][26];
								
								if (enemies[origin][24] > 16)
								{
									enemies[origin][24] = 16;
								}
								
								enemies[ary[closestIndex][1]][25] = -1;
							}
						}
					}
					else if (ary[closestIndex][0] == 0)
					{
						dealDamage(damageSprites, players[ary[closestIndex][1]], 
								playerAnims[ary[closestIndex][1]],
								enemies[origin][26],
						(byte) 4);
					}
				}
				else if (sa[origin][23] == 1)
				{
					if (ary[closestIndex][0] == 0)
					{
						if (enemyAnims[origin][9] != 0)
						{
							if (enemyAnims[origin][19] <= 0)
							{
								dealDamage(damageSprites, players[ary[closestIndex][1]], 
										playerAnims[ary[closestIndex][1]],
										sa[origin][22],
								(byte) 4);	
							}
							
						}
					}
				}
			}
			
			// a boss running into the player
			else if (kind == 5)
			{
				if (ary[closestIndex][0] == 0)
				{
					
					dealDamage(damageSprites, players[ary[closestIndex][1]], 
							playerAnims[ary[closestIndex][1]],
							// a fixed damage of 100
							100,
					(byte) 4);
				}
			}
			
		}
		
		else
		{
			// free to move the full step
			rs[chosenDirection] = velocity;
			rs[4] = 0;
		}

		return rs;
	}
	
	public final void dealDamage(short[][] damageSprites,
	short[] target, 
	short[] data, int damage, byte targetKind)
	{
		// Damage is capped at 32700, and a negative amount is replaced by that same cap, so the
		// value always fits a short.
		if (damage >= 100*327
		|| damage < 0)
		{
			damage = 100*327;
		}
		
		if (targetKind == 4)
		{
				// For the player (4), the hit counts only when [7] equals [17] and [22] is -1.
				// Otherwise nothing changes.
				if (data[7] != data[17]
				|| 
				target[22] != -1)
				{
					// this object cannot be hit
				}
		
				else 
				{
				// A counted player hit adds to damageTaken, lowers [25], zeroes data [6] and [7]
				// and sets data[20] to 2; no damage digits are shown for players.
				damageTaken += damage;
				
				target[25] -= damage;
		
				data[6] = 0;
				data[7] = 0;
				data[20] = 2;
				}
			}
		
		else if (targetKind == 3)
		{
			// Enemies take every hit: [25] drops, digits are spawned and data[20] becomes 2.
			target[25] -= damage;
			showDamage(damageSprites, damage, target);				
			data[6] = 0;
			data[20] = 2;
			return;
		}
		
		else if (targetKind == 5)
		{
			if (data[7] == data[17])
			{
				// Boss health is split into [22] (units of 10000) and [23] (the remainder).
				// Example: 2 and 500 make 20500; 700 damage leaves 19800, stored as 1 and 9800.
				// Below zero both parts become zero or negative, since Java division and remainder
				// truncate toward zero.
				int health = 10000*target[22] + target[23];
				
				health -= damage;
				
				target[22] = (short) (health/10000);
				target[23] = (short) (health%10000);
				
				showDamage(damageSprites, damage, target);
				
				data[6] = 0;
				data[20] = 3;
				data[7] = 0;
				
			}
		}				
	}
	
	// spawn one digit entity per decimal digit of the damage
	private void showDamage(short[][] entities, int damage, short[] data)
	{		
		// One row is spawned per decimal digit, most significant first. zeroes is 10 raised to the
		// number of digits still to the right, each digit is the remainder divided by zeroes, and
		// the remainder is recomputed from damage. Example: 305 gives 3, 0, 5, and 0 gives a
		// single 0.
		if (damage < 0)
		{
			damage = 0;
		}
		
		int scoreRemaining = damage;
			int[] components = new int[new Integer(damage).toString().length()];
			
			for (int i = 0; i < components.length; i++)
			{
				int zeroes = 1;
				for (int i2 = 0; i2 < components.length - i - 1; i2++)
				{
				
				zeroes*=10;
				}
				components[i] = scoreRemaining/zeroes;
				scoreRemaining = damage%zeroes;
				
				// Each digit sits 7 px further right in sub-tile x at the target's position, with
				// frame 11 + digit, type 1, t3 -3 and t4 10 for updateDamageNumbers to move and
				// expire.
				addEntity(entities, data[12], data[13], 
						data[14]+7*i, data[15]
						,0,0,1,
						// digit frame
						11 + components[i], 1, 0, 0, 
						-3, 10);
			
			}
			
	}

}
