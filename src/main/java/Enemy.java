import javax.microedition.lcdui.Graphics;

/**
 * One enemy of any kind. The type decides the behaviour in update and render, and the constructor
 * sets the first frame, stats and which sprite slots to load.
 */
public final class Enemy
{
	public boolean attacking;
  public boolean hit;
	public boolean visible;

	public int x, y, dy;
  public int facing;
  public int health;
	public int speed;
	public int type;
  public int frame;
  public int deathStage;

  public int actionCount;
  public int idleTicks;
  public int points;

  public int attackSpeed, hitW = 11, hitH = 11, targetX, targetY, targetDy;
	public static int attackWindow, spawnCount, lastSlot;

  public long spawnTime;
  public long lastActionTime;

  public long deathTime;
  public static long frameMs;
  private static int moveStep;
  public boolean dead;
  private long chargeStart;
  public static int idleLimit;

public Enemy(int x, int y, int health, int type) {
  // Every constructor call resets these statics, so all enemies share the values set by the latest
  // one.
  attackWindow = 20;
  frameMs = 200;
  idleLimit = 70;
	visible = true;
	this.x = x;
	this.y = y;
	this.health = health;
	this.type = type;

  frame = 0;
  facing=2;
  if (this.type==2) 
  { frame=2;
    this.health=2;
    //falcon
    points=10;
    loadImageRange(0, 19);
  }
  if (this.type==1) // Demon spawning
  { /*demon*/
    frame=20;
    speed=1;
    points=20;
   for (int i=20;i<38;i++) xform123.bLoadImgEnemy[i]=true;
  }
  
  
  if (this.type==3)   // red stone
  {
    // If the boss sprite is absent, the red stone is created as a blue stone instead.
    if (xform123.ImgEnemy[38]!=null)  // new boss
    {
      frame=38;
      speed=1;
      this.health=2;
      hit=true;
      points=15;
      for (int i=38;i<54;i++) xform123.bLoadImgEnemy[i]=true;
    }
    else
    { this.type=4;
      frame=54;
      hitW-=4;
      points=15;
      for (int i=54;i<55;i++) xform123.bLoadImgEnemy[i]=true;
    }
    
  }
  else if (this.type==4)   // blue stone
  {
    frame=54;
    hitW-=4;
    points=15;
    for (int i=54;i<55;i++) xform123.bLoadImgEnemy[i]=true;
  }  

  if (this.type==5)   // snowman
  {
    frame=55;
    speed=-1;
    points=20;
    for (int i=55;i<63;i++) xform123.bLoadImgEnemy[i]=true;
  }

  if (this.type==6)   // fireman
  {
    frame=63;
    speed=-1;
    points=20;
    for (int i=63;i<71;i++) xform123.bLoadImgEnemy[i]=true;
  }

  if (this.type==7)   // Armageddon Demon
  { this.y=132;
    this.x=0;    
    speed=2;
    dy=1;
    frame=71;
    this.health=45;
    points=2000;
    for (int i=71;i<76;i++) xform123.bLoadImgEnemy[i]=true;
  }

  if (this.type==8)   // fireball
  {
  	frame=73;
  	hitW=5;
    hitH=4;
    points=10;
  }

  if (this.type==10)   // fish
  {
    // type 10
    if (xform123.Game.collisionAt(this.x+22+1,this.y+1)!=0)
      { 
        facing=1;
        frame=77;
        this.x+=10;
      }
      else
      { 
        facing=2;
        frame=78;
      }
    this.health=100; 
    this.points=10000; 
    
  	  loadImageRange(75, 82);
 
  }
  
  if (this.type==9)   // dragon
  {
    // type 9
    if (xform123.Game.collisionAt(this.x,this.y-1)==0)
    { this.y+=10;
      this.targetX=this.x+10; 
      // Dragons spawn in pairs. An even spawn faces left and records its slot, and the next odd
      // spawn faces right and links back to it.
      if (spawnCount%2==1)   // odd draws right
      {
        facing=1;
        frame=82;
        this.x+=10;
        // The right-facing partner writes its x into the left one's attackSpeed. The left dragon
        // uses that as the far end of its beam in update and render.
        GameLoop.enemies[lastSlot].attackSpeed=this.x;
      }
      else
      {
        facing=2; // even left
        frame=81;
        // the next right-facing spawn links to this slot
        lastSlot=GameLoop.enemyCount;
      }      
    }
    else
    {
      if (spawnCount%2==1)   // odd draws right
      {
        facing=1;
        frame=75;
        this.x+=10;
        GameLoop.enemies[lastSlot].attackSpeed=this.x;
      }
      else
      {
        facing=2; // even left
        frame=76;
        // the next right-facing spawn links to this slot
        lastSlot=GameLoop.enemyCount;
      }
    
    
    }
    spawnCount++;
   	this.health=10000;
    this.points=10000;
  
    // nextLong()%1000 lies in -999..999, so this stamp is 1001 to 2999 ms ahead. The first attack
    // then waits 5000 ms past it.
    lastActionTime=System.currentTimeMillis()+xform123.Rnd.nextLong()%1000+2000; // delay before the first attack
  	for (int i=74;i<=82;i++) 
  	{
  	  xform123.bLoadImgEnemy[i]=true;
  	}
  
  }
  
  
  // An offset of -10000 plus -4999..4999 puts spawnTime 5 to 15 s in the past, so enemies spawned
  // together start their walk cycles at different points.
  spawnTime=System.currentTimeMillis()+xform123.Rnd.nextLong()%5000-10000;
  actionCount=0;
}

