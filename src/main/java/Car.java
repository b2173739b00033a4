/*
 * Simulates one road vehicle, either player driven or scripted, and draws it along with a particle
 * effect. Each call to updateWithInput cuts the elapsed time into steps of at most 100 and runs
 * simulate once per step. Each step advances the particles and samples the track bounds at posY
 * through computeBounds. It then derives the lean, sets a target speed from the gear or the cruise
 * speed, and integrates speed, heading, sideways and vertical position before clamping the car
 * onto the road and spawning sparks or smoke. render picks a sprite from the lean, or from the
 * depth for preview cars, and then draws the particles. The particle arrays are static, so every
 * instance shares one 30-slot ring and its two flags.
 */
import javax.microedition.lcdui.Graphics;

public class Car extends SceneObject {
	/**
	 * Bound on turnRate, applied while steering, after the push from other cars, and on wall
	 * contact.
	 */
	private static final int MAX_LEAN = 12288; 	// maximum steering lean
	/**
	 * Multiplied by delta and shifted right by 10, so a 100-unit step changes turnRate by 6400, a
	 * little over half of MAX_LEAN.
	 */
	private static final int LEAN_RATE = 65536; 			// rate of steering

	/**
	 * Length of the static particle ring; spawnSparks wraps particleIndex back to 0 on reaching
	 * it, so new particles overwrite the oldest slots.
	 */
	private static final int MAX_PARTICLES = 30;	// size of the shared particle pool

	public static Car create(RoadRenderer track, Frame[] sprites) {
		return new Car(track, sprites);
	}

    /**
     * Builds a scripted preview car that follows laneOffset at a fixed cruise speed and moves
     * toward lower posY when forward is false.
     */
    public static Car createScripted(RoadRenderer track, Frame[] sprites, int laneOffset, boolean forward) {
        return new Car(track, sprites, laneOffset, forward);
    }

	private RoadRenderer track;
	public Frame sprites[];					// car sprites

	public boolean braking;					// hitting the brake
	public boolean forward = true;  				// driving direction of a scripted car
    public boolean ahead;

	/**
	 * Half the first sprite's worldHeight; it is added to the ground height to get the resting
	 * posZ.
	 */
	public int wheelOffset;				// car height offset from ground
	public int climbRate;               // climb/fall rate

	/**
	 * Zero whenever the car rests on the ground; it is also handed to drawShadow.
	 */
	public int airGap;						// current distance from ground

	public int turnRate;                  // steering lean
	public int externalPush;        // turning action from other cars
	/**
	 * Clamped to plus or minus 327680, which is 80 degrees, but only while the car is moving.
	 */
	public int heading;                      // current heading, degrees * 4096
	public int headingDegrees;               // the heading in whole degrees

	/**
	 * Ranges from 0 to 5; each gear sets targetSpeed to that many fifths of 102400, so gear 3
	 * gives 61440.
	 */
	public int gear;
	/**
	 * Remembers the last shift direction, so holding a gear key repeats only after shiftTimer
	 * passes 400.
	 */
	private int shiftDir;
	private int shiftTimer;

	private boolean touchingGround;
	/**
	 * When set while on the ground and below 102400, the car decelerates instead of accelerating.
	 */
	private boolean locked;

	/**
	 * Set to 4000 by catchFire and counted down each step; while it is positive, expired particles
	 * respawn as fire.
	 */
	public int burnTimer;
	/**
	 * Set to -1 by reset; the player's brake input locks the wheels only while lane is -1.
	 */
	public int lane;

	public Object owner;

    public Car linkedVehicle;

    public boolean isScripted;
    public boolean driving;

    public boolean isPreview;

    /**
     * Lateral target for scripted cars; it is multiplied by the usable road width and shifted
     * right by 13.
     */
    public int laneOffset;
    public int cruiseSpeed;

	/**
	 * For the player car, posX is rebuilt every step as trackCenter plus this value, so the car
	 * follows the road's bends.
	 */
	public int sideOffset; 				// offset from the road's centre line

	/**
	 * These accumulate speed gained (slipLeft) and speed lost (slipRight); every 682 units emits
	 * one smoke particle.
	 */
	private int slipLeft, slipRight;		// vars for tire screeching

	public int driveTime;					// accumulated simulation time

