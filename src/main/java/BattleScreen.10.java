import game.Actor;
import game.ActorConfig;
import game.Creature;
import game.GameUtils;
import game.Unit;
import game.Updatable;

public class BattleScreen extends BaseScreen implements Updatable {

    public ShopCanvas host;
    public int elapsed = 0;
    public int[] offsets = {0, 0};
    public int[] lastHit;
    public ActorConfig player;
    boolean dirty;
    boolean dirty2;
    Actor[] bullets;
    Actor[] decor;
    public byte[] flags;
    int[] buffer;
    int[] bounds;

    private void updateAction(Creature c)
    {
        if(c == null)
            return;

        int type = c.frameSet & ~0x80;
        int j = 0;

        if(c.active)
        {
        switch(c.aiState[0])
        {
        case 0:
            c.toggles[11] = true;
            setState(c.aiState, 1);
            break;
            
        case 1:
            // Each row sums to 100 for pickWeighted. The row is chosen by phase (vars[24]). The
            // second table, for types 16 to 19, puts zero weight on the early frames, so they are
            // never picked.
            final byte [][][] arry = {{{100}, {50, 50}, {33, 33, 34}, {25, 25, 25, 25}, {20, 20, 20, 20, 20}}, {{16, 16, 17, 17, 17, 17}, {0, 16, 16, 17, 17, 17, 17}, {0, 0, 16, 16, 17, 17, 17, 17}, {0, 0, 0, 16, 16, 17, 17, 17, 17}, {0, 0, 0, 0, 16, 16, 17, 17, 17, 17}}};
            
                int i = 0;
                if (c.frameSet == 16 || c.frameSet == 17 || c.frameSet == 18 || c.frameSet == 19) {
                    i = 1;
                }
 // n is the share of max HP already lost, in 20% steps (0 to 5). With hp[1]=200 and hp[0]=120, 80
 // is lost, which is 40%, so n=2. It relies on hp[1] being non-zero.
 int n=(c.health[1]-c.health[0])*100/c.health[1]/20;
                  // The phase in vars[24] only moves upward and stays below 5, so it stays a valid
                  // row of arry. Entering a new phase always plays the row's last frame instead of
                  // a random one.
                  if(n>gameVars[24]&&n<5){
                	  int frame = 0;
                	  gameVars[24]=(short)n; 
                      {frame =arry[i][gameVars[24]].length-1;}
                      setScript(c, frame, 0); 
                  }else {
                	  // Inside a phase the frame is drawn by weight. With {50, 50}, a seed of 70
                	  // gives frame 1.
                	  int frame = pickWeighted( arry[i][gameVars[24]] );
                	  setScript(c, frame, 0);
                  }
                     
            setState (c.aiState, 2);
            if (c.link[0]==-1) {}
            break;

        case 2:
            // Sub-state 4 ends the scripted sequence, and 6 returns to state 0 and leaves the
            // cutscene. Any other sub-state goes back to state 1 to pick the next frame.
            if (c.aiState[1] == 4) {
                runScript(c, player);
                if (c.scriptPos == -1) {
                    c.active = false;
                    if( stageEvents [ stage ] [ gameVars[ 22 ] ] [0] == 1 && stageEvents [ stage ] [ gameVars[ 22 ] ] [ 5 ] == 0  ){
                    queueEvent( 0x86 );
                    }
                }
            }
            if (c.aiState[1] == 6) {
                runScript(c, player);
                
                if (c.scriptPos == -1) {
                    setState(c.aiState, 0);
                    cutscene = false;
                    queueEvent( 0x34 );
                }
            } else {
            runScript(c, player);
            if (c.scriptPos == -1)
                setState(c.aiState, 1);
        }
            break;

        // Close-out of the creature: it is frozen and its slots are emptied. The stage record is
        // then updated, and events are queued once, on the first clear only.
        case 4:
            c.timer = 0;
            c.targetIndex = -1;
            c.interruptible = true;
            if ( stageEvents [ stage ] [ gameVars[ 22 ] ] [ 5 ] == 0 ) {
                if ( stageEvents [ stage ] [ gameVars[ 22 ] ] [ 8 ] == 1 ) {
                    c.dir = 1;
                } else {
                    c.dir = 2;
                }
                setScript(c, 11, 0);
                setupUnit(c, 1);
            } else {
                setScript(c, 10, 0);
            }
            c.alive = true;
            c.hitCount = 0;

            if (c.frameData != null && c.frameData.length > 0) {
                for (	i = 0; i < c.frameData.length; i++) {
                    for (j = 0; j < c.frameData[i].length; j++) {
                        c.frameData[i][j][0] = 0;
                        c.frameCounters[i]--;
                    }
                }
            }


            c.matrix = new int[26][12];

            setState(c.aiState, 2);

            playStageMusic();
            // Flag 0 of the stage record marks it as cleared, so the event chain per type runs
            // once. The ids step by 2 per vars[22].
            if ( stageEvents [ stage ] [ gameVars[ 22 ] ] [ 0 ] == 0 ) {
                stageEvents [ stage ] [ gameVars[ 22 ] ] [ 0 ] = 1;
                switch (type) {
                    case 11:
                        queueEvent( 21 + gameVars[ 22 ] * 2 );
                        break;
                    case 12:
                        queueEvent( 23 + gameVars[ 22 ] * 2 );
                        if ( stageEvents [ stage ] [ gameVars[ 22 ] ] [ 5 ] == 1 ) {
                            queueEvent(101);
                            queueEvent(123);
                        }
                        break;
                    case 13:
                        queueEvent( 25 + gameVars[ 22 ] * 2 );
                        if ( stageEvents [ stage ] [ gameVars[ 22 ] ] [ 5 ] == 1 ) {
                            queueEvent(99);
                            queueEvent(124);
                        }
                        break;
                    case 14:
                        queueEvent( 27 + gameVars[ 22 ] * 2 );
                        if ( stageEvents [ stage ] [ gameVars[ 22 ] ] [ 5 ] == 1 ) {
                            queueEvent(100);
                        }
                        break;
                    case 15:
                        queueEvent( 29 + gameVars[ 22 ] * 2 );
                        if ( stageEvents [ stage ] [ gameVars[ 22 ] ] [ 5 ] == 1 ) {
                            queueEvent(106);
                        }
                        break;
                    case 16:
                        queueEvent( 31 + gameVars[ 22 ] * 2 );
                        break;
                    case 17:
                        queueEvent( 35 + gameVars[ 22 ] * 2 );
                        break;
                    case 18:
                        queueEvent( 39 + gameVars[ 22 ] * 2 );
                        break;
                    case 19:
                        queueEvent( 43 + gameVars[ 22 ] * 2 );
                        break;
                }
            }
            if (  stageEvents [ stage ] [ gameVars[ 22 ] ] [ 6 ] == 0 ) {
                stageEvents [ stage ] [ gameVars[ 22 ] ] [ 6 ]  = 1;
            }
            if ( stageEvents [ stage ] [ gameVars[ 22 ] ] [ 5 ] == 1 ) {
                if (type == 16 || type == 17 || type == 18 || type == 19) {
                    // j turns the stage value into an index of bestTimes, e.g. 11 gives 1. A time
                    // equal to the best also counts as a new record.
                    j = 1 + stageEvents [ stage ] [ gameVars[ 22 ] ] [ 1 ] - 11;
                    if ( elapsed <= bestTimes [ j ] ) {
                        bestTimes [ j ] = elapsed;
                        gameVars[ 63 ] = 1;
                        // 31000 / tickRate turns a fixed duration into a tick count, so the bonus
                        // threshold does not depend on tickRate.
                        if ( elapsed < 31000 / frameDelay ) {
                            switch ( type ) {
                                case 16:
                                    queueEvent(115);
                                    break;
                                case 17:
                                    queueEvent(116);
                                    break;
                                case 18:
                                    queueEvent(117);
                                    break;
                                case 19:
                                    queueEvent(118);
                                    break;
                            }
                        }
                    } else {
                        gameVars[ 63 ] = 0;
                    }
                    gameVars[ 64 ] = 40;
                    queueEvent(98);
                }
            }
            break;

        case 5:
            // Trigger state: the first overlap with the player's trigger box fires once, because
            // activated stays set afterwards.
            if (!(c.activated) && collides( player, c, c.bodyBox, 2 ) > 0) {
                if ( stageEvents [ stage ] [ gameVars[ 22 ] ] [ 0 ] == 0 ) {
                    switch (type) {
                        case 11:
                            queueEvent(20 + gameVars[ 22 ] * 2);
                            break;
                        case 12:
                            queueEvent(22 + gameVars[ 22 ] * 2);
                            break;
                        case 13:
                            queueEvent(24 + gameVars[ 22 ] * 2);
                            break;
                        case 14:
                            queueEvent(26 + gameVars[ 22 ] * 2);
                            break;
                        case 15:
                            queueEvent(28 + gameVars[ 22 ] * 2);
                            break;
                        case 16:
                            queueEvent(30 + gameVars[ 22 ] * 2);
                            break;
                        case 17:
                            queueEvent(34 + gameVars[ 22 ] * 2);
                            break;
                        case 18:
                            queueEvent(38 + gameVars[ 22 ] * 2);
                            break;
                        case 19:
                            queueEvent(42 + gameVars[ 22 ] * 2);
                            break;
                    }
                    c.activated = true;
                    setState(c.aiState, 0);
                } else {
                	
                	int[] morale_case = new int[]{5,7,5,0,6};
                	int level_c = 0;					
                	// The index is species - 11, so only species 11 to 15 fit the five entries.
                	level_c = morale_case[c.state-11];                            	
                    playMusic(level_c, -1);
                    c.activated = true;
                    setState(c.aiState, 0);
                }
            }
            break;

        case 6:
            if ( type == 15 ) {
                setScript(c, 13, 0);
                setState(c.aiState, 2);
            }
            break;
        }
        }
        // elapsed counts ticks only while a type 16 to 19 creature is alive. It is the time
        // compared against bestTimes.
        if ( ( c.toggles[0] == false ) && ( c.frameSet == 16 || c.frameSet == 17 || c.frameSet == 18 || c.frameSet == 19 ) ) {
            elapsed ++;
        }
    }

