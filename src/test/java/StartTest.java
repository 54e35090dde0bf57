import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;

public class StartTest {
  private Game game;

  @After
  public void stop() throws Exception {
    game.stop();
  }

  @Test
  public void startAppShowsTheGameScreenAndLoads() throws Exception {
    game = Game.start();
    assertEquals( "GameScreen", game.screen.getClass().getName() );
    assertSame( game.screen, Display.getDisplay( game.app ).getCurrent() );
    // The game thread takes start-up state 4096 into its loading phase.
    game.waitState( 0x10001000, 3000 );
  }
}