    /**
     * The player car starts with driving false, so steering and gears do nothing until driving is
     * set elsewhere.
     */
    private Car(RoadRenderer track, Frame[] sprites) {
        setTrack(track, sprites);
        isPreview = false;
        isScripted = false;
    }

    private Car(RoadRenderer track, Frame[] sprites, int laneOffset, boolean forward) {
        // constructor for stage select cars
        setTrack(track, sprites);
        isPreview = true;
        isScripted = true;
        this.laneOffset = laneOffset;
        cruiseSpeed = 102400;
        this.forward = forward;
    }

    private void setTrack(RoadRenderer track, Frame[] sprites) {
        this.track = track;
        this.sprites = sprites;
        // Reads sprites[0], so the array must be non-empty and its first entry non-null.
        wheelOffset = this.sprites[0].worldHeight >> 1;

        reset(0, 0, 0);
    }

    /**
     * Arguments come in the order x, height, distance along the track. Motion, gear, fire and slip
     * state are cleared, and the previous position is made equal to the new one. turnRate, driving
     * and cooldown keep their values.
     */
    public void reset(int posx, int posz, int posy){
        targetSpeed = 0;
        speed = 0;
        locked = false;
        touchingGround = true;
        heading = 0;
        headingDegrees = 0;
        active = true;
        posX = prevX = posx;
        posY = prevY = posy;
        posZ = prevZ = posz;
        shiftDir = 0;
        gear = 0;
        climbRate = 0;
        airGap = 0;
        lane = -1;
        linkedVehicle = null;
        burnTimer = 0;
        sideOffset = 0;
        slipLeft = slipRight = 0;
    }

	public void update(int dt) {
		updateWithInput(dt, null);
	}

	/**
	 * input may be null only for scripted cars, because every read of input sits in a branch or
	 * stage that scripted cars never reach.
	 */
	public void updateWithInput(int timeDelta, Input input) {
		int delta;
		// The previous position is saved once per call, before all the substeps, not per step.
		prevX = posX; prevY = posY; prevZ = posZ;

		// simulate in steps of at most 100
		while (timeDelta >= 100) { delta = 100; simulate(delta, input); timeDelta -= delta; }
		// Runs the remainder as one step: a time of 250 runs as 100, 100 and then 50 here, and
		// zero or negative time runs no step at all.
		if (timeDelta > 0) {delta = timeDelta; simulate(delta, input); }
	}

	private static final int NORMAL_TURN = LEAN_RATE;        // normal turn rate