    // Picks an index at random, each weight being its chance in percent.
    public int pickWeighted(byte[] weights)
    {
        int arg = -1;

        int seed = randomInt(100);
        int offset = 0;

        for(int i=0; i<weights.length; i++)
        {
            if (seed >= offset && seed < offset + weights[i])
            {
                arg = i;
                offset += weights[i];
                break;
            }

            offset += weights[i];
        }

        return arg;
    }

    /**
     * Steps c one speed unit toward waypoint (2, 3). Index 2 of the result is 1 once the actor has
     * arrived or has been clamped at the edge of moveArea. Motion is then reset and all position
     * copies are synced.
     */
    public int[] moveTowards(Actor c)
    {
         int x = c.drawX;
         int y = c.drawY;
         int destX = c.waypoint[2];
         int destY = c.waypoint[3];
         int[] retv = new int[] { 0, 0, 0 };

         int dx = destX - x;
         int dy = destY - y;

         // The direction comes from the draw position, but the arrival test below uses posX/posY.
         int[] vel = velocityToward(dx, dy, c.speeds[0]);

         dx = c.posX - destX;
         dy = c.posY - destY;

         // Arrival is tested on squared distances against speed squared. The actor snaps to the
         // target instead of overshooting it.
         if (dx*dx + dy*dy <= c.speeds[0] * c.speeds[0])
         {
             vel[2] = 1;
             c.posX = destX;
             c.posY = destY;
         }
         else
         {
             c.posX += vel[0];
             c.posY += vel[1];
         }

         c.drawX = c.posX;
         c.drawY = c.posY;

         // Only X is clamped to moveArea (x, width). Touching either edge counts as arrival.
         if (vel[2] != 1)
         {
             if (c.posX <= c.patrolBox[0])
             {
                 c.posX = c.patrolBox[0];
                 vel[2] = 1;
             }
             else if (c.posX >= c.patrolBox[0] + c.patrolBox[2])
             {
                 c.posX = c.patrolBox[0] + c.patrolBox[2];
                 vel[2] = 1;
             }
         }

         if (vel[2] == 1)
         {
             c.drawX = c.posX;
             c.prevX = c.posX;
             c.startX = c.posX;
             c.drawY = c.posY;
             c.prevY = c.posY;
             c.startY = c.posY;
             c.timer = 0;
             c.targetIndex = -1;
             c.lastMotion = c.timer;
         }

         return vel;
    }

