/*
 * Runs a music-driven dodging game as a state machine of screens: splash, menu, play and exit.
 * Every frame, draw turns elapsed milliseconds into a scaled step, maps the mouse into the fixed
 * 1280x600 buffer `gs`, and hands update and draw to the current GameState. Play scenes render
 * into a second buffer, `game`, which PlayState copies with a mirrored reflection into `gs`;
 * GameState.draw then scales `gs` onto the window between letterbox bars. AudioHandler reads
 * per-track cue files of millisecond timestamps and raises one-frame flags as the song passes
 * them, which PlayState turns into wall moves, star ticks and time-scale changes. Input handlers
 * only set shared outer fields, which every inner class reads and can replace, including `state`
 * itself.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.data.FloatList;
import processing.data.IntList;
import processing.opengl.PJOGL;

public class helixDX extends PApplet {

    /* GLOBAL VAR */
    
    /* STATES/SWITCHES */
    GameState state;
    /* 
    SplashScreen
    ExitState
    MenuState
    PlayState
    */
    
    /* DISPLAY */
    PGraphics gs;
    /**
     * Scene buffer that game objects draw into; each PlayState and MenuState replaces it with a
     * buffer of its own size.
     */
    PGraphics game;
    /**
     * Overlay buffer drawn only when a state sets drawHud.
     */
    PGraphics hud;
    
    /* AUDIO */
    Minim minim;
    AudioPlayer music;
    
    /* INPUT */
    boolean tab;
    boolean tabDown;
    boolean debug;
    boolean paused;
    /**
     * Set true by PlayState and false by MenuState, so losing window focus pauses only during
     * play.
     */
    boolean pauseable = false;
    boolean up;
    boolean down;
    boolean left;
    boolean right;
    boolean keyP;
    boolean esc;
    boolean escDown;
    /**
     * Mirrors the physical button, set by the mouse event handlers.
     */
    boolean mouseDown;
    /**
     * Despite its name, this holds the previous frame's mouseDown, copied in mouseCheck after the
     * state update. Comparing the two gives edges: down now and not before is a press, and up now
     * but down before is a release.
     */
    boolean mouseReleased;
    /**
     * Mouse position in `gs` pixel coordinates, recomputed by mapMouse at the start of each frame.
     */
    float realMouseX;
    float realMouseY;
    
    /* SCREEN */
    int screenHeight;
    
    /* GAME VARS */
    IntList deaths = new IntList();
    /**
     * Timestamp of the previous frame in milliseconds, used to measure frame time.
     */
    long pT;
    /**
     * Converts elapsed milliseconds into dt. At 0.0001 a 16 ms frame gives dt 0.0016, and the
     * `1000f * dt` factor used in movement code gives 1.6, so speeds are in units per 10 ms.
     */
    float timeScale = 0.0001f;
    PFont font;
    boolean unfocusedTrans;
    
    /* SWITCHES */
    boolean songDone;
    boolean nextTrack;
    int transitionTimer;
    
    int fullWidth;
    int fullHeight;
    
/**
 * Picks the window size before the renderer starts. Displays at least 1280x720 get exactly that;
 * smaller displays get 70% of each side. For example, 1024x600 gives 716x420 after the int cast.
 */
public void settings() {
  if(displayWidth >= 1280 && displayHeight >= 720) {
    fullWidth = 1280;
    fullHeight = 720;
  } else {
    fullWidth = (int)(displayWidth * 0.7f);
    fullHeight = (int)(displayHeight * 0.7f);
  }
  size(fullWidth, fullHeight, P3D);
  // Sets the window icon from the sketch data; the P3D renderer uses JOGL underneath.
  PJOGL.setIcon("sketch.png");
}

public void setup() {
    
    
  /* LAUNCH */
  frameRate(60);
  surface.setTitle("HELIX");
  gs = createGraphics(1280, 600, P3D);
  // Keeps the 1280:600 aspect ratio at the window width. For a 716-wide window, 600 * 716 / 1280 =
  // 335.6, which integer division cuts to 335 rows.
  screenHeight = (gs.height * fullWidth) / gs.width;

  /* LOAD MUSIC */
  minim = new Minim(this);
  // The menu song is loaded here so that the first GameState constructor, which calls playMusic,
  // has a player to work with.
  music = minim.loadFile("Melt Rose.mp3", 2048);
  
  /* FONT */
  font = loadFont("Futura-MediumItalic-18.vlw");
  textFont(font);
  gs.textFont(font);
  
  /* SET UP DISPLAY */
  noCursor();
  smooth();
  
  // The splash screen's constructor pauses the music that its GameState superclass constructor has
  // just started.
  state = new SplashScreen();
  songDone = false;
  nextTrack = false;
  transitionTimer = 0;
  
  debug = false;
  
  // Seeds the frame timer so the first frame's dt measures only the time since setup.
  pT = millis();
}
  
/* GAME LOOP */

public void draw() {
  
  // pT is updated on every frame, paused ones included, so the first frame after regaining focus
  // gets a normal step rather than the whole paused span.
  float dt = (millis() - pT) * timeScale;
  pT = millis();
  
  // Mouse mapping must come before update, because buttons and aiming read realMouseX and
  // realMouseY during update.
  mapMouse();
  
  // In pauseable states, a focus loss pauses the music once and draws a dim overlay with a pause
  // glyph. Nothing else is drawn while unfocused, so that overlay stays on screen until focus
  // returns.
  if(pauseable) {
    if(focused) {
      if(paused) {
        paused = false;
        music.play();
      }
      state.update(dt);
      // mouseCheck runs between update and draw. That way the next frame's update sees this
      // frame's button states as the "previous" values used for edge detection.
      mouseCheck();
      state.draw(); 
    } else {
      if(!paused) {
        music.pause();
      
        fill(0,128f);
        rect(0,0,width, height);
        fill(255,200f);
        textAlign(CENTER);
        text("||", width * 0.5f, height * 0.5f);
        paused = true;
        
      }
    }
  } else {
    state.update(dt);
    mouseCheck();
    state.draw();
  }
  
  // Draws the debug text over whatever the state drew this frame.
  debug();
}

/**
 * Converts window mouse coordinates to `gs` pixels. The vertical range is the letterboxed band,
 * not the whole window. In a 720-high window with screenHeight 600, the band is rows 60 to 660, so
 * mouseY 360 maps to 300. map does not clamp, so a pointer over the bars gives values outside 0 to
 * 600.
 */
public void mapMouse() {
  realMouseX = map(mouseX, 0, width, 0, gs.width);
  realMouseY = map(mouseY, ( height - screenHeight ) * 0.5f, ( height + screenHeight ) * 0.5f, 0, gs.height);
}

/* EVENT HANDLERS */

public void keyPressed() {
  // Arrow keys and WASD set the same direction flags; keyReleased clears them with the same tests.
  if(keyCode == RIGHT || key == 'd' || key == 'D' ) {
    right = true;
  }
  if(keyCode == LEFT || key == 'a' || key == 'A') {
    left = true;
  }
  
  if(keyCode == DOWN || key == 's' || key == 'S') {
    down = true;
  }
  if(keyCode == UP || key == 'w' || key == 'W') {
    up = true;
  }
  if(keyCode == ESC) {
    // In Processing, setting key to 0 inside keyPressed stops Escape from closing the sketch, so
    // Escape can be used as an in-game control.
    key = 0;
    esc = true;
  }
  // Debug keys work only while debug is true: mute and unmute, three timeScale presets, and direct
  // jumps to the menu or to tracks 0 to 2.
  if(debug) {
    if(key == 'm' || key == 'M') {
      if(music != null) {
        music.mute();
      }
    }
    if(key == 'n' || key == 'N') {
      if(music != null) {
        music.unmute();
      }
    }
    if(key == '0') {
      timeScale = 0.0001f;
    }
    if(key == '9') {
      timeScale = 0.00005f;
    }
    if(key == '8') {
      timeScale = 0.000001f;
    }
    if(key == '`' || key == '~') {
      state = new MenuState(false, true);
    }
    if(key == '1') {
      state = new PlayState(0, false, false);
    }
    if(key == '2') {
      state = new PlayState(1, false, false);
    }
    if(key == '3') {
      state = new PlayState(2, false, false);
    }
  }
  

}

public void keyReleased() {
  if(keyCode == RIGHT || key == 'd' || key == 'D') {
    right = false;
  }
  if(keyCode == LEFT || key == 'a' || key == 'A') {
    left = false;
  }
  
  if(keyCode == DOWN || key == 's' || key == 'S') {
    down = false;
  }
  if(keyCode == UP || key == 'w' || key == 'W') {
    up = false;
  }
  if(keyCode == ESC) {
    esc = false;
  }
}

public void mousePressed() {
  mouseDown = true;
}

public void mouseReleased() {
  mouseDown = false;
}

/**
 * Copies this frame's mouse and Escape states into mouseReleased and escDown. Until mouseCheck
 * runs again, those fields hold the previous frame's values for the next update.
 */
public void mouseCheck() {
  if(mouseDown) {
    mouseReleased = true;
  } else {
    mouseReleased = false;
  } 
  
  if(esc) {
    escDown = true;
  } else {
    escDown = false;
  }
  
}

/* UTILITIES */

public void debug() {

  if(debug) {
    textSize(8);
    fill(255, 255, 0);
    textAlign(LEFT);
    text("DEBUG MENU", 20, 20);
    text("Frame Rate= " + frameRate, 20, 30);
    // Shows the time step the next frame would get, scaled to 1000*dt units, using the same
    // formula as draw.
    text(" dT= " + (((millis() - pT) * timeScale) * 1000f), 140, 30);
    text(" __ ",20, 40);
    text("Music Position= " + music.position(), 20, 50);
    text("Millis till end= " + (music.length() - music.position()), 140, 50);
    text("___",20, 60);
    textAlign(RIGHT);
    text("SWITCH STATES", width - 20, 20);
    text("~ =  menu | 1-3 = songs", width - 20, 30);
    text("TIME SCALING",width - 20, 40);
    text("0 = 1 | 9 = 1/2 | 8 = 1/10", width - 20, 50);
  }
  
}

/**
 * Builds one line holding the first four death counts, separated by commas, with `_` for tracks
 * not yet played. For example, deaths [3, 0] gives "3,0,_,_". The file is rewritten on every call,
 * and entries past the fourth are not written.
 */
public void saveGame() {

  String lines[] = {""};
  for(int i = 0; i < 4; i++) {
    if(i < deaths.size()) {
      lines[0] += deaths.get(i);
    } else {
      lines[0] +="_";
    }
    // A comma goes after every slot except the last of the four.
    if(i != (4 - 1)) {
      lines[0] += ",";
    }
    
  }
  println(lines);
  saveStrings("data/save.txt", lines);

}

/**
 * In continuous-play mode, scenes 0 and 1 go on to the next track and scene 2 returns to the menu;
 * any other scene number leaves the state as it is. Without continuous play, every finished track
 * goes back to the menu, keeping both mode flags.
 */
public void changeState(int scene, boolean oneLifeMode, boolean playAllMode) {
  if(playAllMode) {  
    switch(scene) {
      case 0:
        state = new PlayState(scene+1, oneLifeMode, playAllMode);
        break;
      case 1:
        state = new PlayState(scene+1, oneLifeMode, playAllMode);
        break;
      case 2:
        state = new MenuState(oneLifeMode, playAllMode);
        break;
    }
  } else {
    state = new MenuState(oneLifeMode, playAllMode);
  }
}

/* DATA OBJECTS */

  class GameObject {
    
    float x;
    float y;
    float w = 10;
    float h = 10;
    float xspeed;
    float yspeed;
    float angle;
    float radius;
    
    public void update(float dt) {}
    
    public void draw() {
      game.pushMatrix();
        game.translate(x, y);
        game.rotateZ(angle);
        game.rect(-w * 0.5f, -h * 0.5f, w, h);
      game.popMatrix();
    }
    
    public boolean hit(GameObject object) {
      return false;
    }
    
    public boolean destroy() {
      return false;
    }
    
    public void tick(int step) {}
  }  
  