	private void simulate(int delta, Input input) {
		int lastSpeed = speed;

		int headingPull = 0;

		driveTime += delta;
		shiftTimer += delta;

        // Particles advance before the car moves, using the same step length.
        updateParticles(delta);

		// compute the bounds of the track at the car's position and store for later
		computeBounds();

		// Tangent of the heading; scripted steering compares it with the track slope curveValue.
		int bend = FixedMath.tangent(heading);	// amount to exit curve angle
		int centerDiff, bendDiff;

		// check if computer controlled
		if (isScripted) {
            if (driving){
                // The target x is trackCenter plus laneOffset times (trackWidth - 5324), shifted
                // right by 13. For example, laneOffset 4096 on a 21324-wide road lands 8000 right
                // of centre.
                centerDiff = (trackCenter + ((laneOffset * (trackWidth - 5324)) >> 13)) - posX;
                bendDiff = curveValue - bend;
                // Lean grows with speed (speed >> 12) and with both the sideways error and the
                // heading mismatch, the mismatch weighted 15 times.
                turnRate = (speed >> 12) * (centerDiff + (bendDiff * 15)) / 25;
            }
            else{
                turnRate = 0;
            }
		}
		else {
			// Steering input counts only while driving; otherwise the coasting branch below runs.
			if (input.steerLeft && driving) {
				// clamp maximum turn lean
				turnRate -= NORMAL_TURN * delta >> 10;
				if (turnRate < -MAX_LEAN) turnRate = -MAX_LEAN;
			} else if (input.steerRight && driving) {
				// clamp maximum turn lean
				turnRate += NORMAL_TURN * delta >> 10;
				if (turnRate > MAX_LEAN) turnRate = MAX_LEAN;
			} else {

				// pull the heading back toward the angle of the curve
				headingPull = (FixedMath.atan(curveValue) * 46080 / 12868) << 4;
				// headingPull becomes the gap between the scaled curve angle and the current
				// heading. One eighth of that gap is applied each step, and the value is reused
				// below to push sideOffset.
				headingPull -= heading;
				heading += headingPull >> 3;

				// recover from turn lean
				if (turnRate > 0) { turnRate -= NORMAL_TURN * delta >> 10; if (turnRate < 0) turnRate = 0; }
				// Lean decays at the same rate that steering builds it and stops at zero instead
				// of overshooting.
				if (turnRate < 0) { turnRate += NORMAL_TURN * delta >> 10; if (turnRate > 0) turnRate = 0; }
			}
		}

		// add effect from other cars
		if (cooldown > 0) turnRate += externalPush;

		// clamp max lean
		if (turnRate > MAX_LEAN) {
			// This clamp comes after the push from other cars, so that push cannot exceed the lean
			// bound.
			turnRate = MAX_LEAN;
		} else if (turnRate < -MAX_LEAN) {
			turnRate = -MAX_LEAN;
		}

		// update engine torque
        if (driving){
            if (isScripted) {
                // Scripted cars always aim for cruiseSpeed, which is 102400 for those built by
                // createScripted.
                this.targetSpeed = cruiseSpeed;
            }
            else{
                if (input.gearUp) {
                    // A shift in a new direction happens at once; repeating the same direction
                    // requires shiftTimer to exceed 400.
                    if ((shiftDir != 1) || (shiftTimer > 400)) {
                        if (gear < 5)
                        {
                            gear++;
                            shiftDir = 1;
                            // For example, gear 2 gives 40960.
                            this.targetSpeed = (102400 * gear) / 5;
                            shiftTimer = 0;
                        }
                    }
                } else if (input.gearDown) {
                    if ((shiftDir != -1) || (shiftTimer > 400)) {
                        if (gear > 0)
                        {
                            gear--;
                            shiftDir = -1;
                            this.targetSpeed = (102400 * gear) / 5;
                            shiftTimer = 0;
                        }
                    }
                } else {
                    // Releasing both keys clears shiftDir, so the next press shifts immediately.
                    shiftDir = 0;
                }
            }

            // Keeps targetSpeed within 0 to 102400.
            if (this.targetSpeed < 0) this.targetSpeed = 0;
            else if (this.targetSpeed > 102400) this.targetSpeed = 102400;
        }

		if (isScripted){
			// A scripted car locks only while burning and while bit 0 of Main.instance.keyState is
			// set.
			locked = (burnTimer > 0 && (Main.instance.keyState & 1) == 1);
        }
		else{
            // The player car locks when braking while driving on lane -1, when braking is set
            // while not driving, or when targetSpeed is zero, as in gear 0.
            locked = driving && (input.brake && lane == -1) || (!driving && braking) || (this.targetSpeed == 0);
        }

		// Past the end of the track the wheels always lock.
		locked |= posY > track.getTrackLength();
		
		int velocity = this.speed;
		
		// if the game state is running, update location
		if (delta >= 0) {
			// posZ before this step, used to measure the climb.
			int lastDepth = posZ;											// saved for calculating climb rate

			int acceleration = 0;

			// Locked wheels on the ground decelerate at 106496 unless already at 102400. Otherwise
			// the car accelerates at 131072 while below targetSpeed, and an airborne car gets
			// neither.
			if ((touchingGround && locked) && (velocity < 102400))
				acceleration -= 106496;
			else if (touchingGround && (velocity < this.targetSpeed)) acceleration += 131072;

			if (velocity > 4096) {

                // The slope is shifted right by 3 and clamped to plus or minus 4096, so the grade
                // term stays within plus or minus 53248.
                int slopeGrade = track.heightCurve.slope(posY) >> 3;
                if (slopeGrade < -4096) slopeGrade = -4096;
                else if (slopeGrade > 4096) slopeGrade = 4096;

				acceleration -= 13 * slopeGrade;
			}

			// drag
			acceleration -= (velocity * 4096) >> 12;
 
			if (velocity > 0) {
				
				// The heading changes only while the car is moving.
				heading += turnRate;							// follow the car's turning angle
				if (heading > 327680) heading = 327680;
				else if (heading < -327680) heading = -327680;
			}
			
			// The arithmetic shift rounds down, so a heading of -1 gives -1 degree.
			headingDegrees = heading >> 12;
			
			// top speed
			int maximum = 102400;
			
			// calculate the new speed
			int newSpeed;
			// For example, from rest with acceleration 131072 and delta 100, the new speed is
			// 12800.
			newSpeed = velocity + (acceleration * delta >> 10);

			// clamp the speed
			if (newSpeed < 0) newSpeed = 0;
			else if (newSpeed > maximum) newSpeed = maximum;
			
			// cosine of the clamped heading, used to normalise the movement
			int clampedDegrees = headingDegrees;
			// Clamping to 70 degrees keeps the cosine divisor well away from zero.
			if (clampedDegrees < -70) clampedDegrees = -70;
			else if (clampedDegrees > 70) clampedDegrees = 70;
			
			int cosClamped = FixedMath.cosine(clampedDegrees << 12);
		
			// ease the speed toward the calculated one
			if (cooldown > 0) {
				// Speed moves 409/4096, about 10%, toward newSpeed during a cooldown and
				// 1365/4096, about a third, otherwise.
				speed = speed * 3687 + newSpeed * 409 >> 12;
				// cooldown is counted down only here.
				cooldown -= delta;	
			} else {
				speed = speed * 2731 + newSpeed * 1365 >> 12;
			}

			int cosHeading = FixedMath.cosine(headingDegrees << 12);
			
			// update the car's location
			int forwardStep = (speed * delta >> 10) * cosHeading / cosClamped;
			// Both steps divide by cosClamped, so within 70 degrees the forward step equals speed
			// * delta >> 10 and the side step is that times the tangent.
			int sideStep = (speed * delta >> 10) * FixedMath.sine(headingDegrees << 12) / cosClamped;

            // Scripted cars with forward false drive toward lower posY.
            if (isScripted && !forward)
                posY -= forwardStep;
            else
                posY += forwardStep;

			// simulate handling
			if (isScripted)
				posX += sideStep;
			else{
                // turnMult is 256 at speed 32768 and above and scales linearly below that; speed
                // 16384 gives 128.
                int turnMult = 256;

                if (speed < 32768)
                    turnMult = (speed * turnMult) / 32768;

                // steering has more grip near the ground
                if (track.heightCurve.sample(posY) >= posZ - 4096){
                    sideOffset += ((turnRate >> 3) * turnMult) >> 8;
                }
                else{
                    sideOffset += ((turnRate >> 4) * turnMult) >> 8;
                }

                // headingPull is zero while a steering key applies, so this term acts only when
                // the car is coasting.
                sideOffset -= (((((FixedMath.sine(headingPull)) * delta * 3)) >> 8) * turnMult) >> 8;

                // trackCenter here is the value sampled at the start of the step, before posY
                // moved.
                posX = trackCenter + sideOffset;
            }
			// simulate climb rate on slopes
			int oldAirGap = airGap;
			// climbRate carries the vertical motion between steps.
			posZ += (climbRate * delta >> 10);

			// update the car's distance from the ground
			int groundDistance = track.heightCurve.sample(posY) + wheelOffset;
			// A negative gap means the car has sunk below the ground.
			airGap = posZ - groundDistance;

			// clamp car to the ground
			touchingGround = false;
			// Landing snaps posZ to the ground and marks the car as grounded.
			if (airGap <= 0) {
				airGap = 0;
				posZ = groundDistance;
				touchingGround = true;
			}
			
			// update climb rate if the car is driving on a slope
			if ( (forwardStep > 0) && (delta > 0) && (airGap == 0) ){
				// Vertical rise per 1024 time units; a rise of 512 over delta 100 gives 5242.
				int landSpeed = ((posZ - lastDepth << 10) / delta);
				// While already grounded the measured rate is taken as is; on landing it replaces
				// climbRate only if it is positive and larger.
				if ( (oldAirGap == 0) || ((landSpeed > climbRate) && (landSpeed > 0) ) )
					climbRate = landSpeed; // smooths out landings
			}
			
			// Gravity: a step of 100 subtracts 10400.
			climbRate -= (53248 * delta >> 9);
			
			// The bounds are recomputed because posX and posY have moved.
			computeBounds();		// recalculate the car's surroundings.
			// wallLean is how far the car is beyond the road edges past a 20480 margin. An
			// edgeOffset of 25000 pulls the car back by 4520, and an edgeOffset of 0 gives no
			// push.
			int wallLean = edgeOffset > 0 ? edgeOffset - 20480 : -20480 - edgeOffset;
			if (wallLean > 0) posX -= edgeOffset > 0 ? wallLean : -wallLean;
		}

		if (isScripted){
			// if scripted car, limit x
            if (forward){
                // Forward scripted cars stay at least 7986 right of centre, and backward ones at
                // least 7986 left of it.
                if (posX < trackCenter + 7986){
                    posX = trackCenter + 7986;
                }
            }
            else{
                if (posX > trackCenter - 7986){
                    posX = trackCenter - 7986;
                }
            }
        }

		// constrain the car to the road
		int constrainLeft = trackCenter - trackWidth / 2 + 5324;
		// Each limit lies half the road width minus 5324 from the centre.
		int constrainRight = trackCenter + trackWidth / 2 - 5324;
		
		// At the left limit the car is snapped back, sideOffset is resynced, and the lean is
		// pushed right.
		if (posX < constrainLeft) {
			posX = constrainLeft;
			sideOffset = posX - trackCenter;

			turnRate += NORMAL_TURN * delta >> 10;
			if (turnRate > MAX_LEAN) turnRate = MAX_LEAN;
			
			// Above 34133 the player car loses half the excess; a speed of 80000 drops to 57067.
			if ( (!isScripted) && (this.speed > 34133) ){
				// sparks and traction
				if (touchingGround) spawnSparks(-16246, -16246, posY - 4640*3/4, 5, (byte)1, 2);
				this.speed -= ((this.speed - 34133) >> 1);
			}
		} else if (posX > constrainRight) {
			posX = constrainRight;
			sideOffset = posX - trackCenter;

			turnRate -= NORMAL_TURN * delta >> 10;
			if (turnRate < -MAX_LEAN) turnRate = -MAX_LEAN;
			
			if ( (!isScripted) && (this.speed > 34133) ){
				// sparks and traction
				this.speed -= (this.speed - 34133) >> 1;
				// Sparks appear on the right side for contact with the right wall.
				if (touchingGround) spawnSparks(16245, -16246, posY - 4640*3/4, 5, (byte)1, 2);
			}
		}
		
		// decrease the burning time
		if (burnTimer > 0) burnTimer -= delta;		
		
		// scripted cars spawn no tire smoke
		if (isScripted) return;
		
		// update sparks only if touching ground
		if (!touchingGround) return;
		
		// Uses the speed at the start of this step.
		int delV = this.speed - lastSpeed;
		
		// if just accelerating or decelerating
		if ((delV > 1024) && (input.gearUp)|| 
			(delV < -512) && (input.gearDown) ) {

			int particleMeter;
			// Speed gains go to slipLeft and speed losses to slipRight.
			if (delV > 0) slipLeft += delV;
			else slipRight -= delV;
			
			// With a delV of 1500, slipLeft emits two particles and keeps a remainder of 136.
			particleMeter = 682;
			
			while ( (slipLeft > particleMeter) || (slipRight > particleMeter) ) {
				
				int spx;
				// The side alternates with the parity of the shared ring index.
				if ( (particleIndex & 1) == 0 )
					spx = -16246;
				else spx = 16245;

				// The depth velocity sign is -1 for gains and +1 for losses.
				spawnSparks(spx, -16246, posY - 4640*3/4, (slipLeft > particleMeter) ? -1 : 1, (byte)1, 1);
				if (slipLeft > particleMeter) slipLeft -= particleMeter;
				else slipRight -= particleMeter;
			}
		}
	}
	
