import game.Actor;
import game.Creature;
import game.ActorConfig;
import game.Unit;
import game.Updatable;

public class BattleScreen extends BaseScreen implements Updatable{
		
		public boolean
				locked = false;//Set once the player crosses into a neighbouring room
		
		public ActorConfig
				player;//The main player
		
		public int[]
				camera2;//Camera position
		protected static int[]
				startPos = new int[2];//Entry position in the neighbouring room
		int[]
				state;//Game state flags
		public byte[] 
				flags;
		int[]
				buffer,
				bounds;
		
		private void spawnUnitEffects(Actor actor){
			if( actor == null )
				return;
			
			int[]
				r = new int[4];
			int
				animType = ( actor.frameSet & ~0x80 ),
				c = 0;
			//Per-slot tables indexed by facing
			int[][][]
				lim = new int[][][]{
						new int[ 0 ][],
						{new int[ 0 ],
							new int[]{ 0, 1, 23 },
							new int[]{ 12, 11, 13 }},
						{new int[ 0 ],
							new int[]{ 0, 1, 23, 2, 22 },
							new int[]{ 12, 11, 13, 10, 14 }},
									new int[ 0 ][]};
			
			//Spawn fx only when a shot is pending
			if( actor.pendingShot )
			{
				if( actor.frameSet == 0 )
				{
					int
						currEquip = actor.kind,
						wpnType = Actor.animations[ actor.state ][ weaponTable[ currEquip ][ 7 ] ][ 6 ]; //Maximum number of active fx
					
					if( actor.frameCounters[ currEquip ] < wpnType && actor.frameData[ currEquip ] != null )
						for( int i=0; i<actor.frameData[ currEquip ].length; ++i )
						{
								// Slots with t[ 0 ] of 0 are free; setting it to 1 claims the slot
								// and activeShots counts claimed slots against the weapon limit in
								// column 6.
								int[]
									t = actor.frameData[ currEquip ][ i ];//The current fx
								//If the fx isn't activated and hasn't exceeded the maximum allotted spawns
								if( t[ 0 ] == 0 && c < Actor.animations[ actor.state ][ weaponTable[ currEquip ][ 7 ] ][ 0 ] )
								{
									++c;
									++actor.frameCounters[ currEquip ];
									t[ 0 ] = 1;
									t[ 5 ] = player.dir;//Save player's direction facing
									t[ 6 ] = 0;//Set frame count to 0
									t[ 11 ] = 26;
									t[ 10 ] = 0;//Index of the animation queue to play
									t[ 7 ] = weaponTable[ actor.kind ][ 8 ]; //Copy the correct animation from the table
									t[ 12 ] = Actor.animations[ actor.state ][ weaponTable[ currEquip ][ 7 ] ][ 8 ];
									t[ 13 ] = Actor.animations[ actor.state ][ weaponTable[ currEquip ][ 7 ] ][ 9 ];
									t[ 14 ] = Actor.animations[ actor.state ][ weaponTable[ currEquip ][ 7 ] ][ 10 ];
									
									switch( weaponTable[ actor.kind ][ 7 ] )
									{
										case 0:
										case 1:
										case 2:
											t[ 1 ] = actor.posX;
											t[ 2 ] = actor.posY;
											
											//Mark the last frame of the animation queue
											actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 0;
											
										break;
										case 3://Release fx from a position above the player
										case 9:
										case 12:
											bounds = getBounds( ( Unit ) player );
											// Builds a 60 by 60 box centred horizontally on the
											// player and shifted from the top of the player
											// bounds, then offsetPosition turns it into the
											// release point.
											r[ 0 ] = bounds[ 0 ] + ( bounds[ 2 ] >> 1 ) - 30;
											r[ 1 ] = bounds[ 1 ] - ( bounds[ 3 ] >> 1 ) + 30;
											r[ 2 ] = r[ 3 ] = 60;
											buffer = randomPointIn( r );
											t[ 1 ] = buffer[ 0 ];
											t[ 2 ] = buffer[ 1 ];
											
											actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 1;
										break;
										case 6:
										case 7:
										case 8:
											t[ 1 ] = actor.posX;
											t[ 2 ] = actor.posY;
											
											actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 1;
										break;
									}
									
									// The spawn position is copied into t[ 3 ] and t[ 4 ], so the
									// fx keeps its origin after t[ 1 ] and t[ 2 ] move.
									t[ 3 ] = t[ 1 ];
									t[ 4 ] = t[ 2 ];
									
								}
							}
				}
					else if( animType >= 1 && animType <= 19 && Actor.animations[ actor.state ].length > 0 )
					{
						int
							currEquip = actor.kind;
							
							if( actor.frameCounters[ currEquip ] < Actor.animations[ actor.state ][ currEquip ][ 6 ] && actor.frameData[ currEquip ] != null )
							{
								for( int i=0; i<actor.frameData[ currEquip ].length; ++i )
								{
									int[]
										t = actor.frameData[ currEquip ][ i ];//The current fx
									//If the fx isn't activated and hasn't exceeded the maximum allotted spawns
									if( t[ 0 ] == 0 && c < Actor.animations[ actor.state ][ currEquip ][ 0 ] )
									{
										// c counts spawns made in this call, so later entries in
										// the same pass see a higher c; species 15 uses it to fan
										// successive shots apart.
										++c;
										++actor.frameCounters[ currEquip ];
									
										switch( actor.state )
										{
											case 11:
												t[ 0 ] = 1;
												t[ 5 ] = actor.dir;//Save the actor's direction facing
												t[ 6 ] = 0;//Set frame count to 0
												t[ 12 ] = -1;
												
												switch( currEquip )
												{
													case 0:
														// FACING_SIGN mirrors the mount offset so the fx
														// leaves from the side the actor faces.
														t[ 1 ] = actor.posX + altFrameBounds[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 0 ] * Updatable.FACING_SIGN[ actor.dir ];
														// Each shot in the burst sits 12 units lower than
														// the one before, as c rises by one per spawn.
														t[ 2 ] = actor.posY - altFrameBounds[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 1 ] - 20 + 12 * c;
														t[ 11 ] = 26;
														t[ 7 ] = 13;
														t[ 9 ] = -1;
														
														//Mark the last frame of the animation queue
														actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 0;
	
													break;
													case 1:
														t[ 1 ] = actor.posX + altFrameBounds[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 0 ] * Updatable.FACING_SIGN[ actor.dir ] + randomSpread( 10 );
														t[ 2 ] = actor.posY - altFrameBounds[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 1 ] + randomSpread( 8 );
														t[ 11 ] = 26;
														t[ 7 ] = 13;
														// Picks one of three angle indices listed for the
														// current facing; lim[ 1 ] has three entries per
														// facing and lim[ 2 ] has five, matching the
														// randomIndex bounds.
														t[ 9 ] = lim[ 1 ][ actor.dir ][ randomInt( 3 ) ];
														
														//Mark the last frame of the animation queue
														actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 0;
	
													break;
													case 2:
														t[ 1 ] = actor.posX + altFrameBounds[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 0 ] * Updatable.FACING_SIGN[ actor.dir ] + randomSpread( 10 );
														t[ 2 ] = actor.posY - altFrameBounds[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 1 ] + randomSpread( 15 );
														t[ 11 ] = actor.frameSet;//Use the actor skeleton
														t[ 7 ] = 17;
														t[ 9 ] = lim[ 2 ][ actor.dir ][ randomInt( 5 ) ];
														
														//Mark the last frame of the animation queue
														actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 0;
	
													break;
													case 3:
														t[ 1 ] = actor.posX - 16 * Updatable.FACING_SIGN[ actor.dir ];;
														t[ 2 ] = actor.posY;
														t[ 11 ] = 26;
														t[ 7 ] = 12;
														
														//Mark the last frame of the animation queue
														actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 1;
	
													break;
												}
											break;
											case 13:
												t[ 0 ] = 1;
												t[ 5 ] = actor.dir;//Save the actor's direction facing
												t[ 6 ] = 0;//Set frame count to 0
												t[ 12 ] = -1;
												
												switch( currEquip )
												{
													case 0:
														t[ 10 ] = 0;
														
														t[ 5 ] = actor.dir;
														
														t[ 1 ] = actor.posX + 48 * Updatable.FACING_SIGN[ actor.dir ];
														t[ 2 ] = actor.posY;
														t[ 11 ] = actor.frameSet;//Use the actor skeleton
														t[ 7 ] = 5;
	
														//Mark the last frame of the animation queue
														actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 0;
	
														
													break;
													case 1:
														// Position and facing come from scene variables
														// rather than the actor, so this fx does not follow
														// the actor's mount point.
														t[ 5 ] = gameVars[ 25 ];
														t[ 1 ] = gameVars[ 27 ];
														t[ 2 ] = gameVars[ 28 ];
														t[ 11 ] = 26;
														t[ 7 ] = 15;
														
														actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 1;
													break;
												}
											break;
											case 15:
												t[ 0 ] = 1;
												t[ 5 ] = actor.dir;//Save the actor's direction facing
												t[ 6 ] = 0;//Set frame count to 0
												t[ 12 ] = -1;
												
												switch( currEquip )
												{
													case 0:
														t[ 7 ] = 8;
														t[ 1 ] = actor.posX + altFrameBounds[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 0 ] * Updatable.FACING_SIGN[ actor.dir ];
														t[ 2 ] = actor.posY - altFrameBounds[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 1 ];
														t[ 11 ] = actor.frameSet;//Use the actor skeleton
														
														//Mark the last frame of the animation queue
														actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 0;
														
														t[ 10 ] = 0;
														// Aims at a point 30 units below the player's
														// origin.
														t[ 9 ] = angleIndex( t[ 1 ], t[ 2 ], player.posX, player.posY + 30 );
														t[ 12 ] = -1;
														
													break;
													case 1:
														t[ 7 ] = 8;
														t[ 1 ] = actor.posX + altFrameBounds[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 0 ] * Updatable.FACING_SIGN[ actor.dir ];
														t[ 2 ] = actor.posY - altFrameBounds[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 1 ];
														t[ 11 ] = actor.frameSet;//Use the actor skeleton
														
														//Mark the last frame of the animation queue
														actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 0;
														
														t[ 10 ] = 0;
														// Each extra shot in this burst offsets the aim by
														// two angle steps; with c of 1, 2 and 3 the offsets
														// are -2, 0 and +2.
														t[ 9 ] = angleIndex( t[ 1 ], t[ 2 ], player.posX, player.posY + 30 ) + ( c - 2 ) * 2;
														t[ 12 ] = -1;
														
													break;
													case 2:
														t[ 7 ] = 8;
														t[ 1 ] = actor.posX + altFrameBounds[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 0 ] * Updatable.FACING_SIGN[ actor.dir ];
														t[ 2 ] = actor.posY - altFrameBounds[ actor.frameSet ][ actor.frameIndex[ 0 ] ][ 1 ];
														t[ 11 ] = actor.frameSet;//Use the actor skeleton
														
														//Mark the last frame of the animation queue
														actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 0;
														
														t[ 10 ] = 0;
														// Centred on the third shot: with c of 1 to 5 the
														// offsets run -4, -2, 0, +2, +4 angle steps.
														t[ 9 ] = angleIndex( t[ 1 ], t[ 2 ], player.posX, player.posY + 30 ) + ( c - 3 ) * 2;
														t[ 12 ] = -1;
														
													break;
													case 3:
													case 4:
													case 5:
														t[ 7 ] = 10;
														t[ 1 ] = gameVars[ 30 ] + randomSpread( 181 );
														// Drops from a fixed height of twice the vertical
														// margin at a random horizontal spread around
														// sceneVars[ 30 ].
														t[ 2 ] = 2 * tileHeight;
														t[ 11 ] = actor.frameSet;
														
														//Mark the last frame of the animation queue
														actionData[ t[ 11 ] ][ t[ 7 ] ][ actionData[ t[ 11 ] ][ t[ 7 ] ].length - 1 ][ 0 ] = 1;
														
														t[ 10 ] = 0;
														
														t[ 12 ] = Actor.animations[ actor.state ][ currEquip ][ 8 ];
														t[ 13 ] = Actor.animations[ actor.state ][ currEquip ][ 9 ];
														t[ 14 ] = Actor.animations[ actor.state ][ currEquip ][ 10 ];
														
													break;
												}
												//Wrap the angle index into the table range
												if( t[ 9 ] < 0 )
													t[ 9 ] += trigTable.length;
												if( t[ 9 ] >= trigTable.length )
													t[ 9 ] -= trigTable.length;
											break;
										}
										t[ 3 ] = t[ 1 ];
										t[ 4 ] = t[ 2 ];
									}
								}
							}
						}
				//Finished with unit manipulation
				actor.pendingShot = false;
			}
		}
		
