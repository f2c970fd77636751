import game.Actor;
import game.ActorConfig;
import game.GameUtils;
import game.Unit;
import game.Updatable;

public class BattleScreen extends BaseScreen implements Updatable
{
    public ActorConfig player;
    short[][][] collisionLayers;
    int[] buffer;
    
    /**
     * Steps through the owner's current script until it waits, starts an animation or ends.
     *
     * @param p_owner The unit running the script
     * @param p_opponent The unit the script reacts to
     * @return always true
     */
	private boolean runScript(Actor p_owner, Actor p_opponent)
    {
        int scriptGroup = p_owner.baseType;
        int frameCount = actionData[p_owner.frameSet][p_owner.extras[0]].length;
        long nMoveSpeedLocalX = 0L;
        long nMoveSpeedLocalY = 0L;
        long nMoveSpeedLocalT = 0L;
        int[] nTemp;
        // The wait counter set by opcode -10 or -40 is consumed one frame at a time; while it is
        // positive, no script step runs at all.
        if (p_owner.waitCounter - 1 >= 0)
        {
            --p_owner.waitCounter;
            return true;
        }
        // The script stays blocked while the current pose is still playing, unless a restart was
        // requested. A last-frame value of 0 or less means the pose does not hold the script.
        if (
        		!p_owner.alive
                && !p_owner.animationFinished
                && actionData[p_owner.frameSet][p_owner.extras[0]][frameCount - 1][0] > 0
        ) return true;
        if (p_owner.link[0] >= 0)
        {
            // A position equal to the script's length passes this check and then indexes past the
            // end. Scripts therefore need a terminating -2 or a pose entry before their end.
            if (
            		p_owner.scriptPos <= scriptData[scriptGroup][p_owner.link[0]].length
            		&& p_owner.scriptPos >= 0
            )
            {
                do
                {
                    // -2 ends the script. A position of -1 fails the range check above, so later
                    // calls return early until setScript assigns a new position.
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -2)
                    {
                        p_owner.scriptPos = -1;
                        break;
                    }
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -12)
                    {
                        ++p_owner.scriptPos;
                    }
                    else if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -11)
                    {
                        ++p_owner.scriptPos;
                    }
                    else if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -3)
                    {
                        if (p_owner.dir != (p_opponent.posX > p_owner.posX ? 1 : 2))
                        {
                            p_owner.dir = p_opponent.posX > p_owner.posX ? (byte)1 : 2;
                        }
                        ++p_owner.scriptPos;
                    }
                    else if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -58)
                    {
                        p_owner.dir = p_owner.posX > gameVars[30] ? (byte)2 : 1;
                        ++p_owner.scriptPos;
                    }
                    else if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -23)
                    {
                        p_owner.variant = (byte)scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1];
                        p_owner.scriptPos += 2;
                    }
                    else if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -16)
                    {
                        // This step waits, without advancing, until verticalPos has reached
                        // -verticalLimit or gone beyond it. The same step is then tested again on
                        // the next call.
                        if (p_owner.verticalPos > -p_owner.verticalLimit) break;
                        ++p_owner.scriptPos;
                    }
                    else if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -18)
                    {
                        // This is a three-way branch that waits while flags[5] is clear. It skips
                        // 3 entries when flags[15] is set, which also clears that flag, 1 entry
                        // when no key is held, and 5 entries otherwise.
                        if (!p_owner.toggles[5]) break;
                        if (p_owner.toggles[15])
                        {
                            p_owner.toggles[15] = false;
                            p_owner.scriptPos += 3;
                        }
                        else if (p_owner.moveBits == 0)
                        {
                            ++p_owner.scriptPos;
                        }
                        else
                        {
                            p_owner.scriptPos += 5;
                        }
                    }
                    else if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -10)
                    {
                        // The pre-increment reads the duration operand. The next increment moves
                        // past it, so the command takes 2 entries.
                        p_owner.waitCounter = scriptData[scriptGroup][p_owner.link[0]][++p_owner.scriptPos];
                        ++p_owner.scriptPos;
                        break;
                    }
                    else if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -13)
                    {
                        if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1] >= 0)
                        {
                            p_owner.speeds[0] = (byte)scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1];
                        } else
                        {
                            p_owner.speeds[0] = (byte)scriptRegister;
                        }
                        p_owner.scriptPos += 2;
                    }
                    else if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -53)
                    {
                        // This stores a uniform random value in [min, max], with min at +1 and max
                        // at +2. For example, min 3 and max 7 gives randomInt(5) + 3, which lies
                        // in 3..7.
                        scriptRegister = randomInt(scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 2] - scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1] + 1) + scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1];
                        p_owner.scriptPos += 3;
                    }
                    else if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -54)
                    {
                        if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1] >= 0)
                        {
                            p_owner.actionParam = scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1];
                        } else
                        {
                            // A negative operand picks 1 or the register's value, each with a 50%
                            // chance. The register is narrowed to a byte first.
                            p_owner.actionParam = randomInt(2) == 0 ? 1 : (int)(byte)scriptRegister;
                        }
                        p_owner.scriptPos += 2;
                    }
                    else if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -56)
                    {
                        // This computes base + (gameVars[24] + 1) * step. For example, base 10,
                        // step 5 and gameVars[24] = 2 give 25.
                        scriptRegister = scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1] + (gameVars[24] + 1) * scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 2];
                        p_owner.scriptPos += 3;
                    }
                    else if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -9)
                    {
                        long nMoveSpeedX = p_opponent.posX - p_owner.posX;
                        long nMoveSpeedY = p_opponent.posY - p_owner.posY;
                        p_owner.startX = p_owner.posX;
                        p_owner.startY = p_owner.posY;
                        // For modes 1, 4, 5 and 7 the operand at +2 is the speed passed to
                        // velocityToward. For modes 2, 3 and 6 it is used directly as the offset.
                        long nSpeedCounter = scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 2];
                        int nGoalX = 0;
                        int nGoalY = 0;
                        if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1] == 1)
                        {
                        	 nTemp = velocityToward(nMoveSpeedX, nMoveSpeedY, nSpeedCounter);
                        	 nGoalX= nTemp[0];
                        	 nGoalY= nTemp[1];
                        } else
                        if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1] == 2)
                        {
                            nGoalX = scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 2];
                            nGoalY = 0;
                        } else
                        if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1] == 3)
                        {
                        	nGoalX = 0;
                            nGoalY = scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 2];
                        } else
                        if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1] == 4)
                        {
                            nTemp = velocityToward(nMoveSpeedX, 0, nSpeedCounter);
                            nGoalX= nTemp[0];
                       	 	nGoalY= nTemp[1];
                        } else
                        if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1] == 5)
                        {
                            nTemp = velocityToward(0, nMoveSpeedY, nSpeedCounter);
                            nGoalX= nTemp[0];
                       	 	nGoalY= nTemp[1];
                        } else
                        if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1] == 6)
                        {
                            nGoalX = gameVars[25] == 1 ? (int)scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 2] : -scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 2];
                            nGoalY = 0;
                        } else
                        if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1] == 7)
                        {
                            nMoveSpeedX = gameVars[30] - p_owner.posX;
                            nMoveSpeedY = gameVars[31] - p_owner.posY;
                            p_owner.startX = p_owner.posX;
                            p_owner.startY = p_owner.posY;
                            nTemp = velocityToward(nMoveSpeedX, nMoveSpeedY, nSpeedCounter);
	                       	 nGoalX= nTemp[0];
	                       	 nGoalY= nTemp[1];
                        }
                        // For the horizontal modes, an X offset of zero is replaced with a random
                        // 0..29. The modes that move along Y use a random 0..39 instead. This can
                        // still produce 0.
                        if (
                        		(
                        				scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1] == 1
                        				|| scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1] == 2
                        				|| scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1] == 4
                        				|| scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1] == 6
                        		) && nGoalX == 0
                        ) nGoalX = GameUtils.randomInt(30);
                        if (
                        		(
                        				scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1] == 1
                        				|| scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1] == 3
                        				|| scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1] == 5
                        		) && nGoalY == 0
                        ) nGoalY = GameUtils.randomInt(40);
                        Actor.startMotion(p_owner.waypoint, p_owner.posX, p_owner.posY, p_owner.posX + nGoalX, p_owner.posY + nGoalY);
                        p_owner.scriptPos += 3;
                    }
                    else if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -6)
                    {
                        p_owner.targetIndex = (short)(byte)scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1];
                        p_owner.scriptPos += 2;
                    }
                    else if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -24)
                    {
                        byte pose = -1;
                        // Script ids 11, 12, 16 and 13 map to columns 1, 2, 3 and 6 of the
                        // player's character row. Any other script passes pose -1 to setAnimation.
                        if (p_owner.link[0] == 11) pose = weaponTable[player.kind][1];
                        else
                            if (p_owner.link[0] == 12) pose = weaponTable[player.kind][2];
                        else
                            if (p_owner.link[0] == 16) pose = weaponTable[player.kind][3];
                            else
                                if (p_owner.link[0] == 13) pose = weaponTable[player.kind][6];
                        // This starts the animation with last-frame value 1 and ends the step. The
                        // position moves past the single-entry opcode first, so the script
                        // continues at the next entry.
                        setAnimation((Unit)p_owner, (int)pose, 1);
                        ++p_owner.scriptPos;
                        break;
                    }
                    else if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -27)
                    {
                        ++p_owner.scriptPos;
                    }
                    else if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -28)
                    {
                        // This branch applies only to script 11, with flags[5] set, while exactly
                        // one of the two key bits 0x4 and 0x8 is held. Script 1 is chosen when the
                        // key points along the current facing, script 2 otherwise. The facing is
                        // then set from the key.
                        if (
                        		p_owner.link[0] == 11
                        		&& (
                        				(p_owner.moveBits & 0xC) == 4
                        				|| (p_owner.moveBits & 0xC) == 8
                        		) && p_owner.toggles[5]
                        )
                        {
                            p_owner.frameData[0][0][0] = 0;
                            if (
                            		p_owner.dir == 2 && (p_owner.moveBits & 0xC) == 8
                            		|| p_owner.dir == 1 && (p_owner.moveBits & 0xC) == 4
                            )
                            {
                                setScript(p_owner, 1, 0);
                            } else
                            {
                                setScript(p_owner, 2, 0);
                            }
                            if ((p_owner.moveBits & 0xC) == 4) p_owner.dir = 2;
                            else
                                if ((p_owner.moveBits & 0xC) == 8) p_owner.dir = 1;
                        } else
                        {
                            // setScript resets the position to 0, so the loop goes on with the
                            // first entry of the new script.
                            setScript(p_owner, scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1], 0);
                        }
                    }
                    else if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -29)
                    {
                        ++p_owner.scriptPos;
                        byte pose = weaponTable[player.kind][0];
                        if (p_owner.toggles[10] && (pose == 0 || pose == 1 || pose == 3))
                        {
                            p_owner.toggles[10] = false;
                            // The skip of 4 is in addition to the increment above. If flags[10] is
                            // set and the character's pose class is 0, 1 or 3, this jumps 5
                            // entries past the opcode.
                            p_owner.scriptPos += 4;
                        }
                    }
                    else if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -30)
                    {
                        // This consumes the one-shot marker gameVars[56]. While it is set,
                        // script 12 redirects to script 11 and forces a restart.
                        if (p_owner.link[0] == 12 && gameVars[56] == 1)
                        {
                            gameVars[56] = 0;
                            setScript(p_owner, 11, 0);
                            p_owner.alive = true;
                        } else
                        {
                            ++p_owner.scriptPos;
                            // If flags[5] is set, the target is read from the second operand,
                            // otherwise from the first. The position at this point is the operand
                            // index.
                            if (p_owner.toggles[5]) ++p_owner.scriptPos;
                            setScript(p_owner, scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos], 0);
                        }
                    } else
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -25)
                    {
                        if (gameVars[0] == 0
                        		&& (
                        				(
                        						getKeyState(52) == 1
                        						|| getKeyState(-3) == 1
                        				) && player.dir == 1
                        				|| (
                        						getKeyState(54) == 1
                        						|| getKeyState(-4) == 1
                        				) && player.dir == 2
                        		)
                        )
                        {
                            setScript(p_owner, scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1], 0);
                            p_owner.alive = true;
                            // gameVars[0] counts consecutive successful -25 checks. A failed
                            // check resets it to 0. The branch can be taken only while the count
                            // is 0.
                            ++gameVars[0];
                        } else
                        {
                            gameVars[0] = 0;
                            setScript(p_owner, scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 2], 0);
                            p_owner.alive = true;
                        }
                    }
                    else if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -26)
                    {
                        if (
                        		getKeyState(53) == 1
                        		|| getKeyState(-5) == 1
                        )
                        {
                            setScript(p_owner, scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1], 0);
                            p_owner.alive = true;
                        } else
                        {
                            setScript(p_owner, scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 2], 0);
                            p_owner.alive = true;
                        }
                    }
                    else if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -52)
                    {
                        if (
                        		getKeyState(57) == 1
                        		&& (
                        				gameVars[6] > 0
                        				|| gameVars[6] == 0 && player.mana[0] - getUnitCost(weaponTable[player.kind][11]) >= 0
                        		)
                        )
                        {
                            // Points are charged only when gameVars[6] is 0. The check above
                            // guarantees the cost does not drive points[0] below zero.
                            if (gameVars[6] == 0) player.mana[0] -= getUnitCost(weaponTable[player.kind][11]);
                            setScript(p_owner, scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1], 0);
                            p_owner.alive = true;
                        } else
                        {
                            setScript(p_owner, scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 2], 0);
                            p_owner.alive = true;
                        }
                    } else
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -31)
                    {
                        ++p_owner.scriptPos;
                        if (
                        		(player.moveBits & 0xC) != 8
                        		&& (player.moveBits & 0xC) != 4
                        ) ++p_owner.scriptPos;
                        setScript(p_owner, scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos], 0);
                    } else
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -32)
                    {
                        gameVars[21] = scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1];
                        p_owner.scriptPos += 2;
                    } else
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -33)
                    {
                    	if (p_owner.toggles[4])
                    	{
                            p_owner.speeds[0] = (byte)scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1];
                    	} else
                    	{
                            p_owner.speeds[0] = (byte)scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 2];
                    	}
                        p_owner.scriptPos += 3;
                    } else
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -35)
                    {
                        p_owner.dir = (byte)scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1];
                        p_owner.scriptPos += 2;
                    } else
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -36)
                    {
                        if (p_owner.moveBits != 0 || p_owner.targetIndex != -1) break;
                        ++p_owner.scriptPos;
                    } else
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -37)
                    {
                        ++p_owner.scriptPos;
                    } else
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -19)
                    {
                        p_owner.alive = true;
                        ++p_owner.scriptPos;
                    } else
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -38)
                    {
                        if (p_owner.toggles[9]) break;
                        if (p_owner.toggles[5])
                        {
                            ++p_owner.scriptPos;
                        } else
                        {
                            p_owner.scriptPos += 3;
                        }
                    } else
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -39)
                    {
                        int nPosX = 0;
                        int nPosY = 0;
                        int offsetX = scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 2];
                        int offsetY = scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 3];
                        p_owner.startX = p_owner.posX;
                        p_owner.startY = p_owner.posY;
                        int mode = 0;
                        if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1] >= 0)
                        {
                            mode = scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1];
                        } else
                        {
                            mode = scriptRegister;
                        }
                        // The mode comes from the operand, or from scriptRegister when the operand
                        // is negative. Targets are mirrored by the player's facing, not the
                        // owner's. Modes outside 0..5 move toward (0, 0).
                        switch (mode)
                        {
                            case 0: {
	                            nPosX = player.dir == 1 ? p_opponent.posX + offsetX : p_opponent.posX - offsetX;
	                            nPosY = p_opponent.posY;
	                            break;
                            }
                            case 1: {
	                            nPosX = player.dir == 1 ? p_opponent.posX - offsetX : p_opponent.posX + offsetX;
	                            nPosY = p_opponent.posY;
	                            break;
                            }
                            case 2: {
	                            nPosX = player.dir == 1 ? p_opponent.posX + offsetX : p_opponent.posX - offsetX;
	                            nPosY = p_opponent.posY + offsetY;
	                            break;
                            }
                            case 3: {
	                            nPosX = player.dir == 1 ? p_opponent.posX - offsetX : p_opponent.posX + offsetX;
	                            nPosY = p_opponent.posY + offsetY;
	                            break;
                            }
                            case 4: {
	                            nPosX = player.dir == 1 ? p_opponent.posX + offsetX : p_opponent.posX - offsetX;
	                            nPosY = p_owner.posY;
	                            break;
                            }
                            case 5: {
	                            nPosX = player.dir == 1 ? p_opponent.posX - offsetX : p_opponent.posX + offsetX;
	                            nPosY = p_owner.posY;
	                            break;
                            }
                        }
                        // The owner faces its goal. A goal equal to the current X gives facing 2.
                        p_owner.dir = p_owner.posX < nPosX ? (byte)1 : 2;
                        Actor.startMotion(p_owner.waypoint, p_owner.posX, p_owner.posY, nPosX, nPosY);
                        p_owner.scriptPos += 4;
                    } else
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -55)
                    {
                        int nPositionX = 0;
                        int nPositionY = 0;
                        int nOffsetX = scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1];
                        int nOffsetY = scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 2];
                        p_owner.startX = p_owner.posX;
                        p_owner.startY = p_owner.posY;
                        // This moves away from the opponent on both axes by the given offsets.
                        int nGoalX = p_opponent.posX > p_owner.posX ? p_owner.posX - nOffsetX : p_owner.posX + nOffsetX;
                        int nGoalY = p_opponent.posY > p_owner.posY ? p_owner.posY - nOffsetY : p_owner.posY + nOffsetY;
                        Actor.startMotion(p_owner.waypoint, p_owner.posX, p_owner.posY, nGoalX, nGoalY);
                        p_owner.scriptPos += 3;
                    } else
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -40)
                    {
                        p_owner.extras[0] = 0;
                        p_owner.speed = 0;
                        // The wait shortens as gameVars[24] rises. For example, with base 30,
                        // step 5 and level 2, the wait is 30 - 2 * 5 = 20 frames.
                        p_owner.waitCounter = stageEvents[stage][gameVars[22]][2] - gameVars[24] * stageEvents[stage][gameVars[22]][3];
                        ++p_owner.scriptPos;
                    } else
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -41)
                    {
                        if (p_owner.waitCounter > 0) break;
                        ++p_owner.scriptPos;
                    } else
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -42)
                    {
                        gameVars[30] = (short)p_opponent.posX;
                        gameVars[31] = (short)p_opponent.posY;
                        ++p_owner.scriptPos;
                    } else
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -43)
                    {
                        if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1] >= 0)
                        {
                            switch (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1])
                            {
                                case 0: {
		                            p_owner.posX = (int)gameVars[30];
		                            p_owner.posY = (int)gameVars[31];
		                        	break;
                                }
                                case 3: {
		                            p_owner.posX = (int)(gameVars[30] + randomSpread(100));
		                            p_owner.posY = (int)(gameVars[31] + randomInt(60));
		                            break;
                                }
                            }
                        } else
                        {
                            switch (scriptRegister)
                            {
                                case 1: {
		                            // FACING_SIGN, indexed by the facing saved by -57, mirrors
		                            // the offset. Register values 1 and 2 place the owner on
		                            // opposite sides.
		                            p_owner.posX = gameVars[30] + Updatable.FACING_SIGN[gameVars[26]] * scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 2];
		                            p_owner.posY = gameVars[31];
		                        	break;
                                }
                                case 2: {
		                            p_owner.posX = gameVars[30] - Updatable.FACING_SIGN[gameVars[26]] * scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 2];
		                            p_owner.posY = gameVars[31];
		                        	break;
                                }
                            }
                        }
                        p_owner.scriptPos += 3;
                    } else
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -44)
                    {
                        int nPosX = 0;
                        int nPosY = 0;
                        int offsetX = scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 2];
                        int offsetY = scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 3];
                        p_owner.startX = p_owner.posX;
                        p_owner.startY = p_owner.posY;
                        switch (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1])
                        {
                            case 0: {
	                            nPosX = p_owner.dir == 1 ? p_opponent.posX - offsetX : p_opponent.posX + offsetX;
	                            nPosY = p_opponent.posY;
	                            break;
	                        }
                            // Case 2 has no break, but being the last case it has no effect. Other
                            // modes move toward (0, 0).
                            case 2: {
	                            nPosX = p_owner.dir == 1 ? p_owner.posX + offsetX : p_owner.posX - offsetX;
	                            nPosY = p_owner.posY;
                        	}
                        }
                        Actor.startMotion(p_owner.waypoint, p_owner.posX, p_owner.posY, nPosX, nPosY);
                        p_owner.scriptPos += 4;
                    } else
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -45)
                    {
                        gameVars[25] = (short)p_owner.dir;
                        ++p_owner.scriptPos;
                    } else
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -57)
                    {
                        gameVars[26] = (short)p_opponent.dir;
                        ++p_owner.scriptPos;
                    } else
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -46)
                    {
                        if (player.toggles[16])
                        {
                            setScript(p_owner, 17, 6);
                        } else
                        {
                            ++p_owner.scriptPos;
                        }
                    } else
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -47)
                    {
                        int nPosX = 0;
                        int nPosY = 0;
                        // The distance is the step count times the same level-scaled duration as
                        // -40. Modes other than 0 and 1 move toward (0, 0).
                        int nMoveDistance = p_owner.speeds[0] * (stageEvents[stage][gameVars[22]][2] - gameVars[24] * stageEvents[stage][gameVars[22]][3]);
                        p_owner.startX = p_owner.posX;
                        p_owner.startY = p_owner.posY;
                        switch (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1])
                        {
                            case 0: {
	                            nPosX = p_owner.dir == 1 ? p_owner.posX + nMoveDistance : p_owner.posX - nMoveDistance;
	                            nPosY = p_owner.posY;
	                        	break;
	                        }
                            case 1: {
	                            nPosX = p_owner.dir == 1 ? p_owner.posX - nMoveDistance : p_owner.posX + nMoveDistance;
	                            nPosY = p_owner.posY;
        	                }
                        }
                        Actor.startMotion(p_owner.waypoint, p_owner.posX, p_owner.posY, nPosX, nPosY);
                        p_owner.scriptPos += 2;
                    } else
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -48)
                    {
                        int[] tileCoords = new int[]{12, 10, 12, 21};
                        // Even values of gameVars[24] pick tile (12, 10), odd values pick (12,
                        // 21). Only Y is compared to decide whether the goal is reached. When it
                        // is, 8 entries are skipped.
                        int goalX = tileCoords[gameVars[24] % 2 * 2] * tileWidth;
                        int goalY = tileCoords[gameVars[24] % 2 * 2 + 1] * tileHeight;
                        if (p_owner.posY == goalY)
                        {
                            p_owner.scriptPos += 8;
                        } else
                        {
                            p_owner.startX = p_owner.posX;
                            p_owner.startY = p_owner.posY;
                            Actor.startMotion(p_owner.waypoint, p_owner.posX, p_owner.posY, goalX, goalY);
                            ++p_owner.scriptPos;
                        }
                    } else
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -49)
                    {
                        // scriptParamTable is offset by 11, so this opcode assumes scriptGroup is
                        // 11 or above.
                        p_owner.params[9] = scriptParamTable[scriptGroup - 11][p_owner.link[0]][scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1]];
                        p_owner.scriptPos += 2;
                    } else
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -50)
                    {
                        p_owner.dir = p_owner.dir == 1 ? (byte)2 : 1;
                        ++p_owner.scriptPos;
                    }
                    // A non-negative value is an animation opcode: it is a pose id followed by the
                    // value stored in the pose's last frame. Starting the animation ends this
                    // call, so the script resumes only after the animation allows it.
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] >= 0)
                    {
                        int counter = scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos + 1];
                        setAnimation((Unit)p_owner, (int)scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos], counter);
                        p_owner.scriptPos += 2;
                        break;
                    }
                    if (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] == -2)
                    {
                        p_owner.scriptPos = -1;
                        break;
                    }
                } while (scriptData[scriptGroup][p_owner.link[0]][p_owner.scriptPos] < -2);
            } else
            {
                return true;
            }
        }
        p_owner.alive = false;
        return true;
    }

    /**
     * Searches a move for a unit within its movement range.
     * @param p_enemy The unit to move
     * @param p_enemyMove Its movement points
     * @param p_nearestTarget Passed on to the search
     * @return The search result when it lies in [1000, 2000), else 3000
     */
    protected int findBestMove(Actor p_enemy, int p_enemyMove, boolean p_nearestTarget)
    {
        int nBestScore = 3000;
        int nBestProximity = -1;
        int nBestProximityX = -1;
        int nBestProximityY = -1;
        int nBestNextMove = -1;
        if (p_enemyMove > 0) 
        {
            int [] nPossibleMovePath = getBounds((Unit)p_enemy);
            int n = scanPath(
            		p_enemy,
            		nPossibleMovePath[0],
            		nPossibleMovePath[1],
            		nPossibleMovePath[2],
            		nPossibleMovePath[3],
            		collisionLayers[0],
            		p_enemyMove,
            		p_nearestTarget
            );
            // Results outside [1000, 2000) are mapped to 3000, which means no move. This is also
            // returned when the unit has no movement points.
            if (n >= 2000 || n < 1000) return nBestScore;
            return n;
        }
        return 3000;
    }

    /**
     * Switches an actor to another script, remembering the previous one.
     * 
     * @param p_actor The actor, may be null
     * @param p_script The new script
     * @param p_counter The position to start the script at
     */
    private void setScript(Actor p_actor, int p_script, int p_counter)
    {
        if (p_actor == null) {
        	return;
        }
        // The previous script id is kept in slot 1. The new id is narrowed to a byte, so values
        // above 127 wrap.
        p_actor.link[1] = p_actor.link[0];
        p_actor.link[0] = (byte)p_script;
        p_actor.scriptPos = p_counter;
    }

    /**
     * Set a new animation on a unit
     * 
     * @param p_unit The unit on the board
     * @param p_pose The new pose as an integer
     * @param p_counter Value stored in the pose's last frame; a negative value keeps the stored one
     */
    private void setAnimation(Unit p_unit, int p_pose, int p_counter)
    {
    	// remember the previous pose and restart the animation when it changed
        p_unit.extras[1] = p_unit.extras[0];
        p_unit.extras[0] = (byte)p_pose;
        if (p_unit.extras[1] != p_unit.extras[0] || p_unit.alive) {
        	p_unit.animationFinished = false;
            p_unit.speed = 0;
            p_unit.frameTick = 0;
            p_unit.loopCount = 0;
            p_unit.alive = false;
        }
        // Bit 0x80 of spriteId is masked off before indexing the animation data. runScript indexes
        // by the unmasked id.
        int spriteId = p_unit.frameSet & 0xFFFFFF7F;
        int frameCount = actionData[spriteId][p_pose].length;
        if (p_counter >= 0)
        {
            // The last frame's first value is shared by every unit that uses this sprite and pose,
            // because the animation table itself is written.
            actionData[spriteId][p_pose][frameCount - 1][0] = (short)p_counter;
        }
        // This loads the duration of the current frame. It is frame 0 after a pose change,
        // otherwise the frame that is still running.
        p_unit.frameIndex[0] = actionData[spriteId][p_unit.extras[0]][p_unit.speed][1];
    }

}