    // Splits the speed along (x1, y1); index 2 is set when the distance is zero.
    private int[] velocityToward(long x1, long y1, long velo)
    {
        int [] r = { 0, 0, 0 };

        long dist = x1*x1 + y1*y1;
        int dist2 = isqrt(dist);

        // A zero distance returns no movement and flags arrival, which avoids dividing by zero.
        if (dist2 == 0)
        {
            r[2] = 1;
            return r;
        }

        if (y1 != 0)    { r[0] = (int) (velo * x1 / dist2);  }
        if (x1 != 0)    { r[1] = (int) (velo * y1 / dist2); }
            // Axis-aligned moves skip the division. (v & ~0x7fffffffL) >> 31 is -1 for a negative
            // v and 0 for v in 0..2^31-1. So the result is -velo or +velo, e.g. v=-5 gives -velo.
            if (x1 == 0)
            {
                r[0] = 0;
                r[1] = (int) (velo + 2 * velo * ((y1&~0x7fffffffL) >> 31));
            }
            if (y1 == 0){               
                r[1] = 0;
                r[0] = (int) (velo + 2 * velo * ((x1&~0x7fffffffL) >> 31));
            }
          return r;
        }

    /**
     * Returns 3000 when no hit test ran. A result of 1000 from intersectRect means a hit, and
     * damage is applied only then. The target must be activated, alive, and past its hit cooldown
     * (st[0] >= st[1]).
     */
    private short attackTarget(final Actor c, int hitX, int hitY, int hitLen, int hitWid, int dmgBase, int dmgDisc, int type, int lv)
    {
        short ret = 3000;
        int type1 = c.frameSet & ~0x80;
        boolean flag  = false;
        short[] st = null;

        if (c.health[0] == 0)
            return ret;

        if (type1 == 0)
            st = ((ActorConfig)c).params;
        else
        if (type1 >= 1)
            st = ((Creature)c).params;

        if (st[0] >= st[1] && c.health[0] > 0)
            flag = true;

        if (flag && c.activated)
        {
            // bounds is a shared field. It is read again below only when this call has just filled
            // it.
            this.bounds = getBounds((Unit)c);

        ret = (short)this.rectOverlap(hitX, hitY, hitLen, hitWid, bounds[0], bounds[1], bounds[2], bounds[3], 4);
        }

        if(ret == 1000 && c.activated)
        {
            lastHit = this.intersectRect(hitX, hitY, hitLen, hitWid, bounds[0], bounds[1], bounds[2], bounds[3]);
            applyDamage(c, dmgBase, dmgDisc, type, lv);
            if ( c.frameSet >= 1 && c.frameSet <= 19 ) {
                player.toggles[10] = true;
            }
    }

        return ret;
}

