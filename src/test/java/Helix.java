import static org.junit.jupiter.api.Assertions.fail;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/* HELIX, started as its main starts it and driven through its own event handlers. Only exitActual()
   is overridden, to see that the game ends itself without ending the tests' JVM. Reads and changes
   of its state run on the sketch's own thread, before a draw(). */
public class Helix extends helixDX {

  volatile boolean ended;
  final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

  public void exitActual() {
    ended = true;
  }

  public class Tasks {
    public void pre() {
      // Runs every task queued so far before this frame's draw(), so tests read and change state
      // only between frames.
      for(Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
        task.run();
      }
    }
  }

  static Helix open() {
    Helix helix = new Helix();
    helix.registerMethod("pre", helix.new Tasks());
    PApplet.runSketch(new String[] { "helixDX" }, helix);
    // Once a second frame starts, setup() and the first draw() are done.
    helix.until(() -> helix.frameCount > 1, 120);
    return helix;
  }

  /* ends the game as its exit state does, after a test */
  void close() {
    if(!ended) {
      on(() -> { minim.stop(); exit(); return null; });
    }
  }

  /* runs the task on the sketch's thread, or on this one once the game has ended */
  <T> T on(Callable<T> task) {
    try {
      FutureTask<T> future = new FutureTask<>(task);
      tasks.add(future);
      // 1200 waits of 100 ms give a task 120 s. Once the game has ended, pre() no longer runs, so
      // the task runs here and its queued copy is left unrun.
      for(int i = 0; i < 1200; i++) {
        if(ended) {
          return task.call();
        }
        try {
          return future.get(100, TimeUnit.MILLISECONDS);
        } catch(TimeoutException e) {
        }
      }
      throw new TimeoutException();
    } catch(Exception e) {
      throw new AssertionError(e);
    }
  }

  void until(Callable<Boolean> condition, int seconds) {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while(!on(condition)) {
      if(System.currentTimeMillis() > end) {
        fail("not within " + seconds + " s");
      }
      try {
        Thread.sleep(50);
      } catch(InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  void frames(int count) {
    int target = on(() -> frameCount) + count;
    // ended ends the wait as soon as the game ends, so it does not run out the 120 s.
    until(() -> ended || frameCount >= target, 120);
  }

  void key(int action, char key, int keyCode) {
    postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, key, keyCode));
  }

  /* presses a key and holds it for a few frames */
  void type(char key, int keyCode) {
    key(KeyEvent.PRESS, key, keyCode);
    frames(3);
    key(KeyEvent.RELEASE, key, keyCode);
    frames(2);
  }

  void type(char key) {
    type(key, Character.toUpperCase(key));
  }

  /* a mouse event at a point of the game screen gs */
  void mouse(int action, float x, float y) {
    // Adds the bar above the centred game screen: a 490 px window with a 420 px gs gives a top of
    // 35.
    int top = on(() -> (height - gs.height) / 2);
    postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, (int) x, (int) y + top, LEFT, 1));
  }

  /* moves to the point, then presses the button for longer than a frame */
  void click(float x, float y) {
    mouse(MouseEvent.MOVE, x, y);
    frames(2);
    mouse(MouseEvent.PRESS, x, y);
    frames(3);
    mouse(MouseEvent.RELEASE, x, y);
    frames(2);
  }
}