	/**
	 * Writes max particles into the ring starting at particleIndex. Each gets random jitter around
	 * (spx, spy, spz), a random velocity, a depth velocity scaled by particleDir, and a life of
	 * 2048.
	 */
	private void spawnSparks(int spx, int spy, int spz, int particleDir, byte kind, int max) {
		while (max > 0)
		{
			particleX[particleIndex] = (Main.nextRandom() % 4096) + spx;
			particleY[particleIndex] = (Main.nextRandom() % 4096) + spy;

			particleVelX[particleIndex] = Main.nextRandom() % 1024 - 512;
			particleVelY[particleIndex] = (Main.nextRandom() % 1024);

			particleDepth[particleIndex] = (Main.nextRandom() % 4096) + spz;

			particleVelDepth[particleIndex] = (particleDir * (Main.nextRandom() % 256));

			particleLife[particleIndex] = 512 << 2;
			particleKind[particleIndex] = kind;
			particleIndex++;

			if (particleIndex == MAX_PARTICLES) particleIndex = 0;
			// This flag lets updateParticles and renderParticles run.
			particlesActive = true;
			max--;
		}
	}

	/**
	 * externalPush is stored but takes effect only while cooldown is positive, and vDiff is added
	 * to speed unclamped. In state 1, a non-preview car hit by another Car emits 10 * |vDiff| /
	 * 57344 + 3 sparks, so a vDiff of -28672 gives 8, and a hit of 57344 or more also sets it on
	 * fire.
	 */
	public void interact(SceneObject object, int extPush, int vDiff) {
        int intensity;
		externalPush = extPush;					// affect two cars' turn rate so they turn in different directions
		this.speed += vDiff;										// change velocity
		// add sparks

        if (Main.instance.state == 1){
            if (!isPreview){
                if (object instanceof Car){
                    if (vDiff < 0) intensity = -vDiff; else intensity = vDiff;
                    // The x offset is the sideways gap between the cars shifted left by 2.
                    spawnSparks(((object.posX - this.posX) << 2), 0, posY - 4640*3/4, 10, (byte)2, ((10 * intensity/57344) + 3));

                    if (intensity >= 57344) catchFire();
                }
            }
        }
	}

