import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HelixTest {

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
}