/* STATES */
  
  class GameState {
    
    AudioHandler ah;
    
    int fade;
    boolean drawHud;
    
    GameState() {
      // Places the track title and position slider in the middle of the top letterbox bar. With
      // height 720 and screenHeight 600 the bar is 60 rows high, so y is 30. The 200 is the
      // slider's half-width.
      ah = new AudioHandler(width * 0.5f, (height * 0.5f - (screenHeight * 0.5f)) * 0.5f, 200);
      // Each state starts fully black, and updateFade then clears it at 20 per frame.
      fade = 255;
      // The superclass constructor runs before any subclass constructor, so this acts on whichever
      // song is loaded at that moment; PlayState and MenuState load their own song afterwards and
      // call playMusic again.
      playMusic();      
    }
      
    public void update(float dt) {
      ah.update();
      updateFade();
    }
    
    /**
     * Subclass content goes into `gs` through drawGS first, and is then drawn centred and scaled.
     * imgScale is the beat pulse on both axes, and altScale stretches only horizontally. The two
     * black bars are drawn afterwards so that a pulse larger than 1 is cropped to the band.
     */
    public void draw() {
      drawGS();
      
      imageMode(CENTER);
      
      pushMatrix();
      translate(width * 0.5f, height * 0.5f);
      scale(ah.imgScale * ah.altScale, ah.imgScale);
      tint(255, ah.imgAlpha);
        // Draws `gs` at the window width and at screenHeight, which keeps the 1280:600 aspect
        // ratio.
        image(gs, 0, 0, fullWidth, screenHeight);
        if(drawHud) {
          noTint();
          scale(1, 1);
          image(hud, 0, 0, fullWidth, screenHeight);
        }
      popMatrix();
              
      fill(0);
      stroke(100);
      rect(-10, 0, width + 20, (height * 0.5f) - (screenHeight * 0.5f));
      rect(-10, (height * 0.5f) + (screenHeight * 0.5f), width + 20, (height * 0.5f) - (screenHeight * 0.5f));
      
      // The title and slider are drawn after the bars so they appear inside the top bar.
      ah.draw();
      
      if(fade != 0) {
        fill(0, fade);
        rect(0, 0, width, height);
      }
            
    }
    
    public void drawGS() {}
    
    /**
     * The parameter shadows the outer field, so the outer instance has to be named to replace the
     * running state.
     */
    public void transition(GameState state) {
      helixDX.this.state = state;
    }
    
    public void drawMouse() {
      gs.stroke(255);
      gs.line(realMouseX - 5, realMouseY, realMouseX + 5, realMouseY);
      gs.line(realMouseX, realMouseY - 5, realMouseX, realMouseY + 5);
    }
    
    /**
     * Reacts to the song's position only when called, which in this code happens in state
     * constructors. It starts playback if more than 1000 ms remain. Within the last 6000 ms it
     * marks the song done. While the song is not done, it keeps pushing transitionTimer 8 s ahead;
     * once the song is done and that time has passed, it raises nextTrack.
     */
    public void playMusic() {
      
      if(music.position() < ( music.length() - 1000 ) ) {
        music.play();
      }
      
      if(music.position() > (music.length() - 6000) ) {
        songDone = true;
      } 
      if(songDone) {
        if(millis() > transitionTimer) {
          songDone = false;
          nextTrack = true;
        }
      } else {
        transitionTimer = millis() + 8000;
        nextTrack = false;
      }
   
    }
    
    /**
     * Holding Escape darkens the screen by 30 per frame up to a cap of 300; otherwise the fade
     * clears by 20 per frame down to 0. Leaving the state needs Escape to be released (down last
     * frame, up now) while the fade is above 255. From 0 that takes at least 9 held frames,
     * reaching 270; a shorter tap just fades back.
     */
    public void updateFade() {
      if(esc) {
        fade += 30;
        if(fade >= 300) {
          fade = 300;
        }
      } else {
        fade -= 20;
        if(fade <= 0) {
          fade = 0;
        }
      }
      
      if(fade > 255 && !esc && escDown) {
        escState();
      }
      
    }
    
    /**
     * The default Escape target quits the game; PlayState overrides this to return to the menu.
     */
    public void escState() {
      state = new ExitState();
    }
  }
  
/**
 * Drives everything from the song. parseSong loads sorted lists of cue times in milliseconds.
 * update compares each list's head with the playback position and raises the matching flag for one
 * update. draw shows the scrolling title, a position marker on a slider, and a dot pattern in both
 * letterbox bars.
 */
class AudioHandler {

  String track;
  String artist;
  String label;
  int subStringIndex;
  int indexTimer;
  int sceneDeaths;
  
  float x;
  float y;
  float h;
  float w;
  float yTitle;
  int fadeout;
  
  boolean gameover = false;
  
  int imgAlpha;
  float imgScale;
  float altScale;
  
  float rewindFactor;
  boolean rewinding;
  /**
   * Cue lists, sorted ascending by parseSong, so only index 0 ever needs checking.
   */
  IntList leaves;
  IntList enters;
  IntList readys;
  IntList launches;
  IntList quicks;
  IntList kicks;
  IntList alts;
  IntList sp0;
  IntList sp1;
  IntList fast;
  
  /**
   * One-frame event flags: each is reset to false at the start of update and set true when its cue
   * passes.
   */
  Boolean kick;
  Boolean alt;
  Boolean special0;
  Boolean special1;
  Boolean enter;
  Boolean leave;
  Boolean ready;
  Boolean launch;
  Boolean quick;
  
  AudioHandler(float x, float y, float w) {
    rewinding = false;
    imgAlpha = 255;
    imgScale = 1.0f;
    altScale = 1.0f;
    
    leaves = new IntList();
    enters = new IntList();
    readys = new IntList();
    launches = new IntList();
    quicks = new IntList();
    kicks = new IntList();
    alts = new IntList();
    sp0 = new IntList();
    sp1 = new IntList();
    fast = new IntList();
    
    // Clears the outer nextTrack flag whenever a state is created.
    nextTrack = false;
    
    this.x = x;
    this.y = y;
    yTitle = this.y;
    // Twice the bar's mid-height is the full height of one letterbox bar, which draw uses to fill
    // both bars with dots.
    this.h = this.y * 2.0f;
    this.w = w;
    
  }

  /**
   * Does nothing until getMusic has set an artist and a track.
   */
  public void draw() {
    if(artist == null || track == null) {
      return;
    }
    textAlign(LEFT);
    fill(128);
    textFont(font, 12);
    
    // Labels of up to 25 characters are drawn whole. Longer ones show a 25-character window that
    // update moves along. The window returns to the start when it would run past the end: a
    // 30-character label scrolls through starting indices 0 to 5, then goes back to 0 at 6.
    if(label.length() < 26 ) {
      text(label, x - (w / 3.0f), yTitle);
    } else {
      if(subStringIndex + 25> label.length()) {
        subStringIndex = 0;
      }
      text(label.substring(subStringIndex, subStringIndex + 25), x - (w/ 3.0f), y);
    }
    // Maps the playback position onto the slider, from -w to +w around x. Halfway through the song
    // the marker sits at x itself.
    float markerX = (int)map(music.position(), 0, music.length(), -w, w);
    // MARKER
    triangle(x + markerX, y, x + markerX - 2, y + 3, x + markerX + 2, y + 3);
    triangle(x + markerX, y, x + markerX - 2, y - 3, x + markerX + 2, y - 3);

    //SLIDER
    stroke(128);
    line(x - w, y + 5, x - w, y - 5);
    line(x - w, y, x + w, y);
    line(x + w, y + 5, x + w, y - 5);

   // BG
   stroke(92);
   // Draws a 10-pixel dot grid over the top bar and, offset by screenHeight plus one bar height,
   // over the bottom bar.
   for(int px = 0; px <= width; px += 10) {
    for(int py = 0; py <= h; py += 10) {
      point(px, py);
      point(px, py + screenHeight + h);
    }
   }
      
  }

  public void update() {
    
    // Moves the long-label window one character every 400 ms.
    if(millis() > indexTimer && label.length() >= 26) {
      subStringIndex++;
      indexTimer = millis() + 400; 
    }
    
    // Each block below removes at most one cue per update. If several cues in one list have
    // already passed, as after a jump in playback, they fire on successive frames.
    kick = false;
    if(kicks.size() > 0) {
      int i = kicks.get(0);
      if(music.position() > i) {
        kicks.remove(0);
        // A kick enlarges the composited image by 6% and drops its alpha to 100. The alpha then
        // climbs by 5 per update, so it is back to full after about 31 updates.
        imgScale += 0.06f;
        imgAlpha = 100;
        kick = true;
      } 
    }
    
    alt = false;
    if(alts.size() > 0) {
      int i = alts.get(0);
      if(music.position() > i) {
        alts.remove(0);
        imgAlpha = 30;
        imgScale += 0.03f;
        alt = true;
      } 
    }
    
    enter = false;
    if(enters.size() > 0) {
      int i = enters.get(0);
      if(music.position() > i) {
        enters.remove(0);
        enter = true;
      } 
    }

    leave = false;
    if(leaves.size() > 0) {
      int i = leaves.get(0); 
      if(music.position() > i) {
        leaves.remove(0); 
        leave = true;
      }
    }
    
    ready = false;
    if(readys.size() > 0) {
      int i = readys.get(0); 
      if(music.position() > i) {
        readys.remove(0);
        ready = true;
      }
    }
    
    launch = false;
    if(launches.size() > 0) {
      int i = launches.get(0);
      if(music.position() > i) {
        launches.remove(0);
        launch = true;
      }
    }
    
    quick = false;
    if(quicks.size() > 0) {
      int i = quicks.get(0);
      if(music.position() > i) {
        quicks.remove(0);
        quick = true;
      }
    }
    
    special0 = false;
    if(sp0.size() > 0) {
      int i = sp0.get(0);
      if(music.position() > i) {
        sp0.remove(0);
        special0 = true;
      }
    }
    
    special1 = false;
    if(sp1.size() > 0) {
      int i = sp1.get(0);
      if(music.position() > i) {
        sp1.remove(0);
        special1 = true;
      }
    }
    
    // Recovery: alpha rises by 5 per update, imgScale eases 10% of the way back to 1 on each
    // update without a kick, and altScale eases halfway. For example, 1.06 becomes 1.054 and then
    // about 1.0486.
    if(imgAlpha < 255) {
      imgAlpha += 5;
    }
    
    // Easing stops once imgScale lies between 1.0 and 1.01, so a small leftover above 1 can
    // remain.
    if((imgScale > 1.01f || imgScale < 1.0f) && !kick) {
      imgScale = lerp(imgScale, 1.0f, 0.1f);
    }
    
    if(altScale > 1.01f) {
      altScale = lerp(altScale, 1.0f, 0.5f);
    }
    
    // Debug skips. F jumps to the next "fast" cue and G jumps to 6000 ms before the end. Both
    // raise launch, so readied walls fly at once.
    if(debug && keyPressed) {
      if(key == 'f' || key == 'F') {
        if(fast.size() > 0) {
          launch = true;
          fastForeward(fast.get(0));
          fast.remove(0);
        }  
      }
      if(key == 'g' || key == 'G') {
        launch = true;
        fast.clear();
        fastForeward( music.length() - 6000 );      
      }
    }
    
  }
  
