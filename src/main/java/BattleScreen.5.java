import game.Actor;
import game.Creature;
import game.Player;
import game.Unit;
import game.Updatable;

public class BattleScreen extends BaseScreen implements Updatable
{
	public Player player;
	Creature[] enemies;
	Actor[] bullet;
	Actor targetEnemy;
	Unit[] units;
	
	short[][][] collisionGrid;
	public int[] camera;
	protected static int[] startPos = new int[2];
	public int[] counters;
	
	// first of slots 3..5 that still holds something, or -1
	private int findLowestActionSlot() 
	{
		int bi=-1;
		if(itemCounts[3]>0) bi=3;
		else if(itemCounts[4]>0) bi=4;
		else if(itemCounts[5]>0) bi=5;
		return bi;
	}

	/**
	 * Returns 6 when slot 6 holds at least one item, otherwise -1; unlike the action-slot search
	 * it checks a single slot only.
	 */
	private int findItemSlotSix() 
	{
		int bi=-1;
		if(itemCounts[6]>0) bi=6;
		return bi;
	}
	
	private void updateEnemies()
	{
		if(enemies!=null)
			for(int i=0; i<enemies.length; i++)
				if(enemies[i]!=null)
				{
					if(enemies[i].animDelay==0)
					advanceAnimation((Actor) enemies[i]);
					
					// Behaviour codes 1-10 go to the state update and 11-19 to the action update;
					// any other code, including 0, gets neither.
					if(enemies[i].behavior>=1 && enemies[i].behavior<=10)
						updateActorState(enemies[i]);
					else if(enemies[i].behavior>=11 && enemies[i].behavior<=19)
						updateAction(enemies[i]);
					
					// Movement runs only while steps remain and the wait timer has run out, so a
					// nonzero waitTimer freezes the enemy in place.
					if(enemies[i].moveSteps[0]>0 && enemies[i].waitTimer==0)
						moveTowards((Unit) enemies[i]);
					
					// Camera offset is applied after movement so the drawn position matches this
					// frame's world position.
					applyCameraOffset(enemies[i], camera[0], camera[1]);
					spawnUnitEffects((Unit) enemies[i]);
					updateVisuals(enemies[i]);
					
					// The grid is updated before it is handled, so handling sees this frame's cell
					// for the enemy.
					updateUnitGrid(enemies[i]);
					handleUnitGrid(enemies[i]);
				}
	}
	
	private void updatePlayerState()
	{
		// bits 2-3 of moveFlags hold the horizontal direction: 4 or 8
		if(player.states[5])
		{
			switch(player.script[0])
			{
			case 1:
			case 2:
				if((player.moveFlags&12)==0)
				{
					setScript(player, 3, 0);
					player.scriptChanged=true;
				}
				else
				{	
					if(player.script[0]!=1)
					{
						boolean sw = false;
						if(player.facing==2 && (player.moveFlags&12)==8 || player.facing==1 && (player.moveFlags&12)==4)
						{
							sw = true;
							setScript(player, 1,0);
							player.scriptChanged=true;
						}
						if(!sw)
						{
							setScript(player, 2, 0);
						}
						if((player.moveFlags&12)==4) player.facing=2;
						else if((player.moveFlags&12)==8) player.facing=1;
					}
				} break;
			}
		}
		else
		{
			// Bit 1 of moveFlags is set whenever state 5 is off; the direction bits 2-3 are left
			// alone.
			player.moveFlags|=2;
			switch(player.script[0])
			{
			case 0:
			case 2:
			case 7:
			case 15:
			case 17:
				setScript(player, 9,0);
				player.scriptChanged=true;
				// Only a switch into script 9 from scripts 0, 2, 7, 15 or 17 adds speed; staying
				// in script 9 restarts the script without accelerating again.
				player.accelerate(moveSpeeds[1]);
				break;
			case 9:
				setScript(player, 9,0);
				player.scriptChanged=true;
				break;
			}
		}
		
		if(!player.states[9] && ((player.moveFlags&12)==4 || (player.moveFlags&12)==8))
		{
			if(player.states[5] && player.script[0]!=15
			&& ((player.moveFlags&12)==4 && player.facing==1 || (player.moveFlags&12)==8 && player.facing==2) //moving against the facing direction
			&& (player.script[0]==11 || player.script[0]==12 || player.script[0]==13))
			{
				setScript(player, 15,0);
				player.scriptChanged=true;
				// Entering script 15 resets the first state timer so that script starts its timing
				// from zero.
				stateTimers[0]=0;
			}
			else if(player.script[0]==0 || player.script[0]==2
			|| player.script[0]==3 || player.script[0]==7
			|| player.script[0]==17 || player.script[0]==8
			|| player.script[0]==9 || player.script[0]==10
			|| player.script[0]==12 && player.states[5] && (player.moveFlags&12)!=0)
			{
				switch(player.script[0])
				{
				case 0:
				case 2:
				case 3:
				case 7:
				case 12:
				case 17:
					player.animFrames[0][0][0]=0;
					if(player.facing==2 && (player.moveFlags&12)==8 || player.facing==1 && (player.moveFlags&12)==4)
					{
						setScript(player, 1,0);
						player.scriptChanged=true;
					}
					else
					{
						setScript(player, 2,0);
						if(player.motionModes[0]!=1)
						{
							player.motionModes[0]=1;
							player.motionTimer=0;
						}
					}
					break;
				}
				if((player.moveFlags&12)==4) player.facing=2;
				else if((player.moveFlags&12)==8) player.facing=1;
			}
		}

		if(player.states[14])
		{
			if((player.inputFlags&12)==4)
			{
				// Masking with 3 clears both direction bits before one is set, so right and left
				// are never both set.
				player.moveFlags&=3;
				player.moveFlags|=4; //=right !
				player.facing=2;
			}
			else if((player.inputFlags&12)==8)
			{
				player.moveFlags&=3;
				player.moveFlags|=8; //=left !
				player.facing=1;
			}
		}
		
		if(player.states[16])
		{
			if(player.script[0]==17)
			{
				// While in script 17 with state 16 on, the player rises 2 units per call.
				Player.setPosition(player, player.x, player.y - 2);
			}
			else if(player.script[0]==0 || player.script[0]==3 || player.script[0]==10
			|| player.script[0]==12 || player.script[0]==11 || player.script[0]==13)
			{
				setScript(player, 17, 0);
				setActorState((Actor) player, 7, 1);
				player.scriptChanged=true;
			}
		}
	}
	
	protected void mapReset() 
	{
		// Every cell in every layer becomes -1; a null grid only prints a stack trace and leaves
		// nothing reset.
		if(collisionGrid!=null)
			{
				for(int y=0; y<collisionGrid.length; y++)
					for(int x=0; x<collisionGrid[y].length; x++)
						for(int z=0; z<collisionGrid[y][x].length; z++)
							collisionGrid[y][x][z]=-1;
			}
		else
		new Throwable("\"mapReset();\"map is NULL!")
		.printStackTrace();
	}
}
