/*
 * Drives one running game, shared by every test in the class, through its menu, levels, player,
 * walls and audio handler, and checks the outcomes through their public fields. Each read or write
 * of game state is wrapped in helix.on, so it runs on the sketch's thread between frames. Waits go
 * through until or frames, which poll that thread until a condition holds or a frame count is
 * reached. Each test installs its own menu or level as helix.state, but the saved deaths, the
 * music and the debug flag stay shared.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PConstants;
import processing.core.PImage;
import processing.data.IntList;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

class GameTest {

  /**
   * Opened once before all tests and closed after them; tests replace its state instead of
   * starting a new sketch.
   */
  static Helix helix;

  @BeforeAll
  static void open() {
    helix = Helix.open();
  }

  @AfterAll
  static void close() {
    helix.close();
  }

  static helixDX.MenuState menu(boolean oneLife, boolean continuous) {
    // Building the menu and making it the current state in one task means no frame runs between
    // the two; the assignment's value is cast back for the caller.
    return helix.on(() -> (helixDX.MenuState) (helix.state = helix.new MenuState(oneLife, continuous)));
  }

  static helixDX.PlayState level(int scene, boolean oneLife, boolean continuous) {
    return helix.on(() -> (helixDX.PlayState) (helix.state = helix.new PlayState(scene, oneLife, continuous)));
  }

  /* a level whose song brings no walls */
  static helixDX.PlayState quietLevel(boolean oneLife) {
    helixDX.PlayState level = level(0, oneLife, false);
    helix.on(() -> {
      // Clearing these three event lists happens on the sketch's thread before any further frame,
      // and the two frames after let the level update with them empty.
      level.ah.enters.clear();
      level.ah.readys.clear();
      level.ah.quicks.clear();
      return null;
    });
    helix.frames(2);
    return level;
  }

  static void crashIntoAWall(helixDX.PlayState level) {
    helix.on(() -> {
      // Needs at least one wall in the level, since get(0) throws on an empty list.
      helixDX.Wall wall = level.walls.get(0);
      level.player.y = 300;
      // enter() runs first, so the position and zero speeds written after it are the ones that
      // stand, keeping the wall five pixels up and left of the player.
      wall.enter();
      wall.x = level.player.x - 5;
      wall.y = level.player.y - 5;
      wall.xspeed = 0;
      wall.yspeed = 0;
      return null;
    });
    // Only waits for crashing to begin; callers check what follows.
    helix.until(() -> level.player.crashing, 60);
  }

  @Test
  void theMenuShowsEachTracksTextAndItsButtonsFadeIntoTheirLevels() {
    // Indexed by scene number: the track text each level's audio handler is expected to report.
    String[] tracks = { "SoGreatandPowerful - Your Faithful Student (Sapphire Shores Remix)", "Felony Uncle", "Moon Bath ~ The Detective Looking Out Over the Ocean" };
    // Offsets from the horizontal centre of the game screen gs, and absolute y: scene 0 at
    // centre-65 and 450, scene 1 at centre+65 and 450, scene 2 at centre-65 and 490.
    float[][] buttons = { { -65, 450 }, { 65, 450 }, { -65, 490 } };
    for(int scene = 0; scene < 3; scene++) {
      helixDX.MenuState menu = menu(false, false);
      float x = helix.gs.width * 0.5f + buttons[scene][0];
      helix.mouse(MouseEvent.MOVE, x, buttons[scene][1]);
      // The lambda below needs an effectively final copy of the loop variable.
      int tab = scene;
      // Hovering must first select the button whose tabNo matches the scene before the click is
      // made.
      helix.until(() -> menu.tabNo == tab, 60);
      helix.click(x, buttons[scene][1]);
      helix.until(() -> helix.state instanceof helixDX.PlayState, 60);
      helixDX.PlayState level = helix.on(() -> (helixDX.PlayState) helix.state);
      assertEquals(scene, level.scene);
      assertEquals(scene, level.env.type);
      assertEquals(tracks[scene], level.ah.track);
      assertTrue(level.ah.kicks.size() > 0);
      helix.until(() -> helix.music.isPlaying(), 60);
      boolean rain = scene == 1;
      boolean stars = scene == 2;
      // Scene 1 expects 20 Rain particles and scene 2 expects 70 Stars; scene 0 expects none, so
      // the allMatch below holds on its empty list.
      assertEquals(rain ? 20 : stars ? 70 : 0, level.particles.size());
      assertTrue(level.particles.stream().allMatch(p -> rain ? p instanceof helixDX.Rain : p instanceof helixDX.Star));
    }
  }

  @Test
  void aClickFlipsEachToggleAndTheLevelGetsBoth() {
    helixDX.MenuState menu = menu(false, false);
    // Both toggles sit 55 left of centre, at y 530 and 560; one click each turns both on.
    float x = helix.gs.width * 0.5f - 55;
    helix.click(x, 530);
    helix.click(x, 560);
    assertTrue(helix.on(() -> menu.t1.on && menu.t0.on));
    helix.click(helix.gs.width * 0.5f - 65, 450);
    helix.until(() -> helix.state instanceof helixDX.PlayState, 60);
    helixDX.PlayState level = helix.on(() -> (helixDX.PlayState) helix.state);
    // Starting the level from the first track button must carry both toggles into playAllMode,
    // oneLifeMode and the player's oneLife.
    assertTrue(level.playAllMode && level.oneLifeMode && level.player.oneLife);
  }

  @Test
  void theWallsAnswerTheSongsEvents() {
    helixDX.PlayState day = level(0, false, false);
    // Follows scene 0's song: a wall entering in state 0, a kick, an alt, two walls launching in
    // state 1 with wallY emptied, and after 15 s no wall still entering. Then a wall launches in
    // state 2, and timeScale takes the two exact values in that order.
    helix.until(() -> day.walls.stream().anyMatch(w -> w.state == 0 && w.entering), 60);
    helix.until(() -> day.ah.kick, 30);
    helix.until(() -> day.ah.alt, 30);
    helix.until(() -> day.walls.stream().filter(w -> w.state == 1 && w.launching).count() == 2 && day.wallY.size() == 0, 60);
    helix.until(() -> helix.music.position() > 15000 && day.walls.stream().noneMatch(w -> w.state == 0 && w.entering), 60);
    helix.until(() -> day.walls.stream().anyMatch(w -> w.state == 2 && w.launching), 60);
    helix.until(() -> helix.timeScale == 0.00001f, 60);
    helix.until(() -> helix.timeScale == 0.0001f, 60);

    helixDX.PlayState storm = level(1, false, false);
    // Skipping scene 1's song to 21 s avoids waiting through its opening for attaca and the artist
    // change.
    helix.on(() -> { storm.ah.fastForeward(21000); return null; });
    helix.until(() -> storm.attaca && storm.ah.artist.equals("klslwsk"), 60);

    helixDX.PlayState night = level(2, false, false);
    helix.until(() -> night.particleTick == 1 && night.particles.stream().allMatch(star -> ((helixDX.Star) star).firstTick), 60);

    /* a sixth ready before any launch, when five walls hold the five rows */
    helixDX.PlayState full = quietLevel(false);
    // With launches cleared no wall leaves its row, and six ready times of 0 are all due at once;
    // the test expects every one of them to add a wallY entry, six in all.
    helix.on(() -> { full.ah.launches.clear(); full.ah.readys.append(new int[] { 0, 0, 0, 0, 0, 0 }); return null; });
    helix.until(() -> full.ah.readys.size() == 0, 60);
    helix.frames(2);
    assertTrue(helix.on(() -> full.wallY.size() == 6));
  }

  @Test
  void arrowKeysAndWasdMoveThePlayerAndTheMouseAimsAndDashes() {
    helixDX.PlayState level = quietLevel(false);
    helixDX.Player player = level.player;
    // Paired with codes: coded right arrow, a, coded up arrow, s; each must move the player more
    // than 10 pixels, in the direction tested by the same index below.
    char[] keys = { PConstants.CODED, 'a', PConstants.CODED, 's' };
    int[] codes = { PConstants.RIGHT, 'A', PConstants.UP, 'S' };
    for(int i = 0; i < keys.length; i++) {
      float x = helix.on(() -> player.x);
      float y = helix.on(() -> player.y);
      helix.type(keys[i], codes[i]);
      float dx = helix.on(() -> player.x) - x;
      float dy = helix.on(() -> player.y) - y;
      assertTrue(new boolean[] { dx > 10, dx < -10, dy < -10, dy > 10 }[i], "key " + i + " moved by " + dx + ", " + dy);
    }

    helix.mouse(MouseEvent.MOVE, 700, 200);
    helix.mouse(MouseEvent.PRESS, 700, 200);
    // Press and move set aim and the target lerp to 700,200; the release starts a dash that ends
    // within 5 pixels of that target.
    helix.until(() -> player.aim && player.xLerp == 700 && player.yLerp == 200, 60);
    helix.mouse(MouseEvent.RELEASE, 700, 200);
    helix.until(() -> player.boosting, 60);
    helix.until(() -> !player.boosting, 60);
    assertEquals(700, helix.on(() -> player.x), 5);
    assertEquals(200, helix.on(() -> player.y), 5);

    /* the 896x490 window of a 1280x700 display shows the game at 896x420 */
    float[] aim = helix.on(() -> {
      // Saves the real sizes so the mapping can be tried on made-up ones and restored within this
      // one task, before any frame sees them.
      int[] window = { helix.width, helix.height, helix.screenHeight };
      helix.width = 896;
      helix.height = 490;
      helix.screenHeight = 420;
      // A 490 high window showing a 420 high game leaves (490 - 420) / 2 = 35 above it. Mouse y 35
      // is therefore the top edge and 455 the bottom, and x 448 is the centre. Mapped by 640 / 448
      // = 600 / 420, these give 640, 0 and 600.
      helix.mouseX = 448;
      helix.mouseY = 35;
      helix.mapMouse();
      float[] top = { helix.realMouseX, helix.realMouseY };
      helix.mouseY = 455;
      helix.mapMouse();
      helix.width = window[0];
      helix.height = window[1];
      helix.screenHeight = window[2];
      return new float[] { top[0], top[1], helix.realMouseY };
    });
    // Comparing the joined text checks exact values with no float tolerance.
    assertEquals("640.0 0.0 600.0", aim[0] + " " + aim[1] + " " + aim[2]);
  }

  @Test
  void aCrashEndsUnderTheWaterAndThePlayerComesBackAfterThreeSeconds() {
    helixDX.PlayState level = quietLevel(false);
    helixDX.Player player = level.player;
    crashIntoAWall(level);
    // Just after the crash begins, the player is still above y 400 and crash is not yet set; crash
    // comes on once crashing ends.
    assertTrue(helix.on(() -> !player.crash && player.y < 400));
    helix.until(() -> player.crash && !player.crashing, 60);
    // respawnTimer is a millis() deadline, expected at most 3000 ms ahead. crashes stays 0 until
    // it passes and is 1 afterwards.
    int respawnIn = helix.on(() -> player.respawnTimer - helix.millis());
    assertTrue(respawnIn > 0 && respawnIn <= 3000);
    assertEquals(0, helix.on(() -> player.crashes));
    helix.until(() -> !player.crash, 60);
    assertTrue(helix.on(() -> helix.millis() >= player.respawnTimer && player.crashes == 1));
  }

  @Test
  void inOneLifeModeACrashEndsTheRun() {
    helixDX.PlayState level = quietLevel(true);
    crashIntoAWall(level);
    helix.until(() -> helix.state instanceof helixDX.MenuState, 120);
    // Returning to the menu keeps the one-life toggle t0 on, the same toggle changeState sets from
    // its oneLife argument.
    assertTrue(helix.on(() -> ((helixDX.MenuState) helix.state).t0.on));
  }

  @Test
  void theEndOfATrackSavesTheDeathsAndLeadsToTheMenuOrInContinuousPlayToTheNextTrack() throws Exception {
    Path save = Path.of("data/save.txt");
    // The save file is deleted and the deaths list emptied, so the expected text starts from no
    // record.
    Files.deleteIfExists(save);
    helix.on(() -> { helix.deaths.clear(); return null; });

    helixDX.PlayState single = level(0, false, false);
    // Two crashes, then a jump to half a second before the song ends, so the level finishes within
    // the wait.
    helix.on(() -> { single.player.crashes = 2; single.ah.fastForeward(helix.music.length() - 500); return null; });
    helix.until(() -> helix.state instanceof helixDX.MenuState, 120);
    assertEquals("2,_,_,_", Files.readString(save).trim());

    helixDX.PlayState first = level(0, false, true);
    helix.on(() -> { first.ah.fastForeward(helix.music.length() - 500); return null; });
    helix.until(() -> helix.state instanceof helixDX.PlayState && ((helixDX.PlayState) helix.state).scene == 1, 120);
    // After the continuous run, the file holds the first run's 2 followed by this run's 0, and
    // play has moved on to scene 1.
    assertEquals("2,0,_,_", Files.readString(save).trim());
  }

  @Test
  void escHeldInALevelFadesTheScreenAndReleasedLeavesForTheMenu() {
    helixDX.PlayState level = level(0, false, false);
    // The level gets two frames to start before the key goes down.
    helix.frames(2);
    // Key 27 is Esc. While it is held the level's fade climbs to 300 or more without leaving the
    // level; only the release switches to the menu.
    helix.key(KeyEvent.PRESS, (char) 27, 27);
    helix.until(() -> level.fade >= 300, 60);
    assertTrue(helix.on(() -> helix.state == level));
    helix.key(KeyEvent.RELEASE, (char) 27, 27);
    helix.until(() -> helix.state instanceof helixDX.MenuState, 60);
  }

  @Test
  void losingFocusInALevelPausesTheGameAndItsMusic() {
    helixDX.PlayState level = level(0, false, false);
    helix.until(() -> helix.music.isPlaying(), 60);
    // Sets the sketch's focus flag directly, as losing the window's focus would.
    helix.on(() -> { helix.focused = false; return null; });
    helix.until(() -> helix.paused && !helix.music.isPlaying(), 60);
    int position = helix.on(() -> helix.music.position());
    float x = helix.on(() -> level.env.xforeground);
    // Over three paused frames the foreground scroll must not move, and the music position may
    // shift by at most 100 ms.
    helix.frames(3);
    assertEquals(x, helix.on(() -> level.env.xforeground));
    assertEquals(position, helix.on(() -> helix.music.position()), 100);
    helix.on(() -> { helix.focused = true; return null; });
    helix.until(() -> !helix.paused && helix.music.isPlaying() && level.env.xforeground != x, 60);
  }

  @Test
  void theDebugKeysScaleTimeMuteSwitchStatesAndFastForward() {
    // Turned off again in finally, so later tests run without the debug keys.
    helix.on(() -> helix.debug = true);
    try {
      helixDX.PlayState level = level(0, false, false);
      // Each key's expected time scale, at the same index: 9, 8, 0.
      float[] scales = { 0.00005f, 0.000001f, 0.0001f };
      char[] keys = { '9', '8', '0' };
      for(int i = 0; i < keys.length; i++) {
        helix.type(keys[i]);
        assertEquals(scales[i], helix.on(() -> helix.timeScale));
      }
      helix.type('m');
      assertTrue(helix.on(() -> helix.music.isMuted()));
      helix.type('n');
      assertFalse(helix.on(() -> helix.music.isMuted()));

      // f must jump to at least 15 s and drop every event time before it, leaving fewer than two
      // fast entries; g jumps to 6 s before the end and empties fast.
      helix.type('f');
      assertTrue(helix.on(() -> level.ah.fast.size() < 2 && helix.music.position() >= 15000 && allFrom(level.ah, 15000)));
      helix.type('g');
      int end = helix.on(() -> helix.music.length() - 6000);
      assertTrue(helix.on(() -> level.ah.fast.size() == 0 && helix.music.position() >= end && allFrom(level.ah, end)));

      // ~ switches to the menu with the continuous toggle t1 on.
      helix.type('~');
      assertTrue(helix.on(() -> helix.state instanceof helixDX.MenuState && ((helixDX.MenuState) helix.state).t1.on));
      assertTrue(helix.on(() -> {
        // Looks for a yellowish pixel, red and green above 200 and blue below 100, in the top-left
        // 300 by 60 area.
        PImage menu = helix.get(0, 0, 300, 60);
        menu.loadPixels();
        return IntStream.of(menu.pixels).anyMatch(c -> helix.red(c) > 200 && helix.green(c) > 200 && helix.blue(c) < 100);
      }), "the debug menu's yellow text");
      // Keys 1 to 3 start scenes 0 to 2.
      for(char scene = '1'; scene <= '3'; scene++) {
        helix.type(scene);
        int number = scene - '1';
        assertTrue(helix.on(() -> helix.state instanceof helixDX.PlayState && ((helixDX.PlayState) helix.state).scene == number));
      }
    } finally {
      helix.on(() -> helix.debug = false);
    }
  }

  /**
   * True when each listed event list is empty or its smallest time is at least the given time; for
   * 15000, a list of 15000 and 16000 passes and one holding 14999 fails. fast is checked
   * separately by the callers.
   */
  static boolean allFrom(helixDX.AudioHandler ah, int time) {
    IntList[] lists = { ah.leaves, ah.enters, ah.readys, ah.launches, ah.quicks, ah.kicks, ah.alts, ah.sp0, ah.sp1 };
    for(IntList list : lists) {
      if(list.size() > 0 && list.min() < time) {
        return false;
      }
    }
    return true;
  }

  @Test
  void parseSongSortsEachKindOfEventAndSkipsAMissingFile(@TempDir Path dir) throws Exception {
    // Lines of mixed kinds in no order: the kicks 900, 100, 500 must come back sorted as 100 500
    // 900.
    Files.writeString(dir.resolve("song.txt"), "kick 900\nready 40\nkick 100\nsp1 7\nkick 500\nfast 3\nfast 1\n");
    helixDX.AudioHandler ah = helix.new AudioHandler(0, 0, 0);
    // The file written is song.txt but the path is passed without its extension.
    ah.parseSong(dir.resolve("song").toString());
    assertEquals("100 500 900", ah.kicks.join(" "));
    assertEquals("40", ah.readys.join(" "));
    assertEquals("7", ah.sp1.join(" "));
    assertEquals("1 3", ah.fast.join(" "));
    assertEquals(0, ah.alts.size() + ah.enters.size() + ah.sp0.size());

    helixDX.AudioHandler none = helix.new AudioHandler(0, 0, 0);
    // A missing file must leave every list empty without throwing.
    none.parseSong(dir.resolve("missing").toString());
    assertEquals(0, none.kicks.size() + none.readys.size() + none.fast.size());
  }

  @Test
  void clearListToDropsOnlyTheTimesBeforeIt() {
    helixDX.AudioHandler ah = helix.new AudioHandler(0, 0, 0);
    IntList list = new IntList(new int[] { 100, 200, 300, 400 });
    // A time equal to an entry keeps that entry, so 300 stays; 1000 lies past every entry and
    // empties the list.
    ah.clearListTo(300, list);
    assertEquals("300 400", list.join(" "));
    ah.clearListTo(1000, list);
    assertEquals(0, list.size());
  }

  @Test
  void aWallHitsThePlayerOnlyOnceAndOnlyWhereItIs() {
    helixDX.PlayState level = level(0, false, false);
    helix.on(() -> {
      helixDX.Player player = helix.new Player(0, level.waterLevel, false);
      helixDX.Wall wall = helix.new Wall(2, 20, level.waterLevel, 0);
      player.x = 300;
      player.y = 300;
      wall.x = 290;
      wall.y = 250;
      wall.hitable = true;
      // hitable alone is not enough; the wall must also be onScreen.
      assertFalse(player.hitWall(wall), "a wall that is off screen");
      wall.onScreen = true;
      assertTrue(player.hitWall(wall));
      // A hit uses up the wall, so hitable is set again before the position checks.
      assertFalse(player.hitWall(wall), "a wall that has hit already");
      wall.hitable = true;
      wall.x = 400;
      assertFalse(player.hitWall(wall), "a wall beside the player");
      wall.x = 290;
      wall.y = 100;
      assertFalse(player.hitWall(wall), "a wall above the player");
      return null;
    });
  }

  @Test
  void aDashMovesUpOrDownFirstThenAcrossThenStops() {
    helixDX.PlayState level = level(0, false, false);
    helix.on(() -> {
      helixDX.Player player = helix.new Player(0, level.waterLevel, false);
      player.x = 100;
      player.y = 100;
      player.xLerp = 200;
      player.yLerp = 300;
      // From 100,100 toward 200,300 the dash first moves down only, at yspeed 40 and xspeed 0.
      player.boost();
      assertEquals(0, player.xspeed);
      assertEquals(40, player.yspeed);
      // Within half a pixel of the target row, boost snaps y to 300; the next call moves across at
      // xspeed 20.
      player.y = 299.5f;
      player.boost();
      assertEquals(300, player.y);
      player.boost();
      assertEquals(20, player.xspeed);
      assertTrue(player.boosting);
      player.x = 200;
      // Reaching the target x ends the dash.
      player.boost();
      assertFalse(player.boosting);
      return null;
    });
  }

  @Test
  void boundKeepsThePlayerAndItsAimOnScreenAndAboveTheWater() {
    helixDX.PlayState level = level(0, false, false);
    helix.on(() -> {
      helixDX.Player player = helix.new Player(0, level.waterLevel, false);
      player.aim = true;
      player.x = -50;
      player.y = -50;
      player.xLerp = 5000;
      player.yLerp = 5000;
      // Clamps the player to half its size inside the game screen and above waterLevel; with aim
      // on, the target lerp is clamped the same way.
      player.bound();
      assertEquals(player.w / 2f, player.x);
      assertEquals(player.h / 2f, player.y);
      assertEquals(helix.gs.width - player.w / 2f, player.xLerp);
      assertEquals(level.waterLevel - player.h / 2f, player.yLerp);
      player.x = 5000;
      player.y = 5000;
      player.bound();
      assertEquals(helix.gs.width - player.w / 2f, player.x);
      assertEquals(level.waterLevel - player.h / 2f, player.y);
      return null;
    });
  }

  @Test
  void changeStateLeadsThroughTheTracksInContinuousPlayOnly() {
    // changeState takes the finished scene. In continuous play scene 1 leads to scene 2 and keeps
    // one-life mode, the last scene leads to the menu with t1 on, and without continuous play it
    // returns to the menu with t0 showing one-life.
    helix.on(() -> { helix.changeState(1, true, true); return null; });
    assertTrue(helix.on(() -> ((helixDX.PlayState) helix.state).scene == 2 && ((helixDX.PlayState) helix.state).oneLifeMode));
    helix.on(() -> { helix.changeState(2, false, true); return null; });
    assertTrue(helix.on(() -> helix.state instanceof helixDX.MenuState && ((helixDX.MenuState) helix.state).t1.on));
    helix.on(() -> { helix.changeState(0, true, false); return null; });
    assertTrue(helix.on(() -> helix.state instanceof helixDX.MenuState && ((helixDX.MenuState) helix.state).t0.on));
  }
}