	public void render(Graphics g, RoadRenderer track) {
		int spriteRow, padding, turnAngle;
		Frame spr;

		// if preview car (stage select), pick the sprite by its distance
		if (isPreview) {

			// Depth beyond 10240; cars at or behind zero depth, or more than 126293 beyond it, are
			// not drawn.
			int i = (depthOffset - 10240);

			// skip cars outside the drawn range
			if ((depthOffset <= 0) || (i > 126293)) return;

			// get the sprites rotation
			spriteRow = (90 * i / 30);
			// get the sin of that rotation
			spriteRow = 9*FixedMath.sine(spriteRow)>>12;

			// Keeps the row within 0 to 9, so preview cars need ten sprites.
			if (spriteRow < 0) spriteRow = 0;
			else if (spriteRow >= 10) spriteRow = 9;

			// from the sin we can tell which sprite to draw
			spr = sprites[spriteRow];

			if (spr != null) {

				super.drawShadow(g, spr, airGap);
				spr.draw(g, screenX, spriteY - spr.anchorY);
			}
		} else {

			spr = null;
			padding = 0; turnAngle = 0;

			// Lean to sprite: turnRate * 7 is shifted right by 13 and clamped to plus or minus 10.
			// That value is scaled to an angle of up to 90 degrees, and its sine is halved, offset
			// by 2048, multiplied by 6 and shifted right by 12. Zero lean picks sprite 3, and
			// stronger lean moves the choice toward 0 or 6.
			spriteRow = turnRate * 7;
			spriteRow >>= 13-4;
			spriteRow >>= 4;
			
			if (spriteRow < -10) spriteRow = -10;
			if (spriteRow > 10) spriteRow = 10;

			spriteRow = (368640 * spriteRow / 10);

			spriteRow = FixedMath.sine(spriteRow);

			spriteRow >>= 1;
			spriteRow += 2048;

			spriteRow = 6 * spriteRow;
			spriteRow >>= 12;

			spr = sprites[spriteRow];

			super.drawShadow(g, spr, airGap);
			spr.draw(g, screenX, spriteY - spr.anchorY);

			// render particles
			renderParticles(g, track);
		}
	}