  /**
   * Swaps the shared `music` player for the chosen track and loads its cue file. Ids 0 to 2 are
   * the play tracks and 9 is the menu song; any other id keeps the current player and titles. Only
   * the kick and sp0 lists are cleared here; the other lists start empty because each state builds
   * its own AudioHandler.
   */
  public void getMusic(int i) {
    kicks.clear();
    sp0.clear();
    music.pause();
    // The previous player is paused and rewound before the field is reassigned.
    music.rewind();
    
    switch(i) {
      case 0:
        music = minim.loadFile("SoGreatandPowerful - Your Faithful Student (Sapphire Shores Remix).mp3", 2048);
        artist = "Sapphire Shores";
        track = "SoGreatandPowerful - Your Faithful Student (Sapphire Shores Remix)";
        break;
      case 1:
        music = minim.loadFile("Felony Uncle.mp3");
        artist = "Sapphire Shores";
        track = "Felony Uncle";
        break;
      case 2:
        music = minim.loadFile("Moon Bath ~ The Detective Looking Out Over the Ocean.mp3", 2048);
        artist = "Sapphire Shores";
        track = "Moon Bath ~ The Detective Looking Out Over the Ocean";
        break;
      case 9:
        music = minim.loadFile("Melt Rose.mp3", 2048);
        artist = "Sapphire Shores";
        track = "Melt Rose";
        break;
    }
    // The cue file is looked up by the full track title plus ".txt", so renaming a track means
    // renaming its cue file too.
    parseSong(track);
    /* load music and track name 
       - for 0-2 select song and open datafile
       - for 9 ( menu song ) just do it
    */
    if(track == "Santin Dancers Capsule-Hello") {
      track = "Santin Dancers";
    }
    makeLabel();
   
  }
  
  public void makeLabel() {
    label = artist + " - " + track;
  }

  /**
   * Each line is a keyword followed by a space and a time in milliseconds; the second
   * space-separated token is parsed as the cue time. match is a regex search, so a line counts for
   * the first keyword found anywhere in it, tested in the order below. For example, "alt 5230"
   * appends 5230 to alts.
   */
  public void parseSong(String s) {
    
    println("==== begin parsing song data ====");
    String fileLines[] = loadStrings(s + ".txt");
    // loadStrings returns null when the file is missing; in that case no cues are added and the
    // lists stay as they were.
    if(fileLines != null) {
      for(int i = 0; i < fileLines.length; i++) {
        if(match(fileLines[i], "kick") != null) {
            kicks.append(PApplet.parseInt(split(fileLines[i], ' ')[1]));
        } else if(match(fileLines[i], "ready") != null) {
            readys.append(PApplet.parseInt(split(fileLines[i], ' ')[1]));
        } else if(match(fileLines[i], "enter") != null) {
            enters.append(PApplet.parseInt(split(fileLines[i], ' ')[1]));
        } else if(match(fileLines[i], "leave") != null) {
            leaves.append(PApplet.parseInt(split(fileLines[i], ' ')[1]));
        } else if(match(fileLines[i], "launch") != null) {
            launches.append(PApplet.parseInt(split(fileLines[i], ' ')[1]));
        } else if(match(fileLines[i], "quick") != null) {
            quicks.append(PApplet.parseInt(split(fileLines[i], ' ')[1]));
        } else if(match(fileLines[i], "alt") != null) {
            alts.append(PApplet.parseInt(split(fileLines[i], ' ')[1]));
        } else if(match(fileLines[i], "sp0") != null) {
            sp0.append(PApplet.parseInt(split(fileLines[i], ' ')[1]));
        } else if(match(fileLines[i], "sp1") != null) {
            sp1.append(PApplet.parseInt(split(fileLines[i], ' ')[1]));
        } else if(match(fileLines[i], "fast") != null) {
            fast.append(PApplet.parseInt(split(fileLines[i], ' ')[1]));
        } 
      }
    println("done loading");
    // Sorting lets update and clearListTo work only from the head of each list.
    kicks.sort();
    readys.sort();
    enters.sort();
    leaves.sort();
    launches.sort();
    quicks.sort();
    alts.sort();
    sp0.sort();
    sp1.sort();
    fast.sort();
    println("done sorting");
    
    } else {
      println("error loading song data");
    }
    println("==== done parsing song data");
    
  }
    
  /**
   * Drops every cue earlier than the target time from each list except `fast`, which the callers
   * handle themselves, and then restarts playback at that position. Without the pruning, all the
   * skipped cues would fire one per frame after the jump.
   */
  public void fastForeward(int time) {
    clearListTo(time, leaves);
    clearListTo(time, enters);
    clearListTo(time, readys);
    clearListTo(time, launches);
    clearListTo(time, quicks);
    clearListTo(time, kicks);
    clearListTo(time, alts); 
    clearListTo(time, sp0);
    clearListTo(time, sp1); 
    music.pause();
    music.play(time);
  }
  
  /**
   * Works on a sorted list, removing heads that are earlier than the time. The loop is bounded by
   * the starting size, which is enough to empty the list. Once the head is at or after the time,
   * the remaining passes change nothing.
   */
  public void clearListTo(int time, IntList list) {
    int size = list.size();
    for(int k = 0; k < size; k++) {
      if(list.size() > 0) {
        if(list.get(0) < time) {
          list.remove(0);
        } 
      }
    }
  }
  
}

  /**
   * Clickable rectangle centred on x and y in `gs` coordinates, 120x30 when built with a label.
   * hover and pressed are refreshed from the mapped mouse on each update.
   */
  class Button {
    
    float x;
    float y;
    float w;
    float h;
    
    boolean hover;
    boolean pressed;
    boolean released;
    
    String label;
    
    Button(float x, float y, String label) {
      this.x = x;
      this.y = y;
      this.w = 120;
      this.h = 30;
      
      this.label = label;
      
    }
    
    Button() {}
    
    public void update() {
      
      if(realMouseX > x - (w * 0.5f) 
      && realMouseX < x + (w * 0.5f) 
      && realMouseY > y - (h * 0.5f)
      && realMouseY < y + (h * 0.5f)) {
        hover = true;
        // pressed follows Processing's live mousePressed, and only while the pointer is over the
        // button.
        if(mousePressed) {
          pressed = true;
        } else {
          pressed = false;
        }
      } else {
        hover = false;
        pressed = false;
      }
      
    }
    
    public void draw() {
      gs.noStroke();
      gs.fill(212);
      if(hover) {
        gs.fill(200);
      }
      gs.rect(x - (w * 0.5f), y - (h * 0.5f), w, h);
      
      gs.fill(54);
      if(hover) {
        gs.fill(16);
      }
      gs.textFont(font);
      gs.textAlign(CENTER);

      gs.text(label, x, y + (h * 0.2f));
      gs.noStroke();   
    }
    
    /**
     * True only on the frame a press starts: the button is down now, was up on the previous frame,
     * and the pointer is inside. Holding the button down therefore triggers once.
     */
    public boolean isPressed() {
      return !mouseReleased && pressed && mouseDown;
    }
    
  }
  
  /**
   * An 18x18 check box, filled when on, with its label to the right. It flips state on the frame a
   * press starts inside it.
   */
  class Toggle extends Button {
    
    Boolean on;
    
    Toggle(float x, float y, String label) {
      this.x = x;
      this.y = y;
      this.label = label;
      this.w = 18;
      this.h = w;
      
      on = false; 
    }    
    
    public void update() {
      if(realMouseX > x - (w * 0.5f) 
      && realMouseX < x + (w * 0.5f) 
      && realMouseY > y - (h * 0.5f)
      && realMouseY < y + (h * 0.5f)) {
        hover = true;
        if(mousePressed) {
          pressed = true;
        } else {
          pressed = false;
        }
        // mouseReleased holds the previous frame's button state, so the flip happens once per
        // click rather than on every frame the button is held.
        if(mousePressed && !mouseReleased) {
          if(on) {
            on = false;
          } else {
            on = true; 
          }
        }
      } else {
        hover = false;
        pressed = false;
      }
    }
    
    public void draw() {
      gs.noFill();
      if(on) {
        gs.fill(255, 200f);
      }
      gs.stroke(212);
      if(hover) {
        gs.stroke(200);
      }
      if(pressed) {
        gs.stroke(180);
      }
      gs.rect(x - (w * 0.5f), y - (h * 0.5f), w, h);
      
      gs.fill(200);
      if(hover) {
        gs.fill(220);
      }
      gs.textFont(font, 16);
      gs.textAlign(LEFT);

      gs.text(label, x + w, y + (h * 0.3f));
      gs.noStroke();   
    }
    
  }
  