  // Helper method to load a range of enemy images
  private void loadImageRange(int start, int end) {
    for (int i = start; i <= end; i++) {
      xform123.bLoadImgEnemy[i] = true;
    }
  }

/**
 * Runs one branch per type. A dead enemy is never updated again.
 */
public final void update() {
  if (dead) return;

  // Handle type 10: Fish shooting along its facing direction
  if( type == 10 ) {
    long elapsed = System.currentTimeMillis() - lastActionTime;

    // Start new shot every 5 seconds
    if( elapsed > 5000 && !attacking ) {
      lastActionTime = System.currentTimeMillis();
      attacking = true;
      targetY = y + 6;
      targetDy = 0;

      // Set velocity based on facing direction
      if( facing == 2 ) {
        // The shot starts on the side the fish faces and moves 4 px per tick.
        targetX = x + 7;
        attackSpeed = 4;
      } else {
        attackSpeed = -4;
        targetX = x - 3;
      }
    }

    // Update movement if attacking
    if( attacking ) {
      targetX += attackSpeed;

      // Check collision with terrain
      if( xform123.Game.collisionAt(targetX, targetY) != 0 ) attacking = false;

      // Check collision with player
      if( xform123.len(targetX - Player.posX - 11, targetY - Player.posY - 11) < 100 ) {
        attacking = false;
        Player.health--;
      }

      // Stop after 4 seconds
      if( System.currentTimeMillis() - lastActionTime > 4000 ) attacking = false;
    }
  }

  // Handle type 9: Charged spell attack
  if( type == 9 ) {
    if( !visible ) {
      attacking = false;
      return;
    }

    // Start charge attack every 5 seconds
    if( System.currentTimeMillis() - lastActionTime > 5000 && !attacking && facing == 2 ) {
      lastActionTime = System.currentTimeMillis();
      attacking = true;
      hit = false;
      targetY = y + 6;
      targetDy = 0;
      targetX = x + 7;
    }

    // Check damage after 100ms
    if( attacking ) {
      if( !hit && System.currentTimeMillis() - lastActionTime > 100 ) {
        // The beam spans from targetX to the partner's x held in attackSpeed, widened by 15 px on
        // each side. Setting hit limits one charge to one life.
        if( Player.posX + 11 > targetX - 15 && Player.posX + 11 < attackSpeed + 15 &&
          xform123.abs(Player.posY + 11 - targetY) < 22 ) {
          Player.health--;
          hit = true;
        }
      }

      // Stop charge after 1 second
      if( System.currentTimeMillis() - lastActionTime > 1000 ) attacking = false;
    }
  }

  // Handle type 8: Meteor/fireball falling
  if( type == 8 ) {
    if( y > 308 ) {
      dead = true;
      return;
    }

    y += 3; // Fall speed

    // Check hit with player
    if( xform123.len(x - Player.posX, y - Player.posY) < 200 ) {
      Player.health--;
      dead = true;
    }

    // Animate flame
    frame = 73 + (int)(System.currentTimeMillis() - spawnTime) % 2;
  }

  // Handle type 7: Armageddon Demon - Boss with multiple attack patterns
  if( type == 7 ) {
    // Handle death
    if( health <= 0 ) {
      if( !GameLoop.messageShowing && !dead ) {
        GameLoop.messageText = " ";
        dead = true;
      }
      dead = true;
      return;
    }

    // Vertical movement - bounce up and down
    if( y < 132 ) dy = xform123.abs(xform123.Rnd.nextInt()) % 2 + 1;
    if( y > 154 ) dy = -(xform123.abs(xform123.Rnd.nextInt()) % 2 + 1);

    // Horizontal movement - bounce left and right at the walls
    if( x > 440 ) {
      speed = -2;
      frame = 72; // Face left
      // Each wall bounce calls spawnRow.
      GameLoop.spawnRow();
    }
    if( x < 0 ) {
      speed = 2;
      frame = 71; // Face right
      GameLoop.spawnRow();
    }

    // Update position
    y += dy;
    x += speed;

    // Periodically shoot
    long elapsed = System.currentTimeMillis() - lastActionTime;
    if( elapsed > 5000 && !attacking ) {
      // Don't attack if:
      // - Moving right but player is to the left
      // - Moving left but player is to the right
      if( speed > 0 && Player.posX < x ) return;
      if( speed < 0 && Player.posX > x ) return;

      // Start attack
      targetX = x;
      if( speed > 0 ) targetX += 30; // Offset bullet spawn to right side
      targetY = y + 5;
      // For this type, attackSpeed and targetDy hold the locked target point, not a speed.
      attackSpeed = Player.posX; // Lock onto player position
      targetDy = Player.posY;
      attacking = true;
      // moveStep is static, so every type 7 enemy shares it.
      moveStep = 0;
      lastActionTime = System.currentTimeMillis();
      return;
    }
    // Update attack movement
    if( !attacking ) return;

    // Set horizontal direction
    int dx = -4;
    if( attackSpeed - targetX > 0 ) dx = 4;

    // Step toward the target
    if( moveStep == 0 ) {
      // Calculate diagonal movement options
      int dy = -4;
      if( targetDy - targetY > 0 ) dy = 4;

      // Calculate distances for each movement direction
      int dist1 = xform123.len(targetX + dx - attackSpeed, targetY - targetDy);
      int dist2 = xform123.len(targetX - attackSpeed, targetY + dy - targetDy);
      int dist3 = xform123.len(targetX + dx - attackSpeed, targetY + dy - targetDy);

      // Move diagonally toward target
      if( dist1 > dist2 ) {
        targetY += dy;
        if( dist2 > dist3 ) targetX += dx;
      } else {
        targetX += dx;
        if( dist1 > dist3 ) targetY += dy;
      }
    } else {
      // Continue horizontal movement
      targetX += moveStep;
    }

    // Check hit player
    if( xform123.len(targetX - Player.posX, targetY - Player.posY) < 200 ) {
      Player.health--;
      attacking = false;
    }

    // Near the target: keep flying horizontally
    if( xform123.len(targetX - attackSpeed, targetY - targetDy) < 300 ) {
      // Once moveStep is nonzero, the homing step is skipped. The shot then keeps flying sideways
      // until it hits the player or terrain.
      moveStep = dx;
    }

    // Check terrain collision
    if( xform123.Game.collisionAt(targetX, targetY) != 0 ) {
      attacking = false;
    }

    return;
  }

  // Handle type 5 and 6: Basic patrolling enemies
  if( type == 6 || type == 5 ) {
    if( health <= 0 ) {
      dead = true;
      return;
    }

    // End attack after 6 seconds
    if( System.currentTimeMillis() - lastActionTime > 6000 && attacking ) {
      attacking = false;
    }

    // Start magic attack if player is on the same level
    if( xform123.abs(y - Player.posY) < 10 && !attacking &&
      System.currentTimeMillis() - lastActionTime > 4000 ) {
      lastActionTime = System.currentTimeMillis();
      attacking = true;
      targetX = x + 11;
      targetY = y + 11;
      if( speed < 0 ) {
        attackSpeed = -2;
      } else {
        attackSpeed = 2;
      }
      targetDy = 0;
    }

    // Update magic projectile
    if( attacking ) {
      targetX += attackSpeed;
      targetY += targetDy;

      // Check hit player
      if( xform123.len(targetX - Player.posX - 11, targetY - Player.posY - 11) < 200 ) {
        attacking = false;
        Player.health--;
      }
    }

    actionCount++;
    idleTicks = 0;

    // Track player if too far horizontally
    if( Player.posX - x > 64 ) speed = 1;
    if( Player.posX - x < -64 ) speed = -1;

    // Turn around at walls and check for ground
    if( speed < 0 ) {
      if( xform123.Game.terrainAt(x + speed, y + 5) != 0 || xform123.Game.collisionAt(x + 5, y + 22 + 1) == 0 ) {
        speed = -speed;
        facing = 2;
      }

      // pf runs 0,1,2,1 to give a back-and-forth walk. For example, 650 ms after spawnTime gives
      // 650/200 = 3, which becomes 1.
      int pf = (int)((GameLoop.currentTime - spawnTime) / frameMs) % 4;
      if( pf == 3 ) pf = 1;

      if( type == 5 )
        frame = 55 + pf;
      else
        frame = 63 + pf;
    } else {
      // Moving right
      if( xform123.Game.terrainAt(x + 22 + speed + 5, y + 5) != 0 || xform123.Game.collisionAt(x + 22 - 5, y + 22 + 1) == 0 ) {
        speed = -speed;
        facing = 1;
      }

      int pf = (int)((GameLoop.currentTime - spawnTime) / frameMs) % 4;
      if( pf == 3 ) pf = 1;

      if( type == 5 )
        frame = 58 + pf;
      else
        frame = 66 + pf;
    }

    x += speed;
    return;
  }

  // Handle type 4: Chasing projectile
	if( type == 4 ) {
		idleTicks++;
		if( health <= 0 ) {
			dead = true;
			return;
		}

		// Chase player if within range
		if( xform123.len(x - Player.posX, y - Player.posY) < 10000 ) {
			int distX = x - (Player.posX + 11);
			int distY = y - (Player.posY + 2);

			// Alternate between X and Y movement
			if( idleTicks % 2 == 0 ) {
				if( distX > 0 )
					x--;
				else
					x++;
			} else {
				if( distY > 0 )
					y--;
				else
					y++;
			}

			// Deal damage if too close
			if( xform123.len(x - Player.posX, y - Player.posY) < 300 ) {
				long currentTime = System.currentTimeMillis();
				// Contact costs at most one life every 3000 ms.
				if( currentTime - lastActionTime > 3000 ) {
					lastActionTime = currentTime;
					Player.health--;
				}
			}
		}
		return;
	}

  // Handle type 1: Demon spawning flames
  if( type == 1 ) {
    // Handle death
    if( health <= 0 ) {
      if( xform123.ImgEnemy[35] == null ) {
        dead = true;
        return;
      }
      int baseFrame = 35;

      // When standing still, the death animation faces away from the player's side.
      if( speed < 0 ) baseFrame = 26; // Left facing
      if( speed == 0 ) {
        if( x > Player.posX )
          baseFrame = 26; // Death animation left
        else
          baseFrame = 35; // Death animation right
      }

      // Each frame lasts 200 ms. After 600 ms the frame passes baseFrame+2, is clamped there, and
      // the enemy is marked dead.
      frame = baseFrame + (int)(System.currentTimeMillis() - deathTime) / 200;

      if( frame > baseFrame + 2 ) {
        frame = baseFrame + 2;
        dead = true;
      }

      // deathStage 3 pins the last death frame.
      if( deathStage == 3 ) frame = baseFrame + 2;

      return;
    }

    // Start attack if player is near and on same level
    if( xform123.abs(y - Player.posY) < 17 && speed != 0 ) {
      if( speed < 0 ) {
        // Stop moving if close to player facing left
        if( xform123.abs(x - (Player.posX + 11)) < 10 ) {
          speed = 0;
          lastActionTime = GameLoop.currentTime;
        }
      } else {
        // Stop moving if close to player facing right
        if( xform123.abs(x + 22 - (Player.posX + 11)) < 10 ) {
          speed = 0;
          lastActionTime = GameLoop.currentTime;
        }
      }
    }

    // Show attacking animation and count down to attack
    if( speed == 0 ) {
      // Show attack animation before firing
      if( Player.posX < x ) {
        // With frameMs 200, this cycles three frames, each shown for 400 ms.
        frame = 20 + (int)((GameLoop.currentTime - lastActionTime) / (frameMs * 2)) % 3;
      } else {
        frame = 29 + (int)((GameLoop.currentTime - lastActionTime) / (frameMs * 2)) % 3;
      }

      // Fire flames after 6 frames
      if( GameLoop.currentTime - lastActionTime > frameMs * 6 ) {
        // Check hit player
        if( x > Player.posX ) {
          if( xform123.len(x - (Player.posX + 11), y - Player.posY) < 200 ) {
            Player.health--;
          }
        } else if( xform123.len(x + 22 - (Player.posX + 11), y - Player.posY) < 200 ) {
          Player.health--;
        }

        // Resetting the timer here means a player who stays close is hit again every 1200 ms.
        lastActionTime = GameLoop.currentTime;

        // Update direction and continue moving
        if( Player.posX + 11 < x ) {
          speed = -1; // Face left
        } else {
          speed = 1; // Face right
        }
      }
      return;
    }

    // Normal walking movement
    actionCount++;
    idleTicks = 0;

    // Face the player without moving
    if( hit ) {
      if( x + 11 > Player.posX ) {
        facing = 2;
      } else {
        facing = 1;
      }
      return;
    }

    // Animate walking animation
    if( speed < 0 ) {
      boolean changeDirection = false;

      if( xform123.Game.terrainAt(x + speed, y + 5) != 0 )
        changeDirection = true;

      if( xform123.Game.collisionAt(x + 5, y + 22 + 1) != 1 )
        changeDirection = true;

      if( changeDirection ) {
        speed = -speed;
        facing = 2;
      }

      int pf = (int)((GameLoop.currentTime - spawnTime) / frameMs) % 4;
      if( pf == 3 ) pf = 1;
      frame = 23 + pf;
    } else {
      boolean changeDirection = false;

      if( xform123.Game.terrainAt(x + 22, y + 5) != 0 )
        changeDirection = true;

      if( xform123.Game.collisionAt(x + 22 - 5, y + 22) == 0 )
        changeDirection = true;

      if( changeDirection ) {
        speed = -speed;
        facing = 1;
      }

      int pf = (int)((GameLoop.currentTime - spawnTime) / frameMs) % 4;
      if( pf == 3 ) pf = 1;
      frame = 32 + pf;
    }

    x += speed;
    return;
  }

  // Handle type 3: Demon calling lightning on the player
  if( type == 3 ) {
    // Handle death
    if( health <= 0 ) {
			if( xform123.ImgEnemy[44] == null )
      {
				dead = true;
				return;
      }
			
      frame = 44 + (int)(System.currentTimeMillis() - deathTime) / 200;
      if( frame > 46 ) {
        frame = 46;
				dead = true;
      }

			if( deathStage == 3 ) frame = 46;
			
      return;
		}
	
  // Start attack if player is near and on same level
    if( xform123.abs(y - Player.posY) < 10 && speed != 0 &&
      !attacking && hit ) {
      speed = 0;
      chargeStart = GameLoop.currentTime;
      lastActionTime = GameLoop.currentTime + 10000000; // Prevent double firing
      targetX = Player.posX + 11; // Lock onto player position
      hit = false;
    }

    // Show attacking animation before firing
    if( !attacking && speed == 0 ) {
      // Select animation frame based on player position
      if( Player.posX < x ) {
        // Two frames alternate every 800 ms, and the strike fires once 1600 ms have passed since
        // chargeStart.
        frame = 39 + (int)((GameLoop.currentTime - chargeStart) / (frameMs * 4)) % 2;
      } else {
        frame = 48 + (int)((GameLoop.currentTime - chargeStart) / (frameMs * 4)) % 2;
      }

      // Fire projectile after 8 frames
      if( GameLoop.currentTime - chargeStart > frameMs * 8 ) {
        // Face the player
        if( Player.posX + 11 < x ) {
          speed = -1;
        } else {
          speed = 1;
        }

        // This stamp starts the 500 ms damage delay and the 1000 ms strike length checked in
        // render.
        lastActionTime = GameLoop.currentTime;
        attacking = true;
      }
      return;
    }

    // Normal walking movement
    actionCount++;
    idleTicks = 0;

    // Show walking animation
    if( speed < 0 ) {
      boolean changeDirection = false;

      if( xform123.Game.terrainAt(x + speed, y + 5) != 0 ) changeDirection = true;
      if( xform123.Game.collisionAt(x + 5, y + 22 + 1) == 0 ) changeDirection = true;

      if( changeDirection ) {
        speed = -speed;
        facing = 2;
      }

      int pf = (int)((GameLoop.currentTime - spawnTime) / frameMs) % 4;
      if( pf == 3 ) pf = 1;
      frame = 41 + pf;
    } else {
      boolean changeDirection = false;

      if( xform123.Game.terrainAt(x + 22 + speed + 5, y + 5) != 0 ) changeDirection = true;
      if( xform123.Game.collisionAt(x + 22 - 5, y + 22 + 1) == 0 ) changeDirection = true;

      if( changeDirection ) {
        speed = -speed;
        facing = 1;
      }

      int pf = (int)((GameLoop.currentTime - spawnTime) / frameMs) % 4;
      if( pf == 3 ) pf = 1;
      frame = 51 + pf;
    }

    x += speed;
    return;
  }

  // Handle type 2: Enemy throwing projectiles
  if( type == 2 ) {
    // Set frame from facing direction
    if( x < Player.posX ) {
      if( idleTicks < attackWindow )
        frame = 1 + idleTicks * 3 / attackWindow * 2; // Right facing
      else
        frame = 1; // Right facing
    } else {
      if( idleTicks < attackWindow )
        frame = idleTicks * 3 / attackWindow * 2; // Left facing
      else
        frame = 0; // Left facing
    }

    // Handle death
    if( health <= 0 ) {
			if( xform123.ImgEnemy[14] == null )
      {
				dead = true;
				return;
      }
			
			int baseFrame = 14;
			
      if( x < Player.posX ) baseFrame = 17; // Right facing

      frame = baseFrame + (int)(System.currentTimeMillis() - deathTime) / 200;
      if( frame > baseFrame + 2 ) {
        frame = baseFrame + 2;
        dead = true;
      }

      if( deathStage == 3 ) {
        frame = baseFrame + 2;
      }
    } else {
      tickAttack();
    }

    actionCount++;
    return;
  }
}

