/*
 * Plays the game end to end on MicroEmulator's headless phone. Phone starts the MIDlet anew for
 * each test; most tests then stop its loop and step frames themselves with fixed deltas, pressing
 * and releasing game actions and reading state through fields or reflection. Strings drawn on
 * screen come back from Phone.frames each ending in '|', so assertions match whole lines. Settings
 * saved under one start are read back by the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

// the game's jobs, played on MicroEmulator's phone through the MIDlet
public class GameTest {

	@Test
	public void startBuildsTheCarsAndShowsTheSavedBest() throws Exception {
		Main game = Phone.start(false);
		// Saving, then starting again, checks that startup reads the best score back from the
		// record store.
		game.saveSetting("ars", "777");
		game = Phone.start(false);
		Car player = (Car) Phone.get(game, "playerSprite");
		assertEquals(7, player.sprites.length);
		for (int i = 0; i < 7; i++) {
			assertTrue(player.sprites[i].image.getWidth() > 10);
		}
		Frame[] rivals = (Frame[]) Phone.get(game, "rearFrames");
		assertTrue(rivals[0].image.getWidth() > rivals[9].image.getWidth());
		assertTrue(Phone.frames(game, 15, 100).indexOf("Best: 777|") >= 0);
	}

	@Test
	public void fireOnTheTitleStartsANewGame() throws Exception {
		Main game = Phone.start(false);
		// Non-zero so the reset done by FIRE on the title shows.
		game.score = 99;
		Phone.press(game, Canvas.FIRE);
		Phone.frames(game, 1, 20);
		assertEquals(3, game.mode);
		assertEquals(0, game.score);
		assertEquals(0, game.level);
		assertEquals(3, game.retries);
		assertTrue(Phone.frames(game, 20, 100).indexOf("Level 1|") >= 0);
		assertTrue(Phone.frames(game, 40, 100).indexOf("Retries left: 3|") >= 0);
	}

	@Test
	public void theRaceCountsDownThenTheKeysDrive() throws Exception {
		Main game = Phone.start(false);
		// go is false, so this returns as the race begins, still in the countdown.
		Car car = Phone.race(game, 0, false);
		int start = car.posY;
		// Pressed in mode 1, so UP is held; it stays held past the countdown, and the gear climbs
		// once driving starts.
		Phone.press(game, Canvas.UP);
		Phone.frames(game, 10, 100);
		assertEquals("no gear in the countdown", 0, car.gear);
		Phone.frames(game, 25, 100);
		assertEquals(1, game.state);
		Phone.frames(game, 30, 100);
		Phone.release(game, Canvas.UP);
		assertTrue(car.gear >= 4);
		assertTrue(car.speed > 60000);
		assertTrue(car.posY > start + 100000);
		int offset = car.sideOffset;
		Phone.press(game, Canvas.LEFT);
		Phone.frames(game, 3, 100);
		Phone.release(game, Canvas.LEFT);
		assertTrue(car.sideOffset < offset);
		offset = car.sideOffset;
		Phone.press(game, Canvas.RIGHT);
		Phone.frames(game, 6, 100);
		Phone.release(game, Canvas.RIGHT);
		assertTrue(car.sideOffset > offset);
		int speed = car.speed;
		Phone.press(game, Canvas.FIRE);
		Phone.frames(game, 5, 100);
		assertTrue(car.speed < speed - 20000);
	}

	@Test
	public void everyTrackCanBeDrivenToItsFirstCheckpoint() throws Exception {
		for (int level = 0; level < 5; level++) {
			Main game = Phone.start(false);
			Car car = Phone.race(game, level, true);
			// Keeps only element 0, the player's car, removing every other object.
			game.world.objects.setSize(1);
			Phone.press(game, Canvas.UP);
			while (game.timeLeft > 0 && car.posY < game.world.segmentStarts[1]) {
				// Steers back toward the curve: releases the key that pushes farther out, and
				// presses the one back in once the offset passes 2000 either way.
				int offset = car.posX - game.world.curveX.sample(car.posY);
				Phone.release(game, offset > 0 ? Canvas.RIGHT : Canvas.LEFT);
				if (offset > 2000 || offset < -2000) {
					Phone.press(game, offset > 0 ? Canvas.LEFT : Canvas.RIGHT);
				}
				Phone.frames(game, 1, 100);
			}
			// The level set after FIRE must be the track that was driven.
			assertEquals(level, game.levelIndex);
			assertTrue("level " + (level + 1), car.posY >= game.world.segmentStarts[1]);
		}
	}

	@Test
	public void passingACarGoingTheSameWayScores50() throws Exception {
		Main game = Phone.start(false);
		Car car = Phone.race(game, 0, true);
		Car rival = rival(game, true);
		game.world.objects.setSize(1);
		// Ahead by 20000 first, then 6000 behind on the next frame, which scores 50; a third frame
		// checks it is not counted twice.
		rival.posY = car.posY + 20000;
		Phone.frames(game, 1, 20);
		assertTrue(rival.ahead);
		int score = game.score;
		rival.posY = car.posY - 6000;
		Phone.frames(game, 1, 20);
		assertEquals(score + 50, game.score);
		Phone.frames(game, 1, 20);
		assertEquals("once", score + 50, game.score);
	}

	@Test
	public void theOncomingLaneBuildsABonus() throws Exception {
		Main game = Phone.start(false);
		Car car = Phone.race(game, 0, true);
		game.world.objects.setSize(1);
		car.speed = car.targetSpeed = 102400;
		// -8000 keeps the car on the oncoming side for 20 frames; one frame at 8000 banks the
		// bonus into the score and zeroes it.
		drive(game, car, -8000, 20);
		assertTrue(game.bonusPoints > 0);
		int score = game.score;
		int bonus = game.bonusPoints;
		drive(game, car, 8000, 1);
		assertEquals(0, game.bonusPoints);
		assertTrue(game.score >= score + bonus);
		drive(game, car, -8000, 20);
		assertTrue(game.bonusPoints > 0);
		score = game.score;
		// With the target speed 0, the bonus is dropped without being added.
		car.targetSpeed = 0;
		drive(game, car, -8000, 20);
		assertEquals("lost when slowing down", 0, game.bonusPoints);
		assertEquals(score, game.score);
	}

	/**
	 * Sets sideOffset before every frame so steering in the game cannot move the car off it.
	 */
	private static void drive(Main game, Car car, int offset, int frames) {
		for (int i = 0; i < frames; i++) {
			car.sideOffset = offset;
			Phone.frames(game, 1, 100);
		}
	}

	@Test
	public void aHardCrashSetsTheCarBurning() throws Exception {
		Main game = Phone.start(false);
		Car car = Phone.race(game, 0, true);
		Car rival = rival(game, true);
		game.world.objects.setSize(1);
		game.world.objects.addElement(rival);
		car.speed = car.targetSpeed = 102400;
		game.bonusPoints = 500;
		// Rival 2000 to the side, 1500 ahead, at the same height and standing still, so the next
		// frame collides them.
		rival.posX = car.posX + 2000;
		rival.posZ = car.posZ;
		rival.posY = rival.prevY = car.posY + 1500;
		rival.speed = rival.cruiseSpeed = 0;
		Phone.frames(game, 1, 20);
		assertTrue(car.cooldown > 0);
		assertTrue(rival.speed > 50000);
		assertTrue(car.speed < 60000);
		assertTrue("pushed apart", car.externalPush < 0 && rival.externalPush > 0);
		assertEquals("the bonus is lost", 0, game.bonusPoints);
		assertTrue(car.burnTimer > 0);
		Phone.frames(game, 1, 20);
		// Burning takes the controls away on the following frame and hands them back within 45
		// frames of 100 ms.
		assertFalse("controls off", car.driving);
		Phone.frames(game, 45, 100);
		assertTrue(car.driving);
	}

	@Test
	public void checkpointsAddTimeAndTheFinishLeadsToTheNextLevel() throws Exception {
		Main game = Phone.start(false);
		Car car = Phone.race(game, 0, true);
		game.world.objects.setSize(1);
		int time = game.timeLeft;
		// Ten units before segment 2 starts, at full speed, so one frame crosses that checkpoint.
		car.posY = game.world.segmentStarts[2] - 10;
		car.speed = car.targetSpeed = 102400;
		Phone.frames(game, 1, 20);
		assertTrue(game.timeLeft > time + 20000);
		Phone.frames(game, 45, 100);
		car.posY = game.world.segmentStarts[game.world.segmentCount] - 10;
		car.sideOffset = 8000;
		// With the bonus at 0, the finish adds only timeLeft / 10 to the score.
		game.bonusPoints = 0;
		int score = game.score;
		Phone.frames(game, 2, 20);
		assertEquals(2, game.state);
		assertEquals(score + game.timeLeft / 10, game.score);
		String text = "";
		for (int i = 0; i < 100 && game.mode == 1; i++) {
			text = Phone.frames(game, 1, 100);
		}
		assertEquals(3, game.mode);
		assertEquals(1, game.level);
		text = Phone.frames(game, 15, 100);
		assertTrue(text, text.indexOf("WELL DONE!|") >= 0);
		assertTrue(Phone.frames(game, 40, 100).indexOf("Level 2|") >= 0);
	}

	@Test
	public void outOfTimeRetriesThenTheResultsSaveTheBest() throws Exception {
		Main game = Phone.start(false);
		Phone.race(game, 0, true);
		// One millisecond left, so time runs out on the first frame; with retries left, fail
		// replays the intro.
		game.timeLeft = 1;
		Phone.frames(game, 35, 100);
		assertEquals(3, game.mode);
		assertEquals(2, game.retries);
		assertTrue(Phone.frames(game, 20, 100).indexOf("Out of time...|") >= 0);
		// No retries left, so the next timeout goes through mode 4 and the results back to the
		// title.
		game.retries = 0;
		for (int i = 0; i < 100 && game.mode != 1; i++) {
			Phone.frames(game, 1, 100);
		}
		Phone.frames(game, 31, 100);
		// A high score here is saved by the results and read back by the next start.
		game.score = 123456;
		game.timeLeft = 1;
		for (int i = 0; i < 300 && game.mode != 0; i++) {
			Phone.frames(game, 1, 100);
		}
		assertEquals(0, game.mode);
		game = Phone.start(false);
		assertTrue(Phone.frames(game, 15, 100).indexOf("Best: 123456|") >= 0);
	}

	@Test
	public void theGameStandsStillWhileHidden() throws Exception {
		Main game = Phone.start(true);
		// pauseApp reaches pause, which sets hidden and freezes the frames.
		MIDletBridge.getMIDletAccess().pauseApp();
		Thread.sleep(100);
		int timer = game.stateTimer;
		Thread.sleep(500);
		assertEquals(timer, game.stateTimer);
		MIDletBridge.getMIDletAccess().startApp();
		Thread.sleep(500);
		assertTrue(game.stateTimer > timer);
		// Below the 500 ms slept plus a margin, so the paused span was not added as one large
		// delta.
		assertTrue("the time hidden is not counted", game.stateTimer < timer + 850);
		game.canvas.hideNotify();
		Thread.sleep(100);
		timer = game.stateTimer;
		Thread.sleep(300);
		assertEquals(timer, game.stateTimer);
		game.canvas.showNotify();
		game.stop();
	}

	/**
	 * First rival going the given way that is still among the world's objects, or null.
	 */
	private static Car rival(Main game, boolean forward) throws Exception {
		Car[] rivals = (Car[]) Phone.get(game, "rivals");
		for (int i = 0; i < rivals.length; i++) {
			if (rivals[i].forward == forward && game.world.objects.contains(rivals[i])) {
				return rivals[i];
			}
		}
		return null;
	}
}