    private void applyDamage(Actor c, int dmgBase, int dmgDisc, int type, int lv)
    {
        short[] st = null;
        int type1 = c.frameSet & ~0x80;
        long temp = 0;

        if (type1 <= 0)
            st = ((ActorConfig)c).params;
        else
        if (type1 >= 1)
            st = ((Creature)c).params;

        c.toggles[12] = false;

        // buffer holds the screen point where the damage numbers are drawn, taken from lastHit.
        buffer = randomPointIn(lastHit);

        gameVars[ 80 ] = cycleValue( gameVars[ 80 ], 1, 0, 1 );
        if ( gameVars[ 5 ] == 0 ) {
            if ( c.frameSet == 0 ) {
                // Base damage scales dmgBase against the target's power[1]. With dmgBase 300 and
                // power[1] 100 it gives 150 - 50 = 100, and dmgDisc 0 then gives 30.
                temp = ( long )( dmgBase * 50 / c.defense[1] ) - 50;
                 if ( dmgDisc == 0 ) {
                     temp = temp * 30 / 100;
                 } else if ( dmgDisc == 3 ) {
                     temp = temp * 1;
                 } else if ( lv >= 11 && lv <= 19 ) {
                     temp = temp * type / 100;
                 }
                 // A floor of 10 keeps weak attacks visible before the random spread is applied.
                 if ( temp < 10 ) {
                     temp = 10;
                 }
                 temp = ( long ) ( 100 + randomSpread( 11 ) ) * temp / 100 ;
                 
                 if ( gameVars[ 22 ] >= 0 ) {
                     // Each phase step (vars[24]) multiplies damage taken by 1.13. Two steps turn
                     // 100 into 112 and then 126.
                     for ( int i = 0; i < gameVars[ 24 ]; i += 1 ) {
                         temp = temp * 113 / 100;
                     }
                 }
                 // The cap of 9999 keeps the drawn number at four digits at most.
                 if ( temp > 9999 ) {
                     temp = 9999;
                 }
                int per_hp = ( int ) temp * 100 / c.health[ 0 ];
                 if ( per_hp < 1 ) {
                     setupSprite( bonusSprite, gameVars[ 80 ],  21, buffer[ 0 ], buffer[ 1 ], c.dir, 26, 1, 1, -1, 0, 1 );
                 } else if ( per_hp >= 1 ) {
                     setupSprite( bonusSprite, gameVars[ 80 ],  19, buffer[ 0 ], buffer[ 1 ], c.dir, 26, 1, 1, -1, 0, 1 );
                 }
             } else if ( c.frameSet >= 1 && c.frameSet <= 19 ) {
                 if ( c.activated ) {
                     int roll = randomInt( 100 );
                     temp = ( long )( dmgBase * 50 / c.defense[1] ) - 50;
                     if ( temp < 10 ) {
                        temp = 10;
                     }
                     if ( dmgDisc ==  2 ) {
                         // A critical hit: the roll is under the job's crit chance. vars[55] acts
                         // as a cooldown so the critical flag vars[1] is raised at most once per
                         // 25 ticks.
                         if ( roll <  jobStats[ player.kind ][ 1 ] ) {
                             // Dividing by 1000000 cancels three percentage factors. With a crit
                             // of 150, weapon power 100 and bonus 0, 100 becomes 150.
                             temp = temp * ( jobStats[ player.kind ][ 2 ] + bonuses[ 1 ] ) * weaponPower[ weaponTable[ player.kind ][ 11 ] ] * ( 100 + bonuses[ 4 ] ) / 1000000;
                           c.toggles[ 12 ] = true;
                             if ( gameVars[ 55 ] ==  0 ) {
                                 gameVars[ 1 ] = 1;
                                 gameVars[ 55 ] = 25;
                             }
                         } else {
                             temp = temp * weaponPower[ weaponTable[ player.kind ][ 11 ] ] * ( 100 + bonuses[ 4 ] ) / 10000;
                         }
                     } else if ( dmgDisc ==  3 ) {
                         temp = temp * 15;
                     } else if ( roll <  jobStats[ player.kind ][ 1 ] ) {
                         temp = temp * ( jobStats[ player.kind ][ 2 ] + bonuses[ 1 ] ) / 100;
                         c.toggles[ 12 ] = true;
                         if ( gameVars[ 55 ] ==  0 ) {
                             gameVars[ 1 ] = 1;
                             gameVars[ 55 ] = 25;
                         }
                     }
                     temp = ( long ) ( 100 + randomSpread( 11 ) ) * temp / 100 ;
                     if ( temp > 9999 ) {
                         temp = 9999;
                     }
                     if ( c.toggles[ 12 ] ) {
                         setupSprite( bonusSprite, gameVars[ 80 ],  20, buffer[ 0 ], buffer[ 1 ], player.drawX <= c.drawX?  1 : 2, 26, 1, 1, -1, 0, 1);
                     } else {
                         setupSprite( bonusSprite, gameVars[ 80 ],  19, buffer[ 0 ], buffer[ 1 ], player.drawX <= c.drawX?  1 : 2, 26, 1, 1, -1, 0, 1);
                     }
                 }
             }
         } else if ( gameVars[ 5 ] ==  1 ) {
             temp = dmgBase;
            setupSprite( bonusSprite, gameVars[ 80 ],  19, buffer[ 0 ], buffer[ 1 ], c.dir, 26, 1, 1, -1, 0, 1);
         }
        // Damage to the player is cut by bonuses[3] percent. Damage dealt heals the player by
        // bonuses[5] percent in HP and half that in mana, capped at the maxima.
        if ( c.frameSet ==  0 ) {
             temp -= ( temp * bonuses[ 3 ] / 100 );
         } else {
              player.health[ 0 ] += ( temp * bonuses[ 5 ] / 100 );
             if ( player.health[ 0 ] > player.health[ 1 ] ) {
                 player.health[ 0 ] = player.health[ 1 ];
             }
              player.mana[ 0 ] += ( temp * bonuses[ 5 ] / 200 );
             if ( player.mana[ 0 ] > player.mana[ 1 ] ) {
                 player.mana[ 0 ] = player.mana[ 1 ];
             }
         }
         // Damage is zeroed during a cutscene, or while a shield timer and vars[44] are both
         // active.
         if ( ( shieldTimers[ 0 ] > 0 && gameVars[ 44 ] > 0 ) || cutscene == true ) {
             temp = 0;
         }
         c.params[ 4 ] = ( short )temp;
         if( c.health[0] > 0 )
         {
             c.health[0] -= c.params[4];
         if( c.health[0] <= 0)
         {
             c.health[0] = 0;
             c.toggles[0] = true;
         }
         }
         // Resetting the timer makes attackTarget skip this actor until st[0] climbs back to
         // st[1]. For the player that takes 15.
         st[0] = 0;
         if ( c.frameSet ==  0 ) {
             drawHitEffect(c, 0, ( int )temp, buffer[ 0 ], buffer[ 1 ] );
         } else if ( c.frameSet >= 1 && c.frameSet <= 19 ) {
             if ( c.toggles[ 12 ] ) {
                 drawHitEffect( c, 1, ( int )temp, buffer[ 0 ], buffer[ 1 ] );
             } else {
                drawHitEffect( c, 0, ( int )temp, buffer[ 0 ], buffer[ 1 ] );
             }
         }
        if(type1 == 0)
        {
            st[1] = 15;
        }
        else
        if(c.health[0] == 0)
        {
            // Experience is reduced when the player outlevels the target: to a tenth at 10 or more
            // levels above, otherwise by 10% per level. Base 100 at 3 levels above gives 70.
            int exp = (c.reward[1] * (100 + bonuses[7]) / 100);
            if(player.level[0]-10 >= c.level[0])
                exp = exp / 10;
            else
            if(player.level[0] >= c.level[0])
                exp = exp * (10 - (player.level[0] - c.level[0])) / 10;
                // At level 25 and above, with stage 6 still unfinished, the kill starts stage 6
                // instead of granting experience.
                if ( player.level[ 0 ] >= 25 && stageData[ 6 ][ 3 ] < stageData[ 6 ][ 2 ] ) {
                    startStage( 6 );
                } else {
                gainExperience(player, exp);
                }
            // kill counter; milestone events fire at 1000 and 5000 kills.
            if(killCount[0] < killCount[1])
            {
                killCount[0]++;
                if(killCount[0] >= 5000)
                    queueEvent(119);
                else
                if(killCount[0] >= 1000)
                    queueEvent(107);
            }

        }
    }