  /**
   * This is the throw cycle for type 2. The enemy waits until idleTicks passes idleLimit, throws,
   * and resets idleTicks to 0. The shot can hit only after idleTicks passes attackWindow-5, and it
   * expires once idleTicks passes idleLimit again.
   */
  public final void tickAttack() {
    if( !attacking ) {
      if( idleTicks > idleLimit ) {
        // The equality test avoids division by zero. Otherwise the result is +4 or -4 toward the
        // player.
        if( x == Player.posX )
          attackSpeed = 0;
        else
          attackSpeed = 4 * (Player.posX - x) / xform123.abs(x - Player.posX);

        targetDy = 0;
        targetX = x + 11 + attackSpeed;
        targetY = y + 11 - 3;
        idleTicks = 0;
        attacking = true;
      }
    } else {
      if( idleTicks > attackWindow - 5 ) {
        // Check hit player
        int hitRangePoints = 2;
        // The hit box is shrunk by 2 px on each side horizontally.
        if( targetX > Player.posX + Player.hitLeft + hitRangePoints &&
          targetX < Player.posX + Player.hitRight - hitRangePoints && attacking &&
          targetY >= Player.posY + Player.hitTop && targetY <= Player.posY + Player.hitBottom ) {
          Player.health--;
          attacking = false;
        }

        // Stop attack after window expires
        if( idleTicks > idleLimit ) attacking = false;
      }
    }
    idleTicks++;
  }

