/*
 * Starts the game, checks that its screen is current on the display and that loading begins, then
 * decodes a deflated two-pixel row through the screen's image builder and checks the colours; the
 * game is stopped after the test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.zip.Deflater;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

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
    // Sprite rows that come already deflated (flag 1) decode to their palette colours: blue, red.
    Deflater deflater = new Deflater();
    // The input is a leading 0, then indices 1 and 0, which pick blue then red from the palette.
    deflater.setInput( new byte[] { 0, 1, 0 } );
    deflater.finish();
    byte[] payload = new byte[ 64 ];
    int length = deflater.deflate( payload );
    // Three-byte RGB entries: entry 0 is red, entry 1 is blue.
    byte[] palette = { ( byte )0xff, 0, 0, 0, 0, ( byte )0xff };
    Image image = ( Image )game.call( game.screen, "createPngImage", 2, 1, 8, payload, length, palette,
        255, 1 );
    int[] pixels = new int[ 2 ];
    image.getRGB( pixels, 0, 2, 0, 0, 2, 1 );
    // Expected values are ARGB with full alpha.
    assertArrayEquals( new int[] { 0xff0000ff, 0xffff0000 }, pixels );
  }
}
