/*
 * JUnit tests that run the packaged MIDlet through Game and check its start-up screens, menus,
 * texts, settings and saved record. Each test starts its own emulated MIDlet into game, and stop()
 * ends it after the test. Keys go through Game.key(), which pauses after each press, and screen
 * values are read back from the live screen by reflection. Menus are named by their int offset in
 * the packed menu table, read from currentMenu; 112 is the one the main-menu state shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class MenusTest {
  /**
   * The MIDlet of the running test; it stays null until a test starts one, so stop() can skip it.
   */
  private Game game;

  @After
  public void stop() throws Exception {
    if( game != null ) {
      game.stop();
    }
  }

  /**
   * The offset, in the packed menu table, of the menu on screen.
   */
  private int command() throws Exception {
    return game.i( "currentMenu" );
  }

  /** Opens main-menu row 'row' and waits for the menu it opens. */
  private void openRow( int row, int menu ) throws Exception {
    for( int i = 0; i < row; i++ ) {
      game.key( Game.DOWN );
    }
    game.key( Game.FIRE );
    // Polls for up to three seconds and then asserts, so a wrong menu fails with its actual offset
    // instead of hanging.
    for( long end = System.currentTimeMillis() + 3000; command() != menu && System.currentTimeMillis() < end; ) {
      Thread.sleep( 20 );
    }
    assertEquals( menu, command() );
    game.draw();
  }

  @Test
  public void startUpShowsLoadingSoundQuestionSplashesAndTitleThenTheMainMenu() throws Exception {
    game = Game.start();
    // Loading state; after 300 ms the progress value must have left 0.
    game.waitState( 0x10001000, 3000 );
    Thread.sleep( 300 );
    assertTrue( "the loading bar moves", game.i( "progressValue" ) > 0 );
    game.waitState( 0x20001001, 5000 );
    assertEquals( 4, command() );
    // menuRecord's third int is the row count that Packer fills in, so the sound question has two
    // rows.
    assertEquals( 2, ( ( int[] )game.get( "menuRecord" ) )[ 2 ] );
    game.draw();
    game.key( Game.FIRE );
    game.waitState( 0x20001002, 3000 );
    assertNotNull( "splash picture", game.get( "backgroundImage" ) );
    game.draw();
    // The splashes advance on their own, with no key press.
    game.waitState( 0x20001800, 8000 );
    assertNotNull( "second splash picture", game.get( "backgroundImage" ) );
    game.draw();
    game.waitState( 0x20001004, 10000 );
    assertNotNull( "title picture", game.get( "overlayImage" ) );
    game.waitIdle();
    game.draw();
    game.key( Game.FIRE );
    game.waitState( Game.MAIN_MENU, 3000 );
    game.draw();
    assertEquals( 112, command() );
  }

  @Test
  public void textsReadBackThroughTheCacheInAnyOrder() throws Exception {
    game = Game.start();
    game.waitState( 0x20001001, 10000 );
    List<String> lines = new ArrayList<>();
    for( String line : Files.readAllLines( Paths.get( "src/res/strings.txt" ) ) ) {
      if( !line.startsWith( "#" ) && !line.isEmpty() ) {
        lines.add( line );
      }
    }
    // Far apart ids in turn, so that blocks of the 50-text cache are loaded and pushed out.
    for( int n = 0; n < lines.size(); n++ ) {
      // Alternates between the front and the back: with six lines, the order is 0, 5, 1, 4, 2, 3.
      String line = lines.get( n % 2 == 0 ? n / 2 : lines.size() - 1 - n / 2 );
      int space = line.indexOf( ' ' );
      Object text = game.call( game.app, "getLocalizedString", Integer.parseInt( line.substring( 0, space ) ) );
      // Applies the same "\n" replacement that Packer makes.
      assertEquals( line.substring( space + 1 ).replace( "\\n", "\n" ), text );
    }
    assertNull( "an id with no text", game.call( game.app, "getLocalizedString", 214 ) );
  }

  @Test
  public void soundChoiceAndOptionsToggleAndAreSavedInTheRecord() throws Exception {
    // Row 1 of the sound question (DOWN, then FIRE) is the answer that sets setting 1 to 0.
    game = Game.start().toMainMenu( 1 );
    assertEquals( "the start-up answer No turns sound off", 0, game.setting( 1 ) );
    openRow( 2, 60 );
    // Each FIRE on the options row flips setting 1.
    game.key( Game.FIRE );
    assertEquals( 1, game.setting( 1 ) );
    game.key( Game.FIRE );
    assertEquals( 0, game.setting( 1 ) );
    game.key( Game.RIGHT_SOFT );
    assertEquals( 112, command() );
    // RIGHT_SOFT on the main menu opens menu 44 while the state stays the main-menu state. A
    // second RIGHT_SOFT ends the MIDlet, which writes the record.
    game.key( Game.RIGHT_SOFT );
    assertEquals( 44, command() );
    game.waitState( Game.MAIN_MENU, 3000 );
    game.key( Game.RIGHT_SOFT );
    Thread.sleep( 300 );
    DataInputStream record = Game.savedRecord();
    // Record layout read here: an int 7, a block skipped by its int length, an int 5, then the two
    // sound bytes.
    assertEquals( 7, record.readInt() );
    record.skipBytes( record.readInt() );
    assertEquals( 5, record.readInt() );
    assertEquals( "sound is saved off", 0, record.readByte() );
    assertEquals( 0, record.readByte() );
    // restart() keeps the record stores, so start-up reads the settings just saved.
    game = game.restart();
    game.waitState( 0x20001001, 10000 );
    assertEquals( "with both sound settings off, a start turns sound on", 1, game.setting( 1 ) );
  }

  @Test
  public void helpScrollsAndGoesBack() throws Exception {
    game = Game.start().toMainMenu( 0 );
    openRow( 3, 220 );
    Thread.sleep( 200 );
    assertEquals( 0, game.i( "scrollOffset" ) );
    assertTrue( "help tells the payout shown beside each kind",
        String.join( " ", ( String[] )game.get( "scrollLines" ) ).contains( "wins the amount shown beside it, $1m, $3m or $5m" ) );
    // DOWN moves the offset below 0, and UP brings it back to 0.
    game.key( Game.DOWN );
    int scrolled = game.i( "scrollOffset" );
    assertTrue( "down scrolls the text", scrolled < 0 );
    game.key( Game.UP );
    assertEquals( 0, game.i( "scrollOffset" ) );
    game.key( Game.RIGHT_SOFT );
    assertEquals( 112, command() );
  }

  @Test
  public void configuredLinkOpensItsDialogThenTheAddressAndCloses() throws Exception {
    final List<String> messages = new CopyOnWriteArrayList<>();
    // MicroEmulator reports the opened address as a message, which this listener collects.
    Message.addListener( ( level, title, text, error ) -> messages.add( text ) );
    game = Game.start().toMainMenu( 0 );
    // The main menu has five rows when a link is configured, and its title comes from link.txt.
    assertEquals( "the link row is shown", 5, ( ( int[] )game.get( "menuRecord" ) )[ 2 ] );
    assertEquals( "More games", game.get( "menuTitle" ) );
    openRow( 4, 272 );
    // LEFT_SOFT in the link dialog opens the address, after which the emulator no longer runs this
    // MIDlet.
    game.key( Game.LEFT_SOFT );
    Thread.sleep( 500 );
    assertTrue( messages.toString(), messages.toString().contains( "http://localhost:8080/games" ) );
    assertNotSame( "the MIDlet closed", game.app, MIDletBridge.getCurrentMIDlet() );
  }

  @Test
  public void exitScreenEndsTheMidletAndSavesTheSettings() throws Exception {
    game = Game.start().toMainMenu( 0 );
    game.key( Game.RIGHT_SOFT );
    assertEquals( 44, command() );
    int[] keys = ( int[] )game.get( "actionSlots" );
    assertEquals( "the link key shows", 312, keys[ 8 ] );
    game.waitState( Game.MAIN_MENU, 3000 );
    assertNotNull( "exit picture", game.get( "backgroundImage" ) );
    game.draw();
    game.key( Game.RIGHT_SOFT );
    Thread.sleep( 300 );
    // Ending clears GameApp's static canvas, the same field that Game.stop() checks.
    assertNull( game.app.getClass().getField( "canvas" ).get( null ) );
    assertEquals( "the settings are saved", 7, Game.savedRecord().readInt() );
  }

  @Test
  public void debugCodeOnTheFirstGameScreenThenLeftAndRightCycleTheMenuCode() throws Exception {
    game = Game.start().toMainMenu( 0 );
    game.key( Game.FIRE );
    game.waitState( 0x20003000, 5000 );
    game.waitIdle();
    // The key codes are these chars' own values, typed on the first game screen.
    game.keys( '1', '9', '7', '3', '4', '6' );
    assertTrue( ( Boolean )game.get( "debugOverlay" ) );
    // With the debug overlay on, RIGHT_SOFT opens menu 148; RIGHT then changes gmgCode and leaves
    // that menu for 112.
    game.key( Game.RIGHT_SOFT );
    assertEquals( 148, command() );
    game.draw();
    game.key( Game.RIGHT );
    assertEquals( 1, game.i( "gmgCode" ) );
    assertEquals( 112, command() );
    game.key( Game.LEFT );
    game.key( Game.LEFT );
    assertEquals( 9, game.i( "gmgCode" ) );
  }
}