    /**
     * Advances frame within [min, max], wrapping to min, and resets any out-of-range value to min.
     * With speed 4 and range 2 to 21, 20 becomes 2.
     */
    private short cycleValue( short frame, int speed, int min, int max )
    {
        if ( frame >= min && frame <= max )
        {
            frame += speed;

            if ( frame > max )
                frame = (short)min;
        }
        else
        {
            frame = (short)min;
        }
        return frame;
    }

    private void drawHitEffect(Actor c, int type, int dmg, int x, int y)
    {
        short f = 0, f2 = 0;

        // Four effect sprites are laid over the hit point. The frame base rotates so overlapping
        // hits use different slots.
        gameVars[ 81 ] = cycleValue( gameVars[ 81 ], 4, 2, 21 );
        setupSprite(bonusSprite, gameVars[ 81 ] + 0, 25, x, y, 1, 26, 1, 0, -1, 0, 1);
        setupSprite(bonusSprite, gameVars[ 81 ] + 1, 25, x, y, 1, 26, 1, 0, -1, 0, 1);
        setupSprite(bonusSprite, gameVars[ 81 ] + 2, 25, x, y, 1, 26, 1, 0, -1, 0, 1);
        setupSprite(bonusSprite, gameVars[ 81 ] + 3, 25, x, y, 1, 26, 1, 0, -1, 0, 1);

    	int step=8;
    	int wideStep=14;
        int digits = splitTime( dmg );
        int x1 = x;
        if ( type == 0 ) {
            // Digits are centred on x. A normal hit uses frames 25+digit at 8 px spacing, and a
            // critical hit uses frames 35+digit at 14 px.
            x = x1 - ( step >>2) * digits;
            for ( int pos = 0; pos < digits; pos += 1 ) {
                int div = pow10( ( digits ) + 1 - pos );
                int div2 = pow10( ( digits ) - pos );
                f2 = ( short) ( ( dmg % div ) / div2 );
                f  = ( short) ( 25 + f2 );
                setupSprite(bonusSprite, gameVars[ 81 ] + pos, f, x + pos * step, y, 1, 26, 1, 1, -1, 0, 1);
            }
        }
        if ( type == 1 ) {
            x = x1 - ( wideStep >>2) * digits;
            for ( int pos = 0; pos < digits; pos += 1 ) {
                f2 = ( short) ( dmg % pow10( ( digits ) + 1 - pos ) / pow10( ( digits ) - pos ) );
                f = ( short) ( 35 + f2 );
                setupSprite(bonusSprite, gameVars[ 81 ] + pos, f, x + pos * wideStep, y, 1, 26, 1, 1, -1, 0, 1);
            }
        }
    }