		/** Checks whether the player leaves the current room through one of its exits
		 * 
		 * @param id room index
		 */
		
		
		private void checkTileCollision( int id ){
			//Exit flags: Up 1 | Down 2 | Left 4 | Right 8
			int	x = player.posX / 240,
				y = player.posY / 260,
				rx = 0,
				ry = 0,
				rw = 0,
				rh = 0;
			int
				
				hit = 0;

			Object
				temp = null;
			
			// Each trigger takes three ints: cell x, cell y and exit bit mask.
			for( int n=0; n<exitTriggers[ stage ][ id ].length; n+=3 ){
				if( exitTriggers[ stage ][ id ][ n + 0 ] == x && exitTriggers[ stage ][ id ][ n + 1 ] == y )
				{
					for( int b=0; b<4; ++b )
					{
						// Isolates one bit per pass, so t is 0, 1, 2, 4 or 8; for 0 the rectangle
						// from an earlier bit is reused.
						int t = exitTriggers[ stage ][ id ][ n+ 2] & ( 1 << b );
						switch( t )
						{
							//Up
							case 1:
								rx = x * 240 + tileWidth * 1;
								ry = ( y + 1 ) * 260 + tileHeight;
								rw = 240 - tileWidth * 2 ; rh = 3;
								
							break;
							//Down
							case 2:								
								rx = x * 240 + tileWidth * 1;
								ry = y * 260 - tileHeight;
								rw = 240 - tileWidth * 2; rh = 23;
								
							break;
							//Left
							case 4:
								rx = x * 240;
								ry = ( y + 1 ) * 260 - tileHeight;
								rw = 3; rh = 260 - tileHeight;
							break;
							//Right
							case 8:
								rx = ( x + 1 ) * 240 - 4;
								ry = ( y + 1 ) * 260 - tileHeight;
								rw = 3; rh = 260 - tileHeight;
							break;
						}

						//Check if the exit region is within the player's bounds
						int[] playerBox = getBounds( ( Unit ) player );
						// Cell coordinates in level space: room origin plus the local cell, then
						// stepped one cell through the exit below.
						int rx2 = stageRooms[ stage ][ id * 3 + 1  ] + x,
							ry2 = stageRooms[ stage ][ id * 3 + 2 ] + y;
						if( rectOverlap( rx, ry, rw, rh, playerBox[ 0 ], playerBox[ 1 ], playerBox[ 2 ], playerBox[ 3 ], t ) < 3000 )
						{
							switch( t )
							{
								//Up
								case 1:
									++ry2;
								break;
								//Down
								case 2:
									--ry2;
								break;
								//Left
								case 4:
									--rx2;
								break;
								//Right
								case 8:
									++rx2;
								break;
							}
							nextRoom = findTileAt( id, rx2, ry2, t );
							
							// Vertical exits fire on contact; side exits also need the player to
							// face the exit and be in action 1, 2 or 8.
							if( t == 1 || t == 2 || ( ( t == 4 && player.dir == 2 || t == 8 && player.dir == 1 )
									&& ( player.link[ 0 ] == 1 || player.link[ 0 ] == 2 || player.link[ 0 ] == 8 ) ) )
							{
								if( nextRoom >= 0 )
								{
									// Locks the room and records the camera cell before raising
									// flag 22, and returns at once so only one exit is taken per
									// check.
									locked = true;
									// Camera cells here use 320 on the vertical axis, not the 260
									// used for room cells.
									gameVars[ 17 ] = ( short )( camera2[ 0 ] / 240 + stageRooms[ stage ][ id * 3 + 1  ] );
									gameVars[ 18 ] = ( short )( camera2[ 1 ] / 320 + stageRooms[ stage ][ id * 3 + 2 ] );
									setState( state, 22 );
									
									return;
									
								}
							}
						}
					}
				}
			}

		}
				
		
		/** Finds the room that contains the given cell and stores the entry position in startPos.
		 * -1 is returned if no room contains the cell.
		 */
		
		
		private int findTileAt( int c, int x, int  y, int direction ){
			// roomLayout holds three ints per room: size type, origin x and origin y; roomSizes
			// holds width and height per size type.
			for( int n=0; n<stageRooms[ stage ].length; n+=3 ){
				if( x >= stageRooms[ stage ][ n + 1 ] && x < stageRooms[ stage ][ n + 1 ] + roomSizes[ stageRooms[ stage ][ n ] * 2 ]&& y >= stageRooms[ stage ][ n + 2 ] && y < stageRooms[ stage ][ n + 2 ] + roomSizes[stageRooms[ stage ][ n ] * 2 + 1 ]  )
				{
					switch( direction ){
						case 1:
							// Keeps the same column across the exit by shifting the player's cell
							// centre into the target room's coordinates; a target 1 cell to the
							// right moves x back by 240.
							startPos[ 0 ] = player.posX / 240 * 240 + 120 - ( stageRooms[ stage ][ n + 1 ] -  stageRooms[ stage ][ c * 3 + 1 ] ) * 240 ;
							startPos[ 1 ] = 20; 
						break;
						case 2:
							startPos[ 0 ] = player.posX / 240 * 240 + 120 - ( stageRooms[ stage ][ n + 1 ] -  stageRooms[ stage ][ c * 3 + 1 ] ) * 240;
							startPos[ 1 ] = roomSizes[ stageRooms[ stage ][ n ] * 2 + 1 ] * 260 - 25;
						break;
						case 4:
							startPos[ 0 ] =  roomSizes[ stageRooms[ stage ][ n ] * 2 ] * 240 - 20;
							startPos[ 1 ] = player.posY - ( stageRooms[ stage ][ n + 2 ] -  stageRooms[ stage ][ c * 3 + 2 ] ) * 260;
						break;
						case 8:
							startPos[ 0 ] =  14;
							startPos[ 1 ] = player.posY - ( stageRooms[ stage ][ n + 2 ] -  stageRooms[ stage ][ c * 3 + 2 ] ) * 260;
						break;
					}
					// Returns the room index; startPos is only written when a room is found.
					return n / 3;
				}
			}
			
			return -1;
		}
		