/* SYSTEM */  
  
  class Environment {
    
    int type;
    int worldSpeed;
    int waterLevel;
    PImage water;
    PImage sky;
    PImage clouds;
    float xforeground;
    float xbackground;
    float xbackground2;
    
    Player player;
    
    Environment(int type, int worldSpeed, int waterLevel, Player player) {
      this.type = type;
      this.player = player;
      
      String name = "";
      switch(this.type) {
        case 0:
          name = "day";
          break;
        case 1:
          name = "storm";
          break;
        case 2:
          name = "night";
          break;
        default:
          name = "day";
      }
      
      loadSprites(name);
      this.worldSpeed = worldSpeed;
      this.waterLevel = waterLevel;
      xbackground = 0;
      xbackground2 = 0;
      xforeground = 0;
      
    }
    
    public void update(float dt) {
     
      // At worldSpeed 24 and dt 0.0016, the water moves 24 * 1.6 = 38.4 px per frame.
      xforeground -= worldSpeed * (1000f * dt);
      if(xforeground < -water.width) {
        xforeground = 0;
      }
      // Day clouds move at 0.3 and 0.4 of the water speed, and storm clouds at 0.4 and 0.6. Other
      // types have no clouds and skip this step.
      switch(type) {
        case 0:
          xbackground -= (worldSpeed * 0.3f) * (1000f * dt);
          xbackground2 -= (worldSpeed * 0.4f) * (1000f * dt);
          if(xbackground < -clouds.width) {
            xbackground = 0;
          }
          if(xbackground2 < -clouds.width) {
            xbackground2 = 0;
          }
          break;
          
        case 1:
          xbackground -= (worldSpeed * 0.4f) * (1000f * dt);
          xbackground2 -= (worldSpeed * 0.6f) * (1000f * dt);
          // Storm layers reset 2 px early because drawBackground overlaps the two copies by 1 px.
          if(xbackground < -clouds.width + 2) {
            xbackground = 0;
          }
          if(xbackground2 < -clouds.width + 2) {
            xbackground2 = 0;
          }
          break;     
      }
    }
    
    /**
     * Draws directly into `gs` rather than `game`, at the surface row shifted by PlayState's intro
     * offset.
     */
    public void drawWater(float offset) {
      gs.image(water, xforeground, waterLevel - offset);
      gs.image(water, xforeground + water.width, waterLevel - offset);
    }
    
    public void drawBackground() {
      game.image(sky, 0, 0, gs.width, gs.height);
      
      switch(type) {
        case 0:
          game.tint(255, 128f);
            game.image(clouds, xbackground, waterLevel - clouds.height);
            game.image(clouds, xbackground + clouds.width, waterLevel - clouds.height);
          game.tint(255, 200f);
            game.image(clouds, xbackground2, waterLevel - clouds.height);
            game.image(clouds, xbackground2 + clouds.width, waterLevel - clouds.height);
            game.noTint();
          break;
      
        case 1:
          game.tint(255, 155f);
            game.image(clouds, xbackground, -clouds.height * 0.1f);
            game.image(clouds, xbackground + clouds.width - 1, -clouds.height * 0.1f);
          game.tint(255, 238f);
          game.image(clouds, xbackground2, -clouds.height * 0.3f);
          game.image(clouds, xbackground2 + clouds.width - 1, -clouds.height * 0.3f);
          game.noTint();
          break;
        default:
          break;
      }
      
    }
        
    /**
     * Night and dark sets load no cloud image; drawBackground only uses clouds for types 0 and 1.
     */
    public void loadSprites(String name) {
      if(name != "night" && name != "dark") {
        clouds = loadImage("env/" + name + "_clouds.png");
      }
      sky = loadImage("env/" + name + "_sky.png"); 
      water = loadImage("env/" + name + "_water.png");  
    }
    
  }
  
  /**
   * Pooled physics sprite used for debris and spray. It rests parked off to the left until emit
   * places it and gives it a velocity. It parks itself again once it drops below the water or
   * moves past the left edge, and reports the water crossing through `underwater` and `waterx`.
   */
  class Particle extends GameObject {
    
    float gravity;
    
    float waterx;
    boolean underwater;
    boolean offscreen;
    int waterLevel;
    PImage sprite;
    
    Particle() {}
        
    Particle(float w, float xspeed, float yspeed, int waterLevel, boolean fruit, int index) {
      
      // Constructed particles start parked and flagged offscreen, ready for emit.
      x = -500;
      y = -100;
      this.w = w;
      h = this.w;
      angle = 0;
      this.xspeed = xspeed;
      this.yspeed = xspeed;
      this.waterLevel = waterLevel;
      gravity = 0.1f;
      offscreen = true;
      underwater = false;
      if(fruit) {
        sprite = loadImage("fruit/fruit_" + index + ".png");
      } else {
        sprite = loadImage("player/day_drop.png");
      }
    }
    
    public void update(float dt) {

      
      // underwater is true only for the update in which the particle crosses the water, so an
      // owner has to read it right after calling update.
      underwater = false;
      if(y < waterLevel + h ) {
        // Gravity applies only when x is greater than -w. The parked x of -100 is less than -w for
        // any width under 100, so parked particles stay where they are.
        if(x > -w) {
         yspeed += gravity * (1000f * dt);
        }
        // Horizontal drag is 0.1 at the top of the scene and falls to 0 at the bottom.
        xspeed -= map(y, 0, game.height, 0.1f, 0) * (1000f * dt);
        x += xspeed * (1000f * dt);
        y += yspeed * (1000f * dt);
        angle += x * 0.0001f;
      } else {
        waterx = x;
        underwater = true;
        moveOffScreen();
      }
      if(x < 0) {
        moveOffScreen();
      }
    }
    
    public void changeSprite(String path) {
      sprite = loadImage(path);  
    }
    
    public void draw() {
      // Nothing is drawn once the particle's centre is at or below the water row.
      if(y < waterLevel) {
        game.pushMatrix();
          game.translate(x, y);
          game.rotate(angle);
          game.image(sprite, -w/2f, -w/2f, w, w);
        game.popMatrix();
      }
    }
    
    public void emit(float x, float y, float xspeed, float yspeed) {
      this.x = x;
      this.y = y;
      this.xspeed = xspeed;
      this.yspeed = yspeed;
      offscreen = false;
    }
    
    public void moveOffScreen() {
      x = -100;
      y = -10;
      xspeed = 0;
      yspeed = 0;
      offscreen = true;
    }
    
  }
  
  /**
   * Red streak thrown off a crashing player. It falls onto the water, bounces once with heavy
   * damping, and fades. It parks after more than maxBounce bounces, on leaving past the left edge,
   * or when its alpha runs out.
   */
  class Spark extends Particle {
    
    int c;
    int alpha;
    
    int bounce;
    int maxBounce;
    
    Spark(int waterLevel) {
      
      c = color(255, 0, 0);
      alpha = 255;
      x = -500;
      y = -100;
      angle = 0;
      xspeed = 0;
      yspeed = 0;
      this.waterLevel = waterLevel;
      gravity = 0.5f;
      bounce = 0;
      maxBounce = 1;
      offscreen = true;
      underwater = false;
    }
    
    public void update(float dt) {
      
      // The same gravity value pulls it left until xspeed reaches -12, which makes the streak
      // trail behind the scrolling scene.
      if(xspeed > -12) {
        xspeed -= gravity;
      }
      yspeed += gravity;
      
      if(y > waterLevel) {
        y = waterLevel;
        // A random negative factor reverses the vertical speed and keeps only 20% to 40% of it.
        yspeed *= random(-0.4f, -0.2f);
        bounce++;
      }
      
      x += xspeed * (1000f * dt);
      y += yspeed * (1000f * dt);
      
      if(bounce > maxBounce || x < 0 || alpha <= 0) {
        bounce = 0;
        moveOffScreen();
      }
      
      // A parked spark is reset to full opacity; a live one loses about 1 alpha per 10 ms at the
      // default time scale.
      if(offscreen) {
        alpha = 255; 
      } else {
        alpha -= 1 * (1000f * dt);
      }
      
    }
    
    public void draw() {
      game.stroke(200, 50, 50, alpha);
      game.strokeWeight(1 + map(alpha, 255, 0, 1, 0));
      game.line(x, y, x - xspeed * 2, y - yspeed * 2);
      game.noStroke();
    }
    
  }
  
  /**
   * Night-sky dot orbiting a centre on the water line at mid-width. Bigger stars get larger
   * orbits, faster drift and more saturated colours. These angle, radius and w fields shadow the
   * GameObject fields of the same names, and only Star's own methods read them.
   */
  class Star extends GameObject {
    
    float angle;
    float aLerp;
    float radius;
    float w;
    int c;
    int waterLevel;
    
    boolean firstTick = false;
    
    Star(int waterLevel) {
      
      this.waterLevel = waterLevel;
      angle = random(PI * 0.45f, PI * 1.65f);
      aLerp = angle;
      w = random(2, 5);
      c = color(random(150 + (w * 10), 205 + (w * 10)), 175 + random(w, w * 10), random(100 + (w * 10), 150 + (w * 10)));
      // Sizes 2 to 5 map to radii from 200 out to the buffer height.
      radius = map(w, 2, 5, 200, gs.height);
      xspeed = 0.0001f * (w * random(1.0f, 1.5f)); 
      
    }
    
    public void update(float dt) {
      
      // Before the first tick, the target angle drifts on its own; after any tick, the target
      // moves only when tick is called. In both cases the drawn angle eases 20% of the way toward
      // the target on each update.
      if(!firstTick) {
        aLerp += xspeed * (1000f * dt);
      }
      angle = lerp(angle, aLerp, 0.2f);   
      // Past 1.65 pi the star wraps back to between 0.7 and 0.9 of a right angle, both the shown
      // and the target angle together.
      if(aLerp  > PI * 1.65f) {
        angle =  random(0.7f, 0.9f) * HALF_PI;
        aLerp =  random(0.7f, 0.9f) * HALF_PI;
      }
            
    }
    
    public void draw() {
      
      game.pushMatrix();
        game.translate(gs.width/2, waterLevel);
        game.rotate(angle);
        game.fill(c);
        game.noStroke();
        game.rect(0f, radius - w/2f, w, w);
      game.popMatrix();
      
    } 
    
    /**
     * Step 5 advances every star by a tenth of pi. Other steps advance only the stars in one
     * radius band. With a buffer height of 600, the band size is 133, so step 0 moves radii in
     * (133, 266], step 1 (266, 399], step 2 (399, 532] and step 3 (532, 665].
     */
    public void tick(int step) {
    
      firstTick = true;
      if(step != 5) {
        int seg = (gs.height - 200) / 3;
        if(radius > (seg * (step + 1)) && radius <=  (seg * (step + 2))) {
          aLerp += PI * 0.1f;
        }
      } else {
        aLerp += PI * 0.1f;
      }
            
    }
  
  }
  
  /**
   * Rain streak that crosses the scene leftwards, wraps from the left edge back to the right, and
   * bounces on the water. After a second bounce it restarts at the top with a new fall speed.
   */
  class Rain extends GameObject {
    
    float gravity;
    
    int c;
    int waterLevel;
    int bounce;
    int maxBounce;
    
    Rain(int waterLevel) {
      
      this.waterLevel = waterLevel;
      x = random(0, gs.width);
      y = random(0, this.waterLevel);
      float random = random (75);
      c = color(45 + random, 34 + random, 34 + random);
      
      xspeed = random(-20, -16);
      yspeed = random(5, 10);
      
      gravity = 0.4f;
      bounce = 0;
      maxBounce = 1;
      
    }
    
    public void update(float dt) {
      x += xspeed * (1000f * dt);
      y += yspeed * (1000f * dt);
      
      if(xspeed > -12) {
        xspeed -= gravity;
      }
      
      // Gravity acts only after the first bounce, so the initial fall keeps a constant speed.
      if(bounce > 0) {
        yspeed += gravity;
      }
      
      if(x < 0) {
        x = gs.width;
      }
      
      if(y > waterLevel) {
        y = waterLevel;
        yspeed *= random(-0.1f, -0.05f);
        bounce++;
      }
      
      if(bounce > maxBounce) {
        bounce = 0;
        yspeed = random(10, 15);
        y = 0;
      }
    
    }
    
    public void draw() {
      game.stroke(c);
      game.strokeWeight(2);
      game.line(x, y, x - xspeed, y - yspeed);
      game.noStroke();     
    }
        
    /**
     * Takes a Player, so it overloads rather than overrides GameObject.hit. It first rejects
     * streaks farther from the player's centre than its width, then tests the horizontal span and
     * a vertical span running from the centre down by the full height.
     */
    public boolean hit(Player player) {
      if(abs(dist(x, y, player.x, player.y)) < player.w) {
        if(x >= player.x - (player.w * 0.5f) && x <= player.x + (player.w * 0.5f)) {
          if(y >= player.y && y <= player.y + player.h) {
            return true; 
          }
        }
      }
      return false;
    }
    
  }
  
  /**
   * The player-controlled craft. update runs its effect pools, then one of three modes: normal
   * control with mouse aiming, a boost towards the aim point, or tumbling after a first wall hit.
   * It then tests the walls, moves, applies friction and clamps to the screen. Crash state,
   * respawn timing and the crash count live here; PlayState reads crashes at the end of a track.
   */
  class Player extends GameObject {
    
    int waterLevel;
    
    /**
     * Sprite size used for drawing and normal collisions; boostW is the smaller square collision
     * size used while boosting.
     */
    int defaultW;
    int defaultH;
    int boostW;
    
    float xLerp;
    float yLerp;
    float xStart;
    float yStart;
    float speed;
    float minSpeed;
    float aimspeed;
    /**
     * Speeds are multiplied by 0.8 on every update when not boosting, so inputs act as pushes that
     * die away.
     */
    float friction;
    float raise;
    
    float oscilation;
    
    boolean oneLife;
    /**
     * crash means dead or waiting to respawn; crashing means tumbling after a first hit, where a
     * second hit or sinking kills.
     */
    boolean crash;
    boolean crashing;
    boolean aim;
    boolean boosting;
    boolean respawing;
    boolean willHit;
    
    int crashes;
    int respawnTimer;
    
    int aimColor;
    
    PImage sprites[];
    int frame;
    
    Particle []debris;
    Particle []splash;
    Spark []sparks;
    
    Player(int scene, int waterLevel, boolean oneLife) {      
      
      sprites = new PImage[4];
      debris = new Particle[9];
      // Four spray slots per debris piece, 9 x 4 = 36, which lets each piece's water splash use
      // its own slots.
      splash = new Particle[36];
      sparks = new Spark[6];
      
      this.waterLevel = waterLevel;
      defaultW = 34;
      defaultH = 17;
      boostW = 10;
      w = defaultW;
      h = defaultH;
      x = game.width * 0.25f;
      y = game.height - (h * 0.5f);
      xLerp = x;
      yLerp = y;
      
      angle = 0;
      radius = 2.5f;
      this.oneLife = oneLife;
      speed = 2.0f;
      minSpeed = 1.0f;
      xspeed = 0;
      yspeed = 0;
      friction = 0.8f;
      raise = 0.6f;
      
      String name = "";
      switch(scene) {
        case 0:
          name = "day";
          break;      
        case 1:
          name = "storm";
          break;      
        case 2:
          name = "night";
          break;   
        case 10:
          name = "dark";
          break;
        default:
          name = "day";  
      }
      loadSprites(name);
      
      crash = false;
      crashing = false;
      aim = false;
      // Starts in boost mode with the aim target equal to the current position, so boost ends on
      // the first update.
      boosting = true;
      willHit = false;
      crashes = 0;
      
      for(int i = 0; i < debris.length; i++) {
        debris[i] = new Particle(15, 0, 0, waterLevel, true, i);
      }
      for(int i = 0; i < splash.length; i++) {
        splash[i] = new Particle(7.5f, 0, 0, waterLevel, false, i);
        splash[i].changeSprite("player/day_drop.png");
      }
      for(int i = 0; i < sparks.length; i++) {
        sparks[i] = new Spark(waterLevel);
      }
      
    }
    
    public void loadSprites(String name) {
      if(name == "storm") {
        name = "day";
      }
      if(name == "day") {
        aimColor = color(0);
      }
      if(name == "night") {
       aimColor = color(128, 100, 128);
      }
      if(name == "dark") {
       aimColor = color(255);
      }
      // Loads frames 1 to 4 into indices 0 to 3; the remaining iterations of the loop load
      // nothing.
      for(int i = 0; i < sprites.length * 2; i++) {
        int frameNo = (i + 1);
        if(frameNo < 5) {
          sprites[i] = loadImage("player/player_" + name + "_000" + frameNo + ".png");
        }
      }
    }
    
    public void update(ArrayList<Wall> walls, float dt) {

      /* EFFECTS */
      /* ----------------------------------*/
      for(int i = 0; i < debris.length; i++) {
        debris[i].update(dt);
        // A debris piece hitting the water fires three drops from slots 4i to 4i+2; debris 2, for
        // example, uses slots 8, 9 and 10.
        if(debris[i].underwater) {
          int indexMultiplier = 4 * i;
          splash[indexMultiplier]    .emit(debris[i].waterx, waterLevel - 1, random(-1, 1), random(-4, -2));
          splash[indexMultiplier + 1].emit(debris[i].waterx, waterLevel - 1, random(-1, 1), random(-4, -2));
          splash[indexMultiplier + 2].emit(debris[i].waterx, waterLevel - 1, random(-1, 1), random(-4, -2));
        }
      }
      for(int i = 0; i < splash.length; i++) {
        // A wake is sprayed from every parked drop while the craft is within one body height of
        // the water. The spread is 1 at the surface and falls to 0 one height above it; it reaches
        // three heights up while tumbling and is fixed at 2 while boosting. For example, half a
        // height above the surface gives 0.5, so vertical speeds lie between -2 and -0.5.
        if(y > waterLevel - h && splash[i].offscreen && !crash) {
          float factor = map(waterLevel - y, 0, h, 1, 0);
          if(crashing) {
            factor = map(waterLevel - y, 0, 3 * h, 1, 0);
          }
          if(boosting) {
            factor = 2;
          }
         splash[i].emit(x, waterLevel + splash[i].h - 1, random(-4, -2), random(-4 * factor, -1 * factor));
        }
        splash[i].update(dt);
      }
      for(int i = 0; i < sparks.length; i++) {
        sparks[i].update(dt);
      }
      /* ----------------------------------*/
      
      if(!crashing) {
        if(!boosting) {
          w = defaultW;
          h = defaultH;
          // Holding the mouse shows the aim line. Releasing it on this frame (up now, down last
          // frame) starts a boost from the current position towards the last aim target.
          if(!crash) {
            if(mouseDown) {
              aim = true; 
            } else if(mouseReleased) {
              aim = false;
              boosting = true;
              xStart = x;
              yStart = y;
            }
          } else if (!oneLife ) {
            respawn();
          }              
                    
          // Sprite frames: 0 rising, 1 near level, 2 falling. A speed of exactly plus or minus
          // minSpeed matches none of the tests and keeps the previous frame.
          if(yspeed < -minSpeed) {
            frame = 0;   
          } else if(yspeed > -minSpeed && yspeed < minSpeed) {
            frame = 1; 
          } else if(yspeed > minSpeed) {
            frame = 2; 
          }
          controll(dt);
        } else {
          frame = 3;
          w = boostW;
          h = boostW;
          boost();
        }
      } else {
        aim = false;
        // While tumbling, sparks are thrown on about one update in ten, and a random drift pushes
        // the craft down and to the right; the arrow keys only partly counter it.
        if(random(0, 1) > 0.9f) {
          for(int i = 0; i < sparks.length; i++) {
            if(sparks[i].offscreen) {
              sparks[PApplet.parseInt(random(0, sparks.length))].emit(x, y, random(-4, 6), random(-6, 2));
            }
          }
        }
        yspeed += random(0, 0.7f);
        xspeed += random(0, 1);
        if(up) {
          yspeed -= speed * 0.2f;
        }
        if(down) {
          yspeed += speed * raise * random(0.05f, 0.25f);
        }
        if(left) {
          xspeed -= speed * 0.8f;
        }
        if(right) {
          xspeed += speed * 0.8f;
        }
      }
      
      // Dead craft skip wall tests. A first hit during normal flight doubles the velocity, starts
      // tumbling and throws debris from slots 0 to 2, the j values below 9 * 0.25. A hit while
      // tumbling or boosting kills.
      if(!crash) {
        for(int i = 0; i < walls.size(); i++) {
          Wall wall = walls.get(i);
          if(hitWall(wall)) {
            if(!crashing && !boosting) {
              xspeed *= 2;
              yspeed *= 2;
              crashing = true;
              
              for(int j = 0; j < debris.length * 0.25f; j++) {
                float xspeed = this.xspeed * random(0, 0.2f);
                // Debris faster than 20 sideways is slowed to a tenth, so large impact speeds
                // don't fling pieces off screen.
                if(abs(xspeed) > 20) {
                  xspeed *= 0.1f;
                }
                debris[j].emit(x + random(-w / 2f, w / 2f), y + random(-h / 2f, h / 2f), xspeed, random(-3, -1));
              } 
            } else {
              makeDead(wall.x);
            }
          }
        }
      }
      
      x += xspeed * (1000f * dt);
      y += yspeed * (1000f * dt);
        
      // Boost sets its speed from scratch on every update, so friction is skipped while boosting.
      if(!boosting) {
        xspeed *= friction;
        yspeed *= friction;
      }
      
      angle = xspeed * 0.01f;
        // Tumbling uses a steeper tilt that also depends on vertical speed.
        if(crashing) {
          angle = (xspeed * 0.03f) + (yspeed * 0.09f);
        }
      bound();
      
    }
    
    public void draw() {
      
      for(int i = 0; i < debris.length; i++) {
        debris[i].draw();
      }
      for(int i = 0; i < splash.length; i++) {
        splash[i].draw();
      }
      for(int i = 0; i < sparks.length; i++) {
        sparks[i].draw();
      }
      
      // Draws an L-shaped guide, up or down from the craft and then across to the target, with a
      // cross at the target.
      if(aim) {
        game.strokeWeight(1);
        game.stroke(aimColor);
        game.line(x, y, x, yLerp);
        game.line(x, yLerp, xLerp, yLerp);
        game.line(xLerp + 5, yLerp, xLerp - 5, yLerp);
        game.line(xLerp, yLerp + 5, xLerp, yLerp - 5);
      }
      
      game.pushMatrix();
        game.translate(x, y); 
        if(debug && boosting) {
          game.stroke(255, 255, 0);
          game.noFill();
          game.ellipse(0, 0, boostW, boostW);
        }
        
        game.rotateZ(angle);
        if(crashing) {
          
          // A fast sine pulse tints the sprite while tumbling. After death in lives mode it blinks
          // instead, and in one-life mode it is fully hidden.
          game.tint(255, PApplet.parseInt(200f + (55f * sin(millis() * timeScale * 100f))), PApplet.parseInt(200f + (50f * sin(millis() * timeScale * 100f))));
        } else if(crash) {
          if(!oneLife) {
            game.tint(255, PApplet.parseInt(80f + (80f * sin(millis() * timeScale * 300f))));
          } else {
            game.tint(0, 0);
          }
        }
        game.image(sprites[frame], -defaultW * 0.5f, -defaultH * 0.5f, defaultW, defaultH);
        game.noTint();
      game.popMatrix();
      
      // Respawn gauge: the bar fills from 0 to defaultW over the 3000 ms before respawn. With 1500
      // ms left it is 17 px wide, and its colour warms as it fills. The bar goes above the craft
      // when the craft is in the lowest quarter of the scene and below it otherwise.
      if(crash && !oneLife) {
        float fadeAmt = map(millis(), respawnTimer - 3000, respawnTimer, 0, 255);
        float barWidth = map(millis(), respawnTimer - 3000, respawnTimer, 0, defaultW);
        
        float barY;
        if(y > game.height * 0.75f) {
          barY = y - defaultH;
        } else {
          barY = y + (defaultH * 0.75f);
        }
        game.stroke(128 + (fadeAmt * 0.5f), 128 + (fadeAmt * 0.25f), 128 + (fadeAmt * 0.25f), 200);
        game.line(x - (w * 0.5f) - 2, barY - 1, x - (w * 0.5f) - 2, barY + 6);
        game.line(x + (w * 0.5f) + 2, barY - 1, x + (w * 0.5f) + 2, barY + 6);
        
        game.pushMatrix();
          game.translate(x, y);
          game.noFill();
          game.rotate(millis() * 0.0005f);
          float ringSize = w * 1.3f;
          game.rect(-ringSize * 0.5f, -ringSize * 0.5f, ringSize, ringSize);
          game.ellipse(0, 0, ringSize, ringSize);
        game.popMatrix();
        
        game.noStroke();
        game.fill(128f + (fadeAmt * 0.5f), 128 + (fadeAmt * 0.25f), 128 + (fadeAmt * 0.25f), 200);
        game.rect(x - (w * 0.5f), barY, barWidth, 5);
      }
      
    }
    
    /**
     * Both modes throw all nine debris pieces only on the first death and set crash. Lives mode
     * also clears tumbling, aim and boost and starts a 3000 ms respawn timer. One-life mode counts
     * the crash at once; lives mode counts it in respawn instead.
     */
    public void makeDead(float hitX) {
      if(!oneLife ) {
        if(!crash) {
          
          for(int j = 0; j < debris.length; j++) {
            float xspeed = this.xspeed * random(0, 0.2f);
            if(abs(xspeed) > 20) {
              xspeed *= 0.1f;
            }
            debris[j].emit(hitX + random(-w / 2f, w / 2f), y + random(-h / 2f, h / 2f), xspeed, yspeed * random(-0.2f, 0.2f));
          } 
        }
        crash = true;
        crashing = false;
        aim = false;
        boosting = false;
        respawnTimer = millis() + 3000;
      } else {
        if(!crash) {
          
          for(int j = 0; j < debris.length; j++) {
            float xspeed = this.xspeed * random(0, 0.2f);
            if(abs(xspeed) > 20) {
              xspeed *= 0.1f;
            }
            debris[j].emit(hitX + random(-w / 2f, w / 2f), y + random(-h / 2f, h / 2f), xspeed, yspeed * random(-0.2f, 0.2f));
          } 
        }
        crash = true;
        crashing = false;
        crashes++;
      }
      
    }
    
    /**
     * Revives in place once the timer has passed; the position is not reset.
     */
    public void respawn() {
      
      if(respawnTimer < millis()) {
        crashes++;
        crash = false;
        respawing = false;
      }
      
    }
    
    /**
     * Adds a slow sine wobble to the vertical speed. Arrow keys push only while not aiming, and
     * while aiming the target follows the mapped mouse.
     */
    public void controll(float dt) {
      
      float wobble = 0.01f * sin(oscilation);
      oscilation += 0.02f * (1000f * dt);
      yspeed += wobble;
      
      if(!aim && !boosting) {
        if(up) {
          yspeed -= speed;
        }
        if(down) {
          yspeed += speed * raise; 
        }
        if(left) {
          xspeed -= speed;
        }
        if(right) {
          xspeed += speed;
        }
      }
      if(aim) {
        xLerp = realMouseX;
        yLerp = realMouseY;
      }
    }
    
    /**
     * Moves on one axis at a time, vertical first. The speed is a fifth of the remaining gap, so a
     * gap of 100 gives speed 20 before the dt scaling in update. Once a fifth of the gap is under
     * 1 px, meaning a gap under 5, the axis snaps to the target. Boost ends when both coordinates
     * equal the target exactly.
     */
    public void boost() {
      
      int steps = 5;
      int threshold = 1;
      
      int atY = 0;
      int atX = 0;
      
      yspeed = 0;
      xspeed = 0;
      
      if(yLerp == y) {
        atY = 1;
      }
      if(xLerp == x) {
        atX = 1;
      }   
      if(atY == 0) {
        float Y = (yLerp - y) / steps;
        if(abs(Y) < threshold) {
          y = yLerp;
        } else {
          yspeed = Y;
        }
      } else if(atX == 0) {
        float X = (xLerp - x) / steps;
        if(abs(X) < threshold) {
          x = xLerp;
        } else {
          xspeed = X;
        } 
      } else if(atY != 0 && atX != 0) {
        boosting = false;
      }  
    }
    
    /**
     * Keeps the craft inside the buffer and on or above the water. While tumbling it may sink, and
     * once its top edge passes the water row it dies. The aim target gets the same limits.
     */
    public void bound() {
      
      if(x < w / 2f) {
        x = w / 2f;
      }
      if(x >  gs.width - (w / 2f)) {
        x = gs.width - (w / 2f);
      }
        
      if(y - (h * 0.5f) < 0) {
        y = h / 2f;
      }

      if(!crashing) {
        if(y > waterLevel - (h / 2f)) {
          y = waterLevel - (h / 2f);
        }
      } else {
        if(y - (h * 0.5f) > waterLevel) {
          makeDead(x);
        }
      }
      
      if(aim) {
        if(xLerp < w / 2f) {
          xLerp = w / 2f; 
        }
        if(xLerp > gs.width - (w / 2f)) {
          xLerp = gs.width - (w / 2f);
        }
        if(yLerp < h / 2f) {
          yLerp = h / 2f;
        }
        if(yLerp > waterLevel - (h / 2f)) {
          yLerp = waterLevel - (h / 2f);
        } 
      }   
    }
    
    /**
     * Swept test against one wall. Horizontally, either wall edge has to lie between the craft's
     * rear edge and its front edge extended by this frame's xspeed. Vertically, one craft edge is
     * tested after this frame's yspeed and the other as it stands. A hit clears the wall's hitable
     * flag, so one pass of a wall counts once.
     */
    public boolean hitWall(Wall wall) {
      boolean value = false;
      
      boolean xHit = false;
      boolean yHit = false;
      // Walls that are off screen or already hit are ignored; Wall.update makes a wall hitable
      // again once it is fully past the left edge.
      if(wall.onScreen && wall.hitable) {
        if(xspeed >= 0) {
          if(wall.x > x - w/2 && wall.x < x + (w/2) + xspeed || wall.x + wall.w > x - w/2 && wall.x + wall.w < x + (w/2) + xspeed) {
            xHit = true;
          } 
        } else {
          if(wall.x < x + w/2 && wall.x > x - (w/2) + xspeed || wall.x + wall.w < x + w/2 && wall.x + wall.w > x - (w/2) + xspeed) {
            xHit = true; 
          }
        }
        
        if(xHit) {
          if(y + h/2 + yspeed >= wall.y && y + h/2 + yspeed <= wall.y + wall.h || y - h/2 >= wall.y && y - h/2 <= wall.y + wall.h) {
            yHit = true;
          }
        } else {
          if(y + h/2 >= wall.y && y + h/2 <= wall.y + wall.h || y - h/2 + yspeed >= wall.y && y - h/2 + yspeed <= wall.y + wall.h) {
            yHit = true; 
          }
        }
      }
      
      if(xHit && yHit) {
        value = true;
        wall.hitable = false;
      }
    
      return value;
    }
  
  }
  
  /**
   * Pooled obstacle with three behaviours chosen by the int `state`, which inside this class
   * shadows the outer screen field. State 0 is a floating block that drifts in on enter cues and
   * sinks on leave. State 1 is a tall bar that slides to a reserved row on ready and flies left on
   * launch. State 2 is a tall bar that appears on a row at once when quick fires.
   */
  class Wall extends GameObject {
    
    int wallColor;
    int state;
    PImage warning;
    
    int waterLevel;
    
    int lerpSpeed;
    float songSpeed;
    float xLerp;
    float yLerp;
    float rot;
    
    boolean launching;
    boolean readying;
    boolean leave;
    boolean entering;
    boolean onScreen;
    boolean hitable;
    boolean fade = false;
    
    String tag = "";
    
    Wall attached;
    
    Particle []splash; 
    
    Wall(int state, float w, int waterLevel, int scene) {
      
      // Each wall owns twelve spray drops for splashing where it meets the water.
      splash = new Particle[12];
      
      this.state = state;
      warning = loadImage("wallWarning.png");
      
      onScreen = false;
      
      if(state == 0) {
        // State 0 blocks are 1 to 3 widths tall; states 1 and 2 are a fifth of the scene height,
        // so `game` must exist before any Wall is made.
        h = w * PApplet.parseInt(random(1, 4));
      } else if(state == 1 || state == 2) {
        h = game.height * 0.2f;
        if(state == 1) {
          String[] words = { "Hey", "how", "are", "you" };
          tag = words[PApplet.parseInt(random(words.length))];
        }
      }
      this.w = w;
      this.waterLevel = waterLevel;
      // Starts parked two widths left of the screen; the first update sees it off screen and makes
      // it hitable.
      x = (-this.w) * 2;
      y = -h;
      xspeed = 0;
      yspeed = 0;
      xLerp = x;
      yLerp = y;
      readying = false;
      launching = false;
      leave = false;
      entering = false;
      
      String theme = "";
      // Scene numbers map to drop themes in pairs: 0 and 1 day, 2 and 3 storm, 4 and 5 night, 10
      // dark.
      switch(scene) {
        case 0:
        case 1:
          theme = "day";
          break;
        case 2:
        case 3:
          theme = "storm";
          break;
        case 4:
        case 5:
          theme = "night";
          break;
        case 10:
          theme = "dark";
          break;
        default:
          theme = "day";
      }
      for(int i = 0; i < splash.length; i++) {
        splash[i] = new Particle(7.5f, 0, 0, waterLevel, false, i);
        splash[i].changeSprite("player/" + theme + "_drop.png");
      }
       
    }
    
    public void update(float dt) {    
      
      // A wall fully past the left edge counts as off screen and is reset to hitable, ready for
      // reuse.
      if((x + w) < 0) {
        onScreen = false;
        hitable = true;
      } else {
        onScreen = true;
      }
        
      switch(state) {
        case 0:
          state0();
          break;
        case 1:
          state1();
          break;
        case 2:
          state2();
          break;
      }
      
      y += yspeed * (1000f * dt);
      x += xspeed * (1000f * dt);
      
      // Width of the sliding highlight: 0 when the wall's x is at the right edge, rising to w when
      // x reaches -w at the left. With a buffer width of 1280 and w 20, x 630 gives (1280 - 630) /
      // 1300 * 20 = 10. Values above w are reset to 0.
      rot = map(x, gs.width, 0 - w, 0, w);
      if(rot > w) {
        rot = 0; 
      }
      for(int i = 0; i < splash.length; i++) {
        // Spray happens while the wall's bottom is below the surface. The strength is 0 when the
        // top is two heights under the water and 1 when the top reaches the water row; map
        // extrapolates, so it goes above 1 as the wall rises further. Downward speed adds 1% of
        // the strength per unit.
        if(y + h > waterLevel && splash[i].offscreen) {
          float a = 0;
          if(y < waterLevel + h * 2f) {
            a = map(y, waterLevel + h * 2f, waterLevel, 0, 1);
          } else {
            if(y < waterLevel) {
              a = 1;
            }
          }
          if(yspeed > 0) {
            a += a * yspeed * 0.01f;
          }
          splash[i].emit(x + random(w), waterLevel + splash[i].h - 1, random(-1, 1) * a, random(-2, -1) * a);
        }
        splash[i].update(dt);
      }
    
    }
     
    public void draw() {
     
      for(int i = 0; i < splash.length; i++) {
        splash[i].draw();
      }
      // A warning icon sits on the surface while the wall's top is within one width of it. It is
      // most visible near the surface and fades both above and below.
      if(y > waterLevel - w) {
        if(y > waterLevel) {
          game.tint(255, map(y, gs.height, waterLevel, 0, 128));
        } else {
         game.tint(255, map(y, waterLevel, waterLevel - w, 128, 0)); 
        }
        game.image(warning, x, waterLevel - w, w, w);
        game.noTint();
      }
      game.noStroke();
      // Normal walls are black, and walls that have been hit pulse in alpha. In fade mode, used by
      // the night scene, the colour darkens with depth.
      if(!fade) {
        game.fill(0);
        if(!hitable) {
          game.fill(0, 180 + PApplet.parseInt(75f * sin(millis() * timeScale * 100f)));
        }
      } else {
        if(hitable) {
          game.fill(map(y, 0, waterLevel, 80f, 0), 0f, map(y,  0, waterLevel, 10, 0)); 
        } else {  
          game.fill(map(y, 0, waterLevel, 128f, 0), 0f, map(y,  0, waterLevel, 128f, 0), 180 + PApplet.parseInt(75f * sin(millis() * timeScale * 100f)));
        }
      }
      game.rect(x, y, w, h);
      game.fill(255, 200f);
      if(rot > (w * 0.5f)) {
        game.fill(255, map(rot, (w * 0.5f), w, 200, 0));  
      }
      if(rot < w) {
        game.rect(x, y, rot, h);
      }
      game.strokeWeight(2);
      game.noStroke();
      // Horizontal stripes every w pixels down the wall, skipped below the water. They are split
      // at the highlight width into a dark part and a grey part.
      for(int i = 0; i <= h; i+= w) {
        if(y + i < waterLevel) {
          game.fill(0);
          game.rect(x, y + i + 1, rot, 2);
          game.fill(100);
          game.rect(x + rot, y + i + 1, w - rot, 2);
        }
      }
      
      game.noStroke();
    
    }
    
    /**
     * Parks the wall below the bottom right corner and picks a target row two widths in from the
     * right. Rows are whole multiples of h; with h a fifth of the scene height, the random index
     * truncates to 0 to 4.
     */
    public void ready() {
            
      lerpSpeed = 3;
      x = gs.width - w;
      y = game.height;
      yLerp = h * PApplet.parseInt( random( 0f, (game.height / h) ) );
      xLerp = gs.width - (w * 2);
      readying = true;
      
    }
    
    /**
     * Snaps straight to the readied target and hands control to state1, which eases xspeed toward
     * songSpeed by 20% per update.
     */
    public void launch(float songSpeed) {

      this.songSpeed = songSpeed;
      y = yLerp;
      x = xLerp;
      xspeed = 0;
      readying = false;
      launching = true;
      
    }
    
    /**
     * State-2 walls skip readying and appear at once at the right edge on a random row.
     */
    public void quick(float songSpeed) {
    
      x = gs.width - w;
      y = h * PApplet.parseInt(random( 0f, (game.height / h)  ) );
      this.songSpeed = songSpeed;
      xspeed = 0;
      readying = false;
      launching = true;
      
    }
    
    public boolean isReady() {
      // Needs exact equality, which state1 produces by snapping each axis once it is within 1 px.
      return readying && x == xLerp && y == yLerp;
    }
    
    public void state0() {
      
      // Entering blocks drift up and left and wrap to the right edge or the bottom when they leave
      // the screen. Any other case sinks: xspeed decays and gravity of 0.3 per update pulls the
      // block down.
      if(!leave && entering) {
        if(x + w <= 0) {
          x = gs.width;
          xspeed = random(-3, -1);
          yspeed = random(-1, 0);
        }
        if(y + h <= 0) {
          y = gs.height;
          xspeed = random(-3, -1);
          yspeed = random(-1, 0);
        }
      } else {
        yLerp = gs.height;
        lerpSpeed = 20;
        xspeed = lerp(xspeed, 0, 0.01f);
        yspeed += 0.3f;
      }
      
    }
    
    public void state1() {
      
      // Once fully off the left edge, the wall returns to the parked pose, so the pool can ready
      // it again.
      if(x + w <= 0) {
        x = -w * 2; 
        y = -h;
        xspeed = 0;
        yspeed = 0;
        xLerp = x;
        yLerp = y;
        readying = false;
        launching = false;
      }
      
      if(readying) {
        float tolerance = 1;
        yspeed = 0;
        xspeed = 0;
        // Each axis moves a third of the remaining gap per update (lerpSpeed 3); a 300 px gap
        // gives speed 100. It snaps when the step would be under 1 px.
        float Y = (yLerp - y) / lerpSpeed;
        if(abs(Y) < tolerance) {
          y = yLerp;
        } else {
          yspeed = Y;
        }    
        float X = (xLerp - x) / lerpSpeed;
        if(abs(X) < tolerance) {
          x = xLerp;
        } else {
          xspeed = X; 
        }
      } else if(launching) {
        xspeed = lerp(xspeed, songSpeed, 0.2f);
        yspeed = 0;
      }
      
    }
    
    public void state2() {
      
      if(x + w <= 0) {
        x = -w * 2; 
        // Unlike state 1, a reset picks a new random row, because quick walls keep their row.
        y = h * PApplet.parseInt( random(0f, (game.height / h)));
        xspeed = 0;
        yspeed = 0;
        xLerp = x;
        yLerp = y;
        readying = false;
        launching = false;
      }
      
      if(readying) {
        float tolerance = 1;
        yspeed = 0;
        xspeed = 0;
        float X = (xLerp - x) / lerpSpeed;
        if(abs(X) < tolerance) {
          x = xLerp;
        } else {
          xspeed = X; 
        }
      } else if(launching) {
        xspeed = lerp(xspeed, songSpeed, 0.2f);
        yspeed = 0;
      }
      
    }
    
    public void enter() {
      // A wall already entering ignores repeated calls, so one cue can't restart a drifting block.
      if(!entering) {
        leave = false;
        entering = true;
        x = gs.width;
        y = gs.height;
        xspeed = random(-3, -1);
        yspeed = random(-1, 0);
      }
    }
    
    public void leave() {
      leave = true;
      entering = false; 
    }
    
  }
  