    private void drawStatusBar(Actor c, int type, int dmg, int x, int y)
    {
        int digits=0;
        int f = 0;

        // The slot base cycles in steps of 5 within 4 to 18, since each bar uses five consecutive
        // slots.
        c.params[ 6 ] = cycleValue( c.params[ 6 ], 5, 4, 18 );

        if ( type == 0 ) {
            f = 55;
        } else if ( type == 1 ) {
            f = 66;
        }

        setupSprite(c, c.params[ 6 ] + 0, f, x, y, 1, 26, 1, 0, -1, 0, 1);
        setupSprite(c, c.params[ 6 ] + 1, f, x, y, 1, 26, 1, 0, -1, 0, 1);
        setupSprite(c, c.params[ 6 ] + 2, f, x, y, 1, 26, 1, 0, -1, 0, 1);
        setupSprite(c, c.params[ 6 ] + 3, f, x, y, 1, 26, 1, 0, -1, 0, 1);
        setupSprite(c, c.params[ 6 ] + 4, f, x, y, 1, 26, 1, 0, -1, 0, 1);


        int step = 8;
        int labelWidth = 38;
        digits = splitTime( dmg );
        int y1 = digits * step;
        int x1 = x - ( ( y1 >>1) );
        // Digits start after the label and are centred on x by half of the digits' total width.
        int x2 = x1 + ( ( labelWidth + step >>1) );

        setupSprite(c, c.params[ 6 ] + 4, f, x1, y, 1, 26, 1, 1, -1, 0, 1);

        for ( int pos = 0; pos < digits; pos += 1 ) {
            int digit = dmg % pow10( ( digits + 1 ) - pos ) / pow10( digits - pos );
            setupSprite(c, c.params [ 6 ] + pos, f + 1 + digit, x2 + pos * step, y, 1, 26, 1, 1, -1, 0, 1);
        }
    }

