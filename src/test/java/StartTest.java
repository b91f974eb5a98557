/*
 * Opens a new game for each test, started as its main starts it, to check the splash-to-menu
 * sequence and both ways of ending the game. Every opened game is closed in a finally block, so a
 * failed wait does not leave it running.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {

  @Test
  void startShowsTheSplashScreenThenTheMenuWithItsMusic() {
    Helix helix = Helix.open();
    try {
      assertTrue(helix.on(() -> helix.state instanceof helixDX.SplashScreen));
      helix.until(() -> helix.state instanceof helixDX.MenuState, 120);
      int position = helix.on(() -> helix.music.position());
      helix.until(() -> helix.music.isPlaying() && helix.music.position() > position + 1000, 60);
    } finally {
      helix.close();
    }
  }

  @Test
  void escOnTheSplashScreenAndTheMenusExitButtonPauseTheMusicAndEndTheGame() {
    Helix splash = Helix.open();
    try {
      // Esc on the splash screen must end the game, which Helix records only in ended, and stop
      // the music.
      splash.type((char) 27, 27);
      splash.until(() -> splash.ended, 60);
      assertFalse(splash.music.isPlaying());
    } finally {
      splash.close();
    }

    Helix menu = Helix.open();
    try {
      menu.until(() -> menu.state instanceof helixDX.MenuState && menu.music.isPlaying(), 120);
      // The exit button is 65 right of centre at y 490.
      menu.click(menu.gs.width * 0.5f + 65, 490);
      menu.until(() -> menu.state instanceof helixDX.ExitState, 60);
      menu.until(() -> menu.ended, 60);
      assertFalse(menu.music.isPlaying());
    } finally {
      menu.close();
    }
  }
}