    /**
     * Fills all 30 slots as fire around the car's posY. Lives are staggered as 2048 * (30 - j) /
     * 30, so slot 0 lasts 2048 and slot 29 lasts 68.
     */
    private void catchFire(){
        particlesActive = true;
        burnTimer = 4000;
        int j = MAX_PARTICLES-1;
        while (j >= 0)
        {
            particleX[j] = (Main.nextRandom() % 4096);
            particleY[j] = (Main.nextRandom() % 4096);

            particleVelX[j] = Main.nextRandom() % 1024 - 512;
            particleVelY[j] = (Main.nextRandom() % 1024);

            particleDepth[j] = (Main.nextRandom() % 4096) + this.posY;

            particleVelDepth[j] = - (Main.nextRandom() % 512);

            particleLife[j] = 2048 * (30-j) / 30;
            particleKind[j] = 0;

            j--;
        }
    }

	// particleKinds: 0 = fire, 1 = smoke, 2 = sparks
	
	private static final byte[] particleKind = new byte[MAX_PARTICLES];

	/**
	 * x and y are screen-plane offsets from the car's sprite, scaled by perspective in
	 * renderParticles; depth is a distance along the track like posY.
	 */
	private static final int[] particleX = new int[MAX_PARTICLES];
	private static final int[] particleY = new int[MAX_PARTICLES];
	
