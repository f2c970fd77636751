import game.Actor;
import game.Creature;
import game.ActorConfig;
import game.Unit;
import game.Updatable;

public class BattleScreen extends BaseScreen implements Updatable
{
	public ActorConfig player;
	Creature[] enemies2;
	
	short[][][] collisionLayers;
	public int[] camera2;
	protected static int[] startPos = new int[2];
	public int[] counters;
	
	// first of slots 3..5 that still holds something, or -1
	private int findHealItem() 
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
	private int findManaItem() 
	{
		int bi=-1;
		if(itemCounts[6]>0) bi=6;
		return bi;
	}
	
	private void updateEnemies()
	{
		if(enemies2!=null)
			for(int i=0; i<enemies2.length; i++)
				if(enemies2[i]!=null)
				{
					if(enemies2[i].mode==0)
					updateAnimation((Unit) enemies2[i]);
					
					// Behaviour codes 1-10 go to the state update and 11-19 to the action update;
					// any other code, including 0, gets neither.
					if(enemies2[i].frameSet>=1 && enemies2[i].frameSet<=10)
						updateActorState(enemies2[i]);
					else if(enemies2[i].frameSet>=11 && enemies2[i].frameSet<=19)
						updateAction(enemies2[i]);
					
					// Movement runs only while steps remain and the wait timer has run out, so a
					// nonzero waitCounter freezes the enemy in place.
					if(enemies2[i].speeds[0]>0 && enemies2[i].waitCounter==0)
						moveTowards((Actor) enemies2[i]);
					
					// Camera offset is applied after movement so the drawn position matches this
					// frame's world position.
					updateHitboxes(enemies2[i], camera2[0], camera2[1]);
					spawnUnitEffects((Actor) enemies2[i]);
					checkHits(enemies2[i]);
					
					// The grid is updated before it is handled, so handling sees this frame's cell
					// for the enemy.
					updateUnitGrid(enemies2[i]);
					handleUnitGrid(enemies2[i]);
				}
	}
	
	private void updatePlayerState()
	{
		// bits 2-3 of moveBits hold the horizontal direction: 4 or 8
		if(player.toggles[5])
		{
			switch(player.link[0])
			{
			case 1:
			case 2:
				if((player.moveBits&12)==0)
				{
					setScript(player, 3, 0);
					player.alive=true;
				}
				else
				{	
					if(player.link[0]!=1)
					{
						boolean sw = false;
						if(player.dir==2 && (player.moveBits&12)==8 || player.dir==1 && (player.moveBits&12)==4)
						{
							sw = true;
							setScript(player, 1,0);
							player.alive=true;
						}
						if(!sw)
						{
							setScript(player, 2, 0);
						}
						if((player.moveBits&12)==4) player.dir=2;
						else if((player.moveBits&12)==8) player.dir=1;
					}
				} break;
			}
		}
		else
		{
			// Bit 1 of moveBits is set whenever state 5 is off; the direction bits 2-3 are left
			// alone.
			player.moveBits|=2;
			switch(player.link[0])
			{
			case 0:
			case 2:
			case 7:
			case 15:
			case 17:
				setScript(player, 9,0);
				player.alive=true;
				// Only a switch into script 9 from scripts 0, 2, 7, 15 or 17 adds speed; staying
				// in script 9 restarts the script without accelerating again.
				player.applySpeeds(speedTables[1]);
				break;
			case 9:
				setScript(player, 9,0);
				player.alive=true;
				break;
			}
		}
		
		if(!player.toggles[9] && ((player.moveBits&12)==4 || (player.moveBits&12)==8))
		{
			if(player.toggles[5] && player.link[0]!=15
			&& ((player.moveBits&12)==4 && player.dir==1 || (player.moveBits&12)==8 && player.dir==2) //moving against the facing direction
			&& (player.link[0]==11 || player.link[0]==12 || player.link[0]==13))
			{
				setScript(player, 15,0);
				player.alive=true;
				// Entering script 15 resets the first state timer so that script starts its timing
				// from zero.
				gameVars[0]=0;
			}
			else if(player.link[0]==0 || player.link[0]==2
			|| player.link[0]==3 || player.link[0]==7
			|| player.link[0]==17 || player.link[0]==8
			|| player.link[0]==9 || player.link[0]==10
			|| player.link[0]==12 && player.toggles[5] && (player.moveBits&12)!=0)
			{
				switch(player.link[0])
				{
				case 0:
				case 2:
				case 3:
				case 7:
				case 12:
				case 17:
					player.frameData[0][0][0]=0;
					if(player.dir==2 && (player.moveBits&12)==8 || player.dir==1 && (player.moveBits&12)==4)
					{
						setScript(player, 1,0);
						player.alive=true;
					}
					else
					{
						setScript(player, 2,0);
						if(player.extras[0]!=1)
						{
							player.extras[0]=1;
							player.speed=0;
						}
					}
					break;
				}
				if((player.moveBits&12)==4) player.dir=2;
				else if((player.moveBits&12)==8) player.dir=1;
			}
		}

		if(player.toggles[14])
		{
			if((player.weight&12)==4)
			{
				// Masking with 3 clears both direction bits before one is set, so right and left
				// are never both set.
				player.moveBits&=3;
				player.moveBits|=4; //=right !
				player.dir=2;
			}
			else if((player.weight&12)==8)
			{
				player.moveBits&=3;
				player.moveBits|=8; //=left !
				player.dir=1;
			}
		}
		
		if(player.toggles[16])
		{
			if(player.link[0]==17)
			{
				// While in script 17 with state 16 on, the player rises 2 units per call.
				Actor.setPosition(player, player.posX, player.posY - 2);
			}
			else if(player.link[0]==0 || player.link[0]==3 || player.link[0]==10
			|| player.link[0]==12 || player.link[0]==11 || player.link[0]==13)
			{
				setScript(player, 17, 0);
				setAnimation((Unit) player, 7, 1);
				player.alive=true;
			}
		}
	}
	
	protected void mapReset() 
	{
		// Every cell in every layer becomes -1; a null grid only prints a stack trace and leaves
		// nothing reset.
		if(collisionLayers!=null)
			{
				for(int y=0; y<collisionLayers.length; y++)
					for(int x=0; x<collisionLayers[y].length; x++)
						for(int z=0; z<collisionLayers[y][x].length; z++)
							collisionLayers[y][x][z]=-1;
			}
		else
		new Throwable("\"mapReset();\"map is NULL!")
		.printStackTrace();
	}
}