/* STATES */  

  class ExitState extends GameState {
    
    long timer;
    int fadeout;
    
    ExitState() {
      timer = millis() + 500;
      fadeout = 0;
    }
    
    public void update(float dt) {
      
      fadeout += 10;
      
      if(music.isPlaying()) {
        music.pause();
      }
     
      if(millis() > timer) {
        music.close();
        minim.stop();
        exit();
      }
    }
    
    public void draw() {
      fill(0, fadeout);
      rect(0, 0, width, height);  
    }
    
  }
  
  /**
   * One track of play. The constructor loads the song and cues, builds the scene buffer, wall
   * pool, player, scenery and scene particles. update turns audio cue flags into wall and particle
   * actions and then steps everything. drawGS renders the scene, its reflection and the intro and
   * outro, and at the end moves on through changeState or escState.
   */
  class PlayState extends GameState {
    
    int scene;
    
    int waterLevel;
    float waterOffset;
    int worldSpeed;
    
    Player player;
    int maxWalls;
    ArrayList<Wall> walls;
    /**
     * Rows reserved by readied state-1 walls, so two walls are less likely to wait on the same
     * row.
     */
    FloatList wallY;
    
    int particleTick;
    ArrayList<GameObject> particles;
    
    long endTimer;
    boolean startEndTimer;
    
    boolean oneLifeMode;
    boolean playAllMode;
    
    boolean attaca;
    long attacaTimer;
    
    Environment env;
    
    boolean pause;
    
    PlayState(int scene, boolean oneLifeMode, boolean playAllMode) {
      
      walls = new ArrayList<Wall>();
      wallY = new FloatList();  
      particles = new ArrayList<GameObject>();
      startEndTimer = false;
      // The scene starts 350 px low and rises into place in drawGS.
      waterOffset = 350f;
      
      // Set before loading music, so losing focus pauses play from the first frame.
      pauseable = true;
      ah.getMusic(scene);
      timeScale = 0.0001f;
      
      this.scene = scene;
      particleTick = 0;
      attaca = false;
      println("one life mode " + oneLifeMode);
      this.oneLifeMode = oneLifeMode;
      this.playAllMode = playAllMode;
      
      waterLevel = gs.height - 64;
      // The scene buffer ends at the water row; the area below it is filled by the water strip and
      // the reflection.
      game = createGraphics(gs.width, waterLevel, P3D);
      
      worldSpeed = 24;
      maxWalls = 40;
      // Walls read `game` in their constructors, so this has to come after the buffer is created.
      instantiateWalls();
      
      player = new Player(scene, waterLevel, oneLifeMode);
      
      env = new Environment(scene, worldSpeed, waterLevel, player);
      
      if(scene == 1) {
        for(int i = 0; i < 20; i++) {
          particles.add( new Rain(waterLevel) );
        }   
      }
      if(scene == 2) {
        for(int i = 0; i < 70; i++) {
          particles.add( new Star(waterLevel) );
        }   
      }
      playMusic();
    }
      
    public void update(float dt) {
    
      ah.update();
      // A ready cue readies the first idle state-1 wall. If its row is already reserved it
      // re-rolls up to 5 times, then keeps the row whatever it is.
      if(ah.ready) {   
        Boolean launched = false;
        for(int i = 0; i < walls.size(); i++) {
          if(!launched) {
            if(!walls.get(i).launching && !walls.get(i).readying) {
              if(walls.get(i).state == 1) {
                walls.get(i).ready();
                
                for(int j = 0; wallY.hasValue(walls.get(i).yLerp) && j < 5; j++) {
                  walls.get(i).ready();
                }
                wallY.append(walls.get(i).yLerp);
                launched = true;
              }
            }
          }         
        }
      }
      
      // A launch cue frees the rows of all readied state-1 walls and sends them all left at speed
      // -6 together.
      if(ah.launch) {
        for(int i = 0; i < walls.size(); i++) {
          if(!walls.get(i).launching && walls.get(i).readying && walls.get(i).state == 1) {
            if(wallY.hasValue(walls.get(i).yLerp)) {
              for(int j = 0; j < wallY.size(); j++) {
                if(wallY.get(j) == walls.get(i).yLerp) {
                  wallY.remove(j);
                }
              }
            }
            walls.get(i).launch(-6);
          }
        }
      }
     
      if(ah.special0) {
        switch(scene) {
          case 0:
            // In scene 0 this cue switches between normal speed and a tenth of it. Returning to
            // normal dims the image to alpha 128, which update then restores.
            if(timeScale == 0.0001f) {
              timeScale = 0.00001f;
            } else {
              timeScale = 0.0001f;
              ah.imgAlpha = 128;
            }
            break;
          case 2:
            break;
        }
        // Tick 5 moves every star; the other particle types ignore tick.
        for(int i = 0; i < particles.size(); i++) {
          particles.get(i).tick(5);
        }
      }
      
      if(ah.special1) {
        switch(scene) {
          // In scene 1 this cue renames the track on screen and shows the new title for 6 s.
          case 1:
            ah.artist = "klslwsk";
            ah.track = "capsule-hello (not so distant future edit)";
            ah.makeLabel();
            attaca = true;
            attacaTimer = millis();
            break;
          case 2:
            /** MOON **/
            for(int i = 0; i < particles.size(); i++) {
              // In scene 2 each cue moves one radius band of stars and then steps to the next
              // band; the switch below wraps the band after 3 back to 0.
              particles.get(i).tick(particleTick);
            }
            particleTick++;
            break;  
        }
      }
      
      if(ah.enter) {
        Boolean placed = false;
        for(int i = 0; i < walls.size(); i++) {
          // One enter cue brings in a single idle block, the first one found.
          if(!walls.get(i).entering && walls.get(i).state == 0 && !placed) {
            walls.get(i).enter();
            placed = true;
          }
        }
      }
      
      if(ah.leave) {
        for(int i = 0; i < walls.size(); i++) {
          if(walls.get(i).entering && walls.get(i).state == 0) {
            walls.get(i).leave();         
          }
        }
      }
 
      // A quick cue places the first state-2 wall that is not already flying, at speed -8.
      if(ah.quick) {
        Boolean placed = false;
        for(int i = 0; i < walls.size(); i++) {
          if(!walls.get(i).launching && walls.get(i).state == 2 && !placed) {
            walls.get(i).quick(-8);
            placed = true;
          }
        }
      }
     
      updateFade();
     
      switch(scene) {
        case 1:
          if(particleTick > 1) {
            particleTick = 0;
          }
          break;
        case 2:
          if(particleTick > 3) {
            particleTick = 0;
          }
          break;
      }
      
      if(attaca && millis() > attacaTimer + 6000) {
        attaca = false; 
      }
      
      // Scenery, particles and walls move before the player, so its collision test sees this
      // frame's wall positions.
      env.update(dt);
      
      for(int i = 0; i < particles.size(); i++) {
        particles.get(i).update(dt);
      }
      for(int i = 0; i < walls.size(); i++) {
        walls.get(i).update(dt);
      }
      
      player.update(walls, dt);

    }
    
    public void drawGS() {
    
      drawGame();
      
      gs.beginDraw();
      
        // The scene rises 1.5% of the remaining offset per frame, 350 to 344.75 on the first
        // frame, and snaps to 0 once the offset is at most 1.
        if(waterOffset > 1) {
          waterOffset = lerp(waterOffset, 0, 0.015f);
        } else {
          waterOffset = 0;
        }
        gs.noTint();
        gs.image(game, 0, 0 - waterOffset);
        
        env.drawWater(waterOffset);
        // Mirrors the scene below the water row: translate to the surface, flip with rotateX(PI),
        // and draw the same buffer again at alpha 100.
        gs.pushMatrix();
          gs.translate(0, waterLevel - waterOffset);
          gs.rotateX(PI);
          gs.tint(255, 100f);
          gs.image(game, 0, -waterLevel);  
        gs.popMatrix();
      
        if(waterOffset > 0 && !startEndTimer) {
          // The opening title fades out as the offset falls from 200 to 0; above 200, map gives
          // more than 255.
          gs.fill(212, map(waterOffset, 200f, 0, 255f, 0f));
          gs.textFont(font);
          gs.textAlign(CENTER);
          gs.text(ah.artist + " - " + ah.track, gs.width * 0.5f, gs.height * 0.75f);
        }
        
        if(attaca) {
          gs.fill(212, map(millis(), attacaTimer, attacaTimer + 6000, 255, 0));
          gs.textFont(font);
          gs.textAlign(CENTER);
          gs.text(ah.artist + " - " + ah.track, gs.width * 0.5f, gs.height * 0.95f);  
        }
      
        // The ending starts when the song stops or a one-life crash has been counted. After a 2 s
        // wait the water lowers and the screen fades by 28 per frame. At 300 it leaves for the
        // menu (after a one-life death) or through changeState, records this track's crashes and
        // rewrites the save file.
        if(!music.isPlaying() || (player.crashes > 0 && oneLifeMode)) {
        
          if(!startEndTimer) {
            endTimer = millis() + 2000;
            startEndTimer = true;
          }
          
          if(startEndTimer && millis() > endTimer) {
            waterOffset = lerp(waterOffset, 350, 0.01f);
            fade += 28;
            if(fade >= 300) {
              fade = 300;
              if(player.crashes > 0 && oneLifeMode) {
                music.pause();
                escState();
              } else {
                changeState(scene, oneLifeMode, playAllMode);
              }
              appendDeaths();
              saveGame();
            }
          }
        }
        
        drawMouse();
      gs.endDraw();
      
    }
    
    /**
     * Draw order sets the layering: sky and clouds, then particles, then the craft, with walls on
     * top.
     */
    public void drawGame() {
      
      game.beginDraw();
 
        env.drawBackground();
      
        for(int i = 0; i < particles.size(); i++) {
          particles.get(i).draw();
        }
      
        player.draw();

        for(int i = 0; i < walls.size(); i++) {
          walls.get(i).draw(); 
        }
      game.endDraw();
      
    }
    
    public void launchWall() {
      for(int i = 0; i < walls.size(); i++) {
         
      }    
    }
    
    /**
     * With 40 walls, indices 0 to 9 are state 0, 10 to 19 state 1 and 20 to 39 state 2, all 20 px
     * wide.
     */
    public void instantiateWalls() {
      
      for(int i = 0; i < maxWalls; i++) {
        if(i < PApplet.parseInt( maxWalls * 0.25f)) {
          walls.add( new Wall(0, 20, waterLevel, scene) );
        } else if(i >= PApplet.parseInt( maxWalls * 0.25f) && i < PApplet.parseInt( maxWalls * 0.5f)) {
          walls.add( new Wall(1, 20, waterLevel, scene) );
        } else if(i >= PApplet.parseInt( maxWalls * 0.5f)) {
          walls.add( new Wall(2, 20, waterLevel, scene) );
        }
      }
      // Scene 2 draws its walls with the depth-shaded colours.
      if(scene == 2) {
        for(int i = 0; i < walls.size(); i++) {
          walls.get(i).fade = true;
        }
      }
    
    }
    
    /**
     * Escape during play returns to the menu and keeps both mode toggles.
     */
    public void escState() {
      state = new MenuState(oneLifeMode, playAllMode);
    } 
    
    /**
     * Stores one count per finished track and clears it, so a later track starts from zero.
     */
    public void appendDeaths() {
      deaths.append(player.crashes);
      player.crashes = 0;
    }
  }
  
  /**
   * Opening screen: shows a slowly turning logo and credits on a background that darkens by 3 per
   * frame. After 6 s it starts a 2 s fade and then opens the menu; Escape exits at any time.
   */
  class SplashScreen extends GameState {

    PImage pLogo;
    int c = 222;
    
    long timer;
    long fadeStart;
    int splashScreenNo = 0;
    boolean fadeout = false;
    float rotateLogo = 0f;
  
    SplashScreen() {
      
      // The superclass constructor has just started the menu song, so it is paused here.
      music.pause();
      
      pLogo = loadImage("processinglogo.png");
      timer = millis() + 6000;
      
    }
    
    public void update(float dt) {
     
      if(esc) {
        state = new ExitState();
      }
      
      if(c > 0) {
        c -= 3;
      }
      // The first expiry starts the fade and a new 2 s timer; the second switches to the menu.
      if(millis() > timer) {
        if(!fadeout) {
          timer = millis() + 2000;
          fadeStart = millis();
          fadeout = true;
        } else {
          state = new MenuState(false, true);
        }
      }
      // The logo starts edge-on, turned a quarter turn away, and rotates by 2*dt per frame.
      rotateLogo += dt * 2f;
    }
    
    public void draw() {
      
      noStroke();
      background(c);
      tint(222);
      pushMatrix();
        translate(width * 0.5f, height * 0.45f, -pLogo.width * 2);
        rotateY(-HALF_PI + rotateLogo);
        image(pLogo, -pLogo.width * 0.5f, -pLogo.height * 0.5f);
      popMatrix();
      fill(222);
      textFont(font);
      textAlign(CENTER);
      text("a game by: Jordan Vale\n\nwith music by: Sapphire Shores\n< music.example >", width *0.5f, height * 0.25f);
      text("built with processing\n< processing.org >", width *0.5f, height * 0.6f);
      
      noFill();
      if(fadeout) {
        stroke(map(millis(), fadeStart, timer + 100, 222f, 0));
      } else {
        stroke(222);
      }
      rect(-10, 0, width + 20, (height * 0.5f) - (screenHeight * 0.5f));
      rect(-10, (height * 0.5f) + (screenHeight * 0.5f), width + 20, (height * 0.5f) - (screenHeight * 0.5f));
      if(fadeout) {
        // The fade is mapped up to 100 ms past the timer, so it reaches about 2000 / 2100 * 255 ≈
        // 243 before the menu replaces this screen.
        fill(0, map(millis(), fadeStart, timer + 100, 0, 255));
        rect(0, 0, width, height);
      }
    }
    
  }
  
  /**
   * Title menu: three track buttons, an exit button and two toggles for one-life and continuous
   * play, drawn into `gs` over a slowly turning background image. Choosing a track fades to black
   * and then starts PlayState with the toggle values; exit goes straight to ExitState.
   */
  class MenuState extends GameState {
  
    PImage bg;
    PImage pLogo;
    float roty = 0f;

    Button b0;
    Button b1;
    Button b2;
    Button b3;
    Toggle t0;
    Toggle t1;
    
    String info;
    
    boolean unlocked = true;
    boolean fading = false;
    int nextState = 0;
    
    /**
     * 9 means no track button has been hovered yet; after a hover, the last track's text stays
     * shown.
     */
    int tabNo = 9;
    
    MenuState(boolean oneLife, boolean continuous) {
      
      // The menu keeps running while unfocused, because draw pauses only pauseable states.
      pauseable = false;
      ah.getMusic(9);
      playMusic();
      bg = loadImage("menutitle.png");
      
      info = "";
      
      game = createGraphics(gs.width, gs.height - 100, P3D);      
      
      b0 = new Button(gs.width * 0.5f - 65, 450, "TRACK 1");
      b1 = new Button(gs.width * 0.5f + 65, 450, "TRACK 2");
      b2 = new Button(gs.width * 0.5f - 65, 490, "TRACK 3");
      b3 = new Button(gs.width * 0.5f + 65, 490, "EXIT");  
      t0 = new Toggle(gs.width * 0.5f - 55,  560, "one life mode");
      t0.on = oneLife;
      t1 = new Toggle(gs.width * 0.5f - 55, 530, "continuous play");
      t1.on = continuous;
      
      background(0);
      imageMode(CENTER);
      // This second buffer replaces the one created above.
      game = createGraphics(parseInt(gs.width * 0.4f), parseInt(gs.height * 0.3f), P3D);
     
    }
    
    public void update(float dt) {
      // Runs the shared audio update and the Escape fade before the menu logic.
      super.update(dt);      
      // Once the menu song passes this position in milliseconds, it restarts from the beginning.
      if(music.position() > 137200) { 
        music.play(0);
      }
      roty += 0.001f * (1000f * dt);
      
      b0.update();
      b1.update();
      if(unlocked) {
        b2.update();
      }
      b3.update();
      t0.update();
      t1.update();
      if(b0.hover) {
        tabNo = 0;
      } else {
        if(b1.hover) {
          tabNo = 1;
        } else {
          if(b2.hover) {
            tabNo = 2;
          } 
        }
      }      
      
      if(b0.isPressed()) {
        fading = true;
        nextState = 0;
      }
      if(b1.isPressed()) {
        fading = true;
        nextState = 1;
      }
      if(b2.isPressed()) {
        fading = true;
        nextState = 2;
      }
      if(b3.isPressed()) {
        state = new ExitState();
      }
      
      // A chosen track darkens the screen by 28 per update; reaching 300 takes 11 updates from 0,
      // and then play starts.
      if(fading) {
        fade += 28;
        if(fade >= 300) {
          fade = 300;
          state = new PlayState(nextState, t0.on, t1.on);
        }
      }
         
    }
    
    public void draw() {
     
      background(0);
      pushMatrix();
      translate(width * 0.5f, height * 0.4f, -300f);
        rotateY(roty);
        rotateX(PI * 0.1f);
        // The background image is dimmed to 120 once a track tab is showing.
        if(tabNo != 9) {
          tint(120);
        }
        image(bg, 0, 0);
      popMatrix();
      gs.beginDraw();
        // Cleared to transparent, so the background drawn to the window shows through `gs` when
        // super.draw composites it.
        gs.clear();
        gs.fill(212);
        gs.textFont(font);
        gs.textAlign(CENTER);
        if(info != null) {
          gs.text(info, gs.width * 0.5f - 200, 350, 400, 100);
        }
        b0.draw();
        b1.draw();
        if(!unlocked) {
          gs.stroke(200);
          gs.noFill();
          gs.rect(b2.x - b2.w * 0.5f, b2.y - b2.h * 0.5f, b2.w, b2.h);
        } else {
          b2.draw();
        }
        b3.draw();
        t0.draw();
        t1.draw();
        
        gs.textAlign(CENTER);
        
        if(tabNo == 0) {
          gs.fill(219);
          gs.text(".:.:.:. TRACK 1 .:.:.:.", gs.width * 0.5f - 300, gs.height * 0.45f, 600, gs.height * 0.1f);
          gs.textFont(font, 17);
          gs.textAlign(LEFT);
          gs.text("Sapphire Shores - SoGreatandPowerful, (KONY, 2012) - 2:42", gs.width * 0.5f - 250 , gs.height * 0.55f, 700, gs.height * 0.3f);
        } else if(tabNo == 1) {
          gs.fill(219);
          gs.text(".:.:.:. TRACK 2 .:.:.:.", gs.width * 0.5f - 300, gs.height * 0.45f, 600, gs.height * 0.1f);
          gs.textFont(font, 17);
          gs.textAlign(LEFT);
          gs.text("Sapphire Shores - Felony Uncle, (PONY, 2013) - 2:46 ", gs.width * 0.5f - 250 , gs.height * 0.55f, 700, gs.height * 0.3f);
        } else if(tabNo == 2) {
          gs.fill(219);
          gs.text(".:.:.:. TRACK 3 .:.:.:.", gs.width * 0.5f - 300, gs.height * 0.45f, 600, gs.height * 0.1f);
          gs.textFont(font, 17);
          gs.textAlign(LEFT);
          gs.text("Sapphire Shores - Moon Bath ~ The Detective Looking Out Over the Ocean, (TONY, 2015) - 3:14", gs.width * 0.5f - 250, gs.height * 0.55f, 500, gs.height * 0.3f);      
        }
        
        gs.fill(100);
        gs.textFont(font, 17);
        gs.textAlign(CENTER);
        gs.text("v 1.0", gs.width * 0.5f, gs.height * 0.95f);
        
        drawMouse();       
      gs.endDraw();
      super.draw();
      if(fade !=0) {
        fill(0, fade);
        rect(0, 0, width, height);
      }
    }
    
    /**
     * The menu uses a larger, thicker cursor cross than the default one.
     */
    public void drawMouse() {
      gs.stroke(228);
      gs.strokeWeight(2);
      gs.line(realMouseX - 6, realMouseY, realMouseX + 6, realMouseY);
      gs.line(realMouseX, realMouseY - 6, realMouseX, realMouseY + 6);
      gs.strokeWeight(1);
    }
  }
  
  /**
   * Starts the sketch by class name and passes along any command-line arguments.
   */
  static public void main(String[] passedArgs) {
    String[] appletArgs = { "helixDX" };
    if(passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
  
}