		/** The groups are 0 to 14 inclusive, 15 to 32 inclusive, 33 to 50 inclusive, 51 is isolated
		 * 
		 * @param c category
		 * @param anim Animation reference
		 * @return c if anim lies in the group of that category, else -1
		 */
		
		public int mapIndex( int c, int anim ){
			int
				out = -1;
			
			switch( c )
			{
				case 0:
				if( anim >= 0 && anim <= 14 )
					out = 0;
				break;
				case 1:
				// Category 1 matches only animation 51.
				if( anim >= 51 && anim <= 51 )
					out = 1;
				break;
				case 2:
				if( anim >= 15 && anim <= 32 )
					out = 2;
				break;
				case 3:
				if( anim >= 33 && anim <= 50 )
					out = 3;
				break;
				case 4:
				if( anim >= 0 && anim <= 14 )
					out = 4;
				break;
				case 5:
				if( anim >= 33 && anim <= 50 )
					out = 5;
				break;
				case 6:
				if( anim >= 15 && anim <= 32 )
					out = 6;
				break;
				case 7:
				if( anim >= 0 && anim <= 14 )
					out = 7;
				break;
				case 8:
				if( anim >= 33 && anim <= 50 )
					out = 8;
				break;
				case 9:
				if( anim >= 15 && anim <= 32 )
					out = 9;
				break;
			}
	
			return out;
		}
	