    private void gainExperience(ActorConfig c, int val)
    {
        // experience[1] is the amount needed for the next level and is refreshed before any gain.
        int maxExperienceForZeroLevel = experienceNeeded(c.level[0]);
        c.reward[1] = maxExperienceForZeroLevel;
        boolean leveledUp = false;

        if(c.level[0] < c.level[1] )
        {
            if(val > 0)
            {
                if(val > 9999)
                    val = 9999;

                bounds = getBounds((Unit)c);

                drawStatusBar(c, 1, val, bounds[0] + (bounds[2] >> 1) + randomSpread(4) * 12, bounds[1] + 10 + randomSpread(4) * 6);

                c.reward[0] += val;

                // The stats before the level-up are kept in index 2 once, ahead of the first level
                // gained.
                if (c.reward[0] >= maxExperienceForZeroLevel)
                {
                    c.level[2] = c.level[0];
                    c.health[2] = c.health[1];
                    c.mana[2] = c.mana[1];
                    c.defense[2] = c.defense[0];
                    c.attack[2] = c.attack[0];
                }

                // A loop, so a large gain can raise several levels at once. Each level adds 10 HP
                // and 10 mana, and power and armour grow faster at higher levels.
                while(c.reward[0] >= maxExperienceForZeroLevel)
                {
                    c.reward[0] -= maxExperienceForZeroLevel;

                    if(c.level[0] < c.level[1])
                    {
                        c.level[0]++;
                        c.reward[1] = experienceNeeded(c.level[0]);
                        maxExperienceForZeroLevel = experienceNeeded(c.level[0]);

                        c.health[1] += 10;
                        c.mana[1] += 10;

                        c.defense[0] += 2 + c.level[0] / 12;
                        c.attack[0] += 2 + c.level[0] / 6;
                        leveledUp = true;
                        if(flags[0]==0){
                            queueEvent(130);
                        }
                    }
                    }
                }

            // A level-up plays the effect and refills HP and mana.
            if(leveledUp)
            {
                setupSprite(player, 0, 17, 0, 0, player.dir, 26, 1, 1, -1, 1, 1);
                c.health[0] = c.health[1];
                c.mana[0] = c.mana[1];
            }
        }
    }