  /**
   * Besides drawing, this advances the type 2 projectile and applies lightning damage, so it
   * changes state on every draw.
   */
  public final void render(Graphics graph, int offsetX, int offsetY) {
    // Draw main enemy sprite
    graph.drawImage(xform123.ImgEnemy[frame], x + offsetX, y + offsetY, xform123.LEFTTOP);

    // Draw armageddon projectile
    if( attacking && !dead && type == 7 ) {
      // The projectile frame alternates with the parity of the elapsed milliseconds.
      int pf = (int)(System.currentTimeMillis() - spawnTime) % 2;
      graph.drawImage(xform123.ImgEnemy[73 + pf], targetX + offsetX, targetY + offsetY, xform123.HCENTERVCENTER);
      return;
    }

    // Draw fish projectile
    if( attacking && !dead && type == 10 ) {
      if( attackSpeed < 0 ) {
        graph.drawImage(xform123.ImgEnemy[79], targetX + offsetX, targetY + offsetY, xform123.HCENTERVCENTER);
      } else {
        graph.drawImage(xform123.ImgEnemy[80], targetX + offsetX, targetY + offsetY, xform123.HCENTERVCENTER);
      }
    }

    // Draw fire breath attack
    if( attacking && !dead && type == 9 && facing == 2 ) {
      // This return skips every effect drawn after the beam.
      if( !visible ) return;
      graph.setColor(0x8888ff);
      int lx = targetX + 3;
      int ly = targetY + xform123.abs(xform123.Rnd.nextInt()) % 4 - 2;
      int sw = 0;

      // Segments are 10 to 19 px long, and the last one is clipped to end at attackSpeed. Nothing
      // is drawn when attackSpeed is not past targetX+3.
      while( lx < attackSpeed ) {
        sw = 10;
        sw += xform123.abs(xform123.Rnd.nextInt()) % 10;
        if( lx + sw > attackSpeed ) sw = attackSpeed - lx;

        // nextInt()%4 can be negative, so the offset runs from -3 to 3.
        int ly2 = targetY + xform123.Rnd.nextInt() % 4;

        graph.drawLine(offsetX + lx, offsetY + ly, offsetX + lx + sw, offsetY + ly2);
        ly = ly2;
        lx += sw;
      }
    }

    // Draw patrolling enemy magic projectile
    if( attacking && idleTicks >= attackWindow - 5 && !dead ) {
      if( type == 2 ) {
        // The shot advances once per drawn frame here, not in update.
        targetX += attackSpeed;
        targetY += targetDy;

        // Stop at terrain collision
        if( xform123.Game.collisionAt(targetX, targetY) != 0 ) {
          attacking = false;
          return;
        }

        if( attackSpeed < 0 ) {
          graph.drawImage(xform123.ImgEnemy[6], targetX + offsetX, targetY + offsetY, xform123.HCENTERVCENTER);
        } else {
          graph.drawImage(xform123.ImgEnemy[7], targetX + offsetX, targetY + offsetY, xform123.HCENTERVCENTER);
        }
      }
    }

    // Draw type 6/5 projectile
    if( attacking && !dead && (type == 6 || type == 5) ) {
      if( xform123.Game.collisionAt(targetX, targetY) != 0 ) {
        attacking = false;
      } else {
        int c = 61;
        if( type == 6 ) c = 69;
        // The projectile sprite switches once per second.
        final int time = (int)(System.currentTimeMillis() / 1000 % 2);
        c += time;
        graph.drawImage(xform123.ImgEnemy[c], targetX + offsetX, targetY + offsetY, xform123.HCENTERVCENTER);
      }
    }

    // Draw lightning attack effect
    if( attacking && !dead && type == 3 ) {
      graph.setColor(0xff);
      int lx = targetX;
      int lh = 0;
      int ly = 0;

      // The bolt runs from the top of the map to 22 px per map row, in segments of 10 to 29 px.
      // Each x stays within 7 px of targetX.
      while( ly < xform123.SIZE_TILE * GameLoop.mapHeight ) {
        lh = 10;
        lh += xform123.abs(xform123.Rnd.nextInt()) % 20;

        final int lx2 = targetX + xform123.Rnd.nextInt() % 8;

        graph.drawLine(offsetX + lx, offsetY + ly, offsetX + lx2, offsetY + ly + lh);
        lx = lx2;
        ly += lh;
      }

      // hit allows at most one life to be lost per strike.
      if( System.currentTimeMillis() - lastActionTime > 500 && !hit ) {
        if( xform123.abs(Player.posX + 11 - targetX) < 11 ) {
          Player.health--;
          hit = true;
        }
      }

      // Setting hit here re-arms the next charge in update.
      if( System.currentTimeMillis() - lastActionTime > 1000 ) {
        hit = true;
        attacking = false;
      }
    }
  }
}