	private static final int[] particleVelX = new int[MAX_PARTICLES];
	
	private static final int[] particleDepth = new int[MAX_PARTICLES];
    private static final int[] particleVelDepth = new int[MAX_PARTICLES];
	private static final int[] particleVelY = new int[MAX_PARTICLES];

    private static final int[] particleLife = new int[MAX_PARTICLES];
    /**
     * The next slot to overwrite, shared by every car.
     */
    private static int particleIndex;
    private static boolean particlesActive;
	/**
	 * Set by updateParticles and cleared only at the end of renderParticles, so particles advance
	 * at most once between render passes.
	 */
	private static boolean particlesUpdating;

	// track bounds at the car's position
	private int trackCenter;
	/**
	 * The sampled width is multiplied by 191/128.
	 */
	private int trackWidth;
	private int leftEdge;
	private int rightEdge;
	/**
	 * Slope of the track's x curve; for scripted cars it is sampled ahead by speed >> 2.
	 */
	private int curveValue;
	/**
	 * Negative past the left edge, positive past the right edge, and zero inside the road.
	 */
	public int edgeOffset;
	
	private void updateParticles(int delta) {
		int timeLeft;

		if ( (!particlesActive) || (particlesUpdating) ) return;
		particlesUpdating = true;
		int gravity = 4915;
		// Cleared first and set again if any slot is still alive.
		particlesActive = false;
		
		for (int j = MAX_PARTICLES-1; j >= 0; j--) {
			if (particleLife[j] > 0) {
				
				particlesActive = true;
				timeLeft = particleLife[j] - delta;
				
				// respawn expired particles while the car is burning
				if (timeLeft < 0)
				{
                    // Only while this car burns, an expired slot restarts as fire at the car's
                    // posY with 2048 extra life.
                    if (burnTimer > 0) {
                        timeLeft += 2048;
                        particleX[j] = Main.nextRandom() % 8192 - 4096;
                        particleY[j] = Main.nextRandom() % 8192 - 4096;
                        particleVelX[j] = Main.nextRandom() % 8192 - 4096;
                        particleVelY[j] = - (Main.nextRandom() % 1024);
                        particleDepth[j] = this.posY;
                        particleVelDepth[j] = - (Main.nextRandom() % 512);
                        particleKind[j] = 0;
                    }
				}
				
				particleX[j] += particleVelX[j];
				particleY[j] += particleVelY[j];
				particleDepth[j] += particleVelDepth[j];

				// The x and depth velocities shrink by 3960/4096 every step.
				particleVelX[j] = (particleVelX[j] * 3960) >> 12;
				particleVelDepth[j] = (particleVelDepth[j] * 3960) >> 12;
				
				// Screen y is subtracted when drawing, so fire gains upward speed. Smoke and
				// sparks lose it twice as fast and also lose delta/256 of their remaining life,
				// about 39% per 100-unit step.
				if (particleKind[j] == 0) {
					particleVelY[j] += gravity * delta >> 10;
				}
				else {
					particleVelY[j] -= (gravity * delta >> 9);
					timeLeft -= (timeLeft * delta >> 8);
				}
				particleLife[j] = timeLeft;
				
			}
			
		}
	}
	
	/**
	 * Scales each channel by factor/256 and caps it at 255, so 175 darkens and 328 brightens; a
	 * channel of 128 scaled by 328 becomes 164.
	 */
	private int scaleColor(int color, int factor) {
		int red, green, blue;
		
		red = color >> 16;
		green = ((color >> 8) & 255);
		blue = color & 255;

		red = red * factor >> 8;
		green = green * factor >> 8;
		blue = blue * factor >> 8;

		if (red > 255) red = 255;
		if (green > 255) green = 255;
		if (blue > 255) blue = 255;

		return (red << 16) | (green << 8) | blue;
	}
	