    /**
     * The threshold grows quadratically: level 5 needs 30 + 5 + 500 = 535.
     */
    public int experienceNeeded(int level)
    {
        return 30 + level + level * level * 20;
    }

    /**
     * func must be 0 to 8. The costs repeat 20, 30, 50 for each group of three.
     */
    private int getUnitCost(int func)
    {
        int[] costs = new int[] { 20, 30, 50, 20, 30, 50, 20, 30, 50 };
        return costs[func];
    }




    Unit bowSprite;
    Unit bonusSprite;
    Unit[] enemies;
    Unit[] effects;


    private void loadArrowSprites()
    {
    	if (arrowData == null){
    		arrowData = GameUtils.loadData("/data/data/arrow.mid");
    	}
        // Three bow slots. Slots with no entry for this stage get frame 0 and are hidden.
        for(int i = 0; i < 3; i++)
        {
            if (i < arrowData[stage][room].length)
            {
                setupSprite(bowSprite, i, arrowData[stage][room][i][2], arrowData[stage][room][i][0]  * 20, arrowData[stage][room][i][1] * 20, 1, 26, 1, 1, -1, 0, 0);
            }
            else
            {
                setupSprite(bowSprite, i, 0, 0, 0, 1, 26, 1, 0, -1, 0, 0);
            }
        }
        // The data is loaded on demand and released after placing, so each call reloads it.
        arrowData = (byte [][][][]) null;
    }
}