	/** Maps a category to its animation group, see getFrameBand
	 * 
	 * @param i category
	 * @return the group index, or -1
	 */
	
        	public int moduleOf( int i ){
				int
					out = -1;
				
				switch( i )
				{
					// Must stay in step with the ranges in getFrameBand: group 0 is 0 to 14, 1 is
					// 51, 2 is 15 to 32 and 3 is 33 to 50.
					case 0: case 4: case 7:
						out = 0;
					break;
					case 1:
						out = 1;
					break;
					case 2: case 6: case 9:
						out = 2;
					break;
					case 3: case 5: case 8:
						out = 3;
					break;
				
				}
				return out;
			}

		private void updateActorState( Creature actor ){
			int
				anim = -1;
			
			if( actor == null )
				return;
			
			int
				animType = ( actor.frameSet & ~0x80 );
			
			//If the actor is active
			if( actor.active )
			{
				// aiState[ 0 ] is the current state; states 1, 3 and 4 do one step of setup then
				// move to state 2, where scripts run.
				switch( actor.aiState[ 0 ] )
				{
					case 0:
					{
						actor.toggles[ 11 ] = true;
						if( collides( player, actor, actor.sightBox, 2 ) > 0 )
						{
							setState( actor.aiState, 1 );
						}
						else
						{
							setScript( actor, 7, 0 );
							setState( actor.aiState, 2 );
						}
					}
					break;
					
					case 1:
						setState( actor.aiState, 2 );
						
						setScript( actor, pickWeighted( moveScripts[ animType ] ), 0 );
						
					break;
					case 2: 
						// Kinds 1, 6 and 10 in action 7 keep sensing the player and restart from
						// state 1 on contact.
						if( ( actor.link[ 0 ] == 7 ) && ( ( actor.frameSet == 1 ) || ( actor.frameSet == 6 ) || ( actor.frameSet == 10 ) ) )
						{
							if( collides( player, actor, actor.sightBox, 2 ) > 0 )
							{
								setState( actor.aiState, 1 );
							}
							else
							{
								runScript( actor, player );
								if( actor.scriptPos == -1 )
									setState( actor.aiState, 0 );
							}
						}
						else
						if( actor.aiState[ 1 ] == 4 )
						{
							runScript( actor, player );
							
							//Keep going while the script runs
							if( actor.scriptPos != -1 && actor.link[ 0 ] != -1 )
							{

							}
							else
							{
								// Type 5 returns to state 5 after its script ends; every other
								// type is deactivated.
								if( animType == 5 )
								{
									actor.toggles[ 0 ] = false;
									actor.speeds[ 0 ] = actor.speeds[ 1 ];
									
									setState( actor.aiState, 5 ); 
								}
								else
								{
									actor.active = false;
								}
							}
						}
						else if( actor.aiState[ 1 ] == 3 )
						{
							runScript( actor, player );
							if( actor.scriptPos == -1 || actor.interruptible )
							{
								if( animType == 5 )
								{
									setScript( actor, 6, 5 );
									actor.alive = true;
									
									setState( actor.aiState, 2 ); 
								}
								else
								{
									actor.toggles[ 11 ] = true;
									if( collides( player, actor, actor.sightBox, 2 ) > 0 )
									{
										setState( actor.aiState, 1 );
									}
									else
									{
										setScript( actor, 7, 0 );
										setState( actor.aiState, 2 );
									}
								}
							}
							
						}
						else
						{
							runScript( actor, player );
							if( actor.scriptPos == -1 || actor.interruptible )
							{
								setState( actor.aiState, 0 );
							}
						}
					break;
					case 3:
						actor.timer = 0;
						actor.targetIndex = -1;
						actor.interruptible = true;
						setScript( actor, 8, 0 );
						
						actor.alive = true;
						setState( actor.aiState, 2 );
						
					break;
					case 4:
						actor.timer = 0;
						actor.targetIndex = -1;
						actor.interruptible = true;
						setScript( actor, 9, 0 );
						
						actor.alive = true;
						actor.hitCount = 0;
						setState( actor.aiState, 2 );
						
					break;
					
					case 5:
						// defeatHandled makes this fire only once per actor, even while the hit
						// box keeps overlapping the player.
						if( !actor.activated && collides( player, actor, actor.bodyBox, 2 ) > 0 )
						{
							actor.activated = true;
							setState( actor.aiState, 0 );
						}
					break;
					
				}
			}
		}
	}