	/**
	 * Draws live particles relative to the car's screen position. Each is sized by a perspective
	 * scale taken from its depth past the camera and by its remaining life, and coloured by a
	 * blend weighted by that life.
	 */
	private void renderParticles(Graphics g, RoadRenderer track) {
		int particleColor = 0x0;
		int particleSize, particleScale, spx, spy;

		if (!particlesActive) return;
		
		for (int j = MAX_PARTICLES-1; j >= 0; j--) {
			
			if (particleLife[j] > 0) {
				
				// The depth is wrapped into one track segment; negative remainders are shifted up
				// to become positive.
				particleSize = ((particleDepth[j] - track.cameraZ) % track.segmentLength);
				if (particleSize < 0) particleSize += track.segmentLength;
				
				// Particles nearer than 409 or farther than 204800 are skipped.
				if ( (particleSize >= 204800) || (particleSize <= 409) ) continue;

				// perspective scale at the particle's depth
				particleScale = (1 << (MeshRenderer.projShift + 10)) / particleSize;
				if (particleScale <= 0) particleScale = 1;
				
				// Full life (2048) multiplies the scale by 4.
				particleSize = particleScale * (particleLife[j] >> 9);
				
				if (particleKind[j] == 0) {
					particleColor = BaseCanvas.mixColor(0xAA0000, 0xFFFF20, particleLife[j] >> 3);
				}
				else if (particleKind[j] == 1) {
					particleColor = BaseCanvas.mixColor(0x333333, 0xCCCCCC, particleLife[j] >> 3);
					// Smoke and sparks are drawn one eighth the size of fire.
					particleSize >>= 3;
				}
				else if (particleKind[j] == 2) {
					particleColor = BaseCanvas.mixColor(0xBB8800, 0xFFFF20, particleLife[j] >> 3);
					particleSize >>= 3;
				}
				
				if (particleKind[j] == 0) {
					if (particleSize < particleScale) particleSize = particleScale;
				} else {
					if (particleSize < (particleScale / 2)) particleSize = particleScale / 2;
				}

				if (particleSize < 0) particleSize = 1;

				spx = screenX + (particleX[j] * particleScale >> 12) - (particleSize >> 1);
				spy = spriteY - (particleY[j] * particleScale >> 12) - (particleSize >> 1);

				// Squares larger than 2 get a trimmed darker rim and a highlight, a size of 2 gets
				// two shaded pixels, and smaller ones are drawn plain.
				if (particleSize > 2) {				
					g.setColor(scaleColor(particleColor, 175));//darker rim
					g.fillRect(spx, spy+1, particleSize, particleSize-2);//only trim 2x for large particles (less no. pixels)
					g.fillRect(spx+1, spy, particleSize-2, particleSize);				
					g.setColor(particleColor);
					g.fillRect(spx+1, spy+1, particleSize-2, particleSize-2);
					
					g.setColor(scaleColor(particleColor, 328));//highlight
					g.fillRect(spx+((9 * particleSize) >> 4), spy+((particleSize) >> 2),
							(3 * particleSize) >> 3, (3 * particleSize) >> 3);
				}
				else if (particleSize == 2) {
					g.setColor(particleColor);
					g.fillRect(spx, spy, 2, 2);
					g.setColor(scaleColor(particleColor, 175));//darker rim
					g.fillRect(spx, spy+1, 1, 1);
					g.setColor(scaleColor(particleColor, 328));//highlight
					g.fillRect(spx+1, spy, 1, 1);
				}
				else {
					g.setColor(particleColor);
					g.fillRect(spx, spy, particleSize, particleSize);
				}
				
			}
			
		}

		particlesUpdating = false;
	}	

	public void computeBounds() {

		// All bounds are sampled at posY; later steps read these cached values.
		trackCenter = track.curveX.sample(posY);
		trackWidth = track.widthCurve.sample(posY) * 191 >> 7;

		leftEdge = trackCenter - (trackWidth >> 1);
		rightEdge = trackCenter + (trackWidth >> 1);
		curveValue = track.curveX.slope( posY + ( isScripted ? (speed >> 2) : 0) );

		if (posX <= leftEdge) edgeOffset = (posX - leftEdge);
		else if (posX >= rightEdge) edgeOffset = (posX - rightEdge);
		else edgeOffset = 0;
	}
}
