/*
 * JUnit tests that play the quiz in the emulated MIDlet and check its questions, scores, saved
 * game and sounds. The helpers chain the screens: play() goes from the main menu to the category
 * screen, choose() opens a question, and answer() confirms one. Each step waits in waitScreen()
 * for state 0x20003000 plus a screen number, an idle transition and a draw that does not throw.
 * Scores are per-side int arrays, read at currentSide through side(). Some tests skip the screens
 * and call generateQuestion() and generateBonusQuestion() directly, to check that generated
 * questions have distinct answers from the matching group.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuizTest {
  private Game game;

  @After
  public void stop() throws Exception {
    if( game != null ) {
      game.stop();
    }
  }

  /** Waits for game screen 'sub' in its active phase, with no transition running. */
  private void waitScreen( int sub ) throws Exception {
    // Screen numbers used here: 0 intro, 2 categories, 3 bonus, 4 question, and 5 after an answer.
    // Screen 6 shows lastResult, 7 pays out the remaining lives, and 8 is the pause menu.
    game.waitState( 0x20003000 | sub, 5000 );
    game.waitIdle();
    game.draw();
  }

  private int side( String name ) throws Exception {
    // For example, side("bankroll") is bankroll[currentSide].
    return ( ( int[] )game.get( name ) )[ game.i( "currentSide" ) ];
  }

  /** From the main menu, starts side 'row' and goes on from its intro to the category screen. */
  private void play( int row ) throws Exception {
    // Row 0 starts the classic game, with 3 lives and 20 turns; row 1 starts sudden death, with 1
    // life.
    for( int i = 0; i < row; i++ ) {
      game.key( Game.DOWN );
    }
    game.key( Game.FIRE );
    waitScreen( 0 );
    game.key( Game.FIRE );
    waitScreen( 2 );
  }

  /** On the category screen, takes row 'tier' and waits for the question. */
  private void choose( int tier ) throws Exception {
    for( int i = 0; i < tier; i++ ) {
      game.key( Game.DOWN );
    }
    game.key( Game.FIRE );
    waitScreen( 4 );
  }

  /** Moves to the right answer (answer 0) or a wrong one, and confirms it. */
  private void answer( boolean right ) throws Exception {
    String[] entries = ( String[] )game.get( "questionTexts" );
    assertEquals( "four distinct answers", 4, new HashSet<>( Arrays.asList( entries ).subList( 1, 5 ) ).size() );
    // UP moves the selection until it reaches the target, so a selection that never lands there
    // runs until the test's timeout.
    for( int target = right ? 0 : 1; game.i( "selectedAnswer" ) != target; ) {
      game.key( Game.UP );
    }
    game.key( Game.FIRE );
  }

  @Test( timeout = 300000 )
  public void classicGamePlaysTwentyQuestionsWithBonusesToTheEnd() throws Exception {
    game = Game.start().toMainMenu( 0 );
    play( 0 );
    assertTrue( "the intro tells the payout shown beside the category",
        String.join( " ", ( String[] )game.get( "bodyLines" ) ).contains( "wins the amount shown beside the category" ) );
    assertEquals( 3, side( "livesLeft" ) );
    assertEquals( 20, game.i( "turnsLeft" ) );
    int bonuses = 0;
    for( int answered = 0; answered < 20; answered++ ) {
      // State 0x20003003 is the bonus screen, which takes the place of a category choice after 5,
      // 10 and 15 answers.
      boolean bonus = game.i( "screenState" ) == 0x20003003;
      if( bonus ) {
        assertTrue( "bonus after 5, 10 and 15 answers", answered == 5 || answered == 10 || answered == 15 );
        bonuses++;
        game.key( Game.FIRE );
        waitScreen( 4 );
      } else {
        // The tiers are taken in turn: 0, 1, 2.
        choose( answered % 3 );
        int type = ( ( int[] )game.get( "categoryTypes" ) )[ answered % 3 ];
        assertEquals( "the chosen type", type, game.i( "selectedType" ) );
      }
      int before = side( "bankroll" ), lives = side( "livesLeft" );
      // Answers 1 and 7 are wrong, which leaves 18 of 20 right and one life.
      boolean right = answered != 1 && answered != 7;
      answer( right );
      // The twentieth answer leads to the payout screen instead of screen 5, so the loop ends
      // here.
      if( answered == 19 ) {
        break;
      }
      waitScreen( 5 );
      if( right ) {
        // The bankroll gains ten times the wager; for tier 2 that is 10 x 500000 = 5000000. It
        // counts up, so it falls short at first and is whole after 700 ms.
        int wager = bonus ? 1000000 : new int[] { 100000, 300000, 500000 }[ answered % 3 ];
        assertTrue( "counted up step by step", side( "bankroll" ) < before + 10 * wager );
        Thread.sleep( 700 );
        assertEquals( before + 10 * wager, side( "bankroll" ) );
      } else {
        assertEquals( "a wrong answer costs a life", lives - 1, side( "livesLeft" ) );
      }
      game.key( Game.FIRE );
      // Masking out the middle bits accepts either the category screen (…02) or the bonus screen
      // (…03), whichever comes next.
      for( long end = System.currentTimeMillis() + 5000; ( game.i( "screenState" ) & 0xf0000fff ) != 0x20000002 && ( game.i( "screenState" ) & 0xf0000fff ) != 0x20000003; ) {
        assertTrue( System.currentTimeMillis() < end );
        Thread.sleep( 10 );
      }
      game.waitIdle();
    }
    assertEquals( 3, bonuses );
    waitScreen( 7 );
    // Screen 7 first finishes counting the pending amount, then takes the remaining life and pays
    // for it.
    while( game.i( "pendingAmount" ) > 0 ) {
      Thread.sleep( 10 );
    }
    int before = side( "bankroll" );
    assertEquals( 1, side( "livesLeft" ) );
    while( side( "livesLeft" ) > 0 ) {
      Thread.sleep( 10 );
    }
    assertEquals( "the life left pays $5m", before + 5000000, side( "bankroll" ) );
    game.key( Game.FIRE );
    waitScreen( 6 );
    assertEquals( "18/20", game.get( "lastResult" ) );
    assertEquals( side( "bankroll" ), side( "bestBankroll" ) );
    game.key( Game.FIRE );
    game.waitState( Game.MAIN_MENU, 5000 );
    assertEquals( 112, game.i( "currentMenu" ) );
  }

  @Test( timeout = 120000 )
  public void classicGameEndsWhenTheLastLifeGoes() throws Exception {
    game = Game.start().toMainMenu( 0 );
    play( 0 );
    // Wrong answers with 3 and then 2 lives left return to the categories; the third wrong answer
    // goes straight to screen 6.
    for( int lives = 3; lives > 1; lives-- ) {
      choose( 0 );
      answer( false );
      waitScreen( 5 );
      assertEquals( lives - 1, side( "livesLeft" ) );
      game.key( Game.FIRE );
      waitScreen( 2 );
    }
    choose( 0 );
    answer( false );
    waitScreen( 6 );
    assertEquals( "0/20", game.get( "lastResult" ) );
  }

  @Test( timeout = 120000 )
  public void suddenDeathEndsOnTheFirstWrongAnswerWithTheRightOnesCounted() throws Exception {
    game = Game.start().toMainMenu( 0 );
    play( 1 );
    assertEquals( 1, side( "livesLeft" ) );
    for( int answered = 0; answered < 3; answered++ ) {
      choose( 0 );
      // Two right answers, then a wrong one that ends the game at once.
      answer( answered < 2 );
      if( answered < 2 ) {
        waitScreen( 5 );
        game.key( Game.FIRE );
        waitScreen( 2 );
      }
    }
    waitScreen( 6 );
    assertEquals( "2", game.get( "lastResult" ) );
  }

  @Test( timeout = 120000 )
  public void everyQuestionTypeAndTheBonusHaveOneRightAndThreeDistinctWrongAnswersOnEveryTier() throws Exception {
    game = Game.start();
    game.waitState( 0x20001001, 10000 );
    for( int tier = 0; tier < 3; tier++ ) {
      for( int type = 0; type < 5; type++ ) {
        for( int n = 0; n < 40; n++ ) {
          // Calls the generator directly, 40 times for each tier and type, with no screens in
          // between.
          String[] question = ( String[] )game.call( game.screen, "generateQuestion", tier, type );
          check( question );
        }
      }
      for( int n = 0; n < 40; n++ ) {
        check( ( String[] )game.call( game.screen, "generateBonusQuestion", tier, -1 ) );
      }
    }
  }

  @Test( timeout = 120000 )
  public void wrongActorsAndRolesComeFromTheRightAnswersGroupAtTheGroupsEdges() throws Exception {
    // The female names, as films.txt marks them; the first of them starts its group.
    HashSet<String> female = new HashSet<>();
    for( String line : Files.readAllLines( Paths.get( "src/res/films.txt" ) ) ) {
      for( String pair : line.startsWith( "#" ) ? new String[ 0 ] : line.split( "\\|" )[ 3 ].split( ";" ) ) {
        if( pair.trim().startsWith( "f " ) ) {
          // Splits at " = ", so both the actor and the role of each "f " pair count as female.
          female.addAll( Arrays.asList( pair.trim().substring( 2 ).split( " = " ) ) );
        }
      }
    }
    game = Game.start();
    game.waitState( 0x20001001, 10000 );
    // The first film, with the first female actor and role, is in tier 0.
    for( int n = 0; n < 1000; n++ ) {
      // Over 1000 tier-0 questions, types 1 and 4 alternate.
      String[] question = ( String[] )game.call( game.screen, "generateQuestion", 0, 1 + 3 * ( n % 2 ) );
      for( int i = 2; i < 5; i++ ) {
        // Each wrong answer must be female exactly when the right answer is.
        assertEquals( Arrays.toString( question ), female.contains( question[ 1 ] ), female.contains( question[ i ] ) );
      }
    }
  }

  /**
   * A generated question passes when its text holds no '@' and its four answers are distinct and
   * non-empty.
   */
  private static void check( String[] question ) {
    assertFalse( question[ 0 ], question[ 0 ].contains( "@" ) );
    assertEquals( Arrays.toString( question ), 4, new HashSet<>( Arrays.asList( question ).subList( 1, 5 ) ).size() );
    for( int i = 1; i < 5; i++ ) {
      assertFalse( Arrays.toString( question ), question[ i ].isEmpty() );
    }
  }

  @Test( timeout = 120000 )
  public void pauseMenuSettlesTheBetOpensOnHidingResumesAndKeepsTheGame() throws Exception {
    game = Game.start().toMainMenu( 0 );
    play( 0 );
    choose( 2 );
    int before = side( "bankroll" );
    answer( true );
    waitScreen( 5 );
    // Pausing and starting the MIDlet while the answer counts up settles the full 10 x 500000 at
    // once and opens pause menu 148.
    MIDletBridge.getMIDletAccess( game.app ).pauseApp();
    Thread.sleep( 200 );
    MIDletBridge.getMIDletAccess( game.app ).startApp();
    game.waitState( 0x20003008, 3000 );
    assertEquals( 148, game.i( "currentMenu" ) );
    assertEquals( "the bet is settled", before + 5000000, side( "bankroll" ) );
    game.key( Game.FIRE );
    waitScreen( 5 );
    // RIGHT_SOFT opens the same pause menu, whose fourth row goes to the main menu.
    game.key( Game.RIGHT_SOFT );
    assertEquals( 148, game.i( "currentMenu" ) );
    assertEquals( 0x20003008, game.i( "screenState" ) );
    game.draw();
    game.keys( Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE );
    game.waitState( Game.MAIN_MENU, 3000 );
    assertEquals( 112, game.i( "currentMenu" ) );
    // With a game kept, FIRE on the main menu opens menu 196, and its first row continues that
    // game.
    game.key( Game.FIRE );
    assertEquals( "the game is kept", 196, game.i( "currentMenu" ) );
    game.key( Game.FIRE );
    waitScreen( 2 );
    assertEquals( 1, side( "winCount" ) );
    assertEquals( before + 5000000, side( "bankroll" ) );
  }

  /** The saved game's counts as the record holds them: lives, wins, losses, bankroll, best. */
  private static int[] savedSide0() throws Exception {
    DataInputStream record = Game.savedRecord();
    // Skips the leading int and two length-prefixed blocks; the int after them must be positive,
    // and the byte after that 0.
    record.readInt();
    record.skipBytes( record.readInt() );
    record.skipBytes( record.readInt() );
    assertTrue( record.readInt() > 0 );
    assertEquals( 0, record.readByte() );
    int[] counts = new int[ 5 ];
    for( int i = 0; i < 5; i++ ) {
      counts[ i ] = record.readInt();
      // Each count is stored as a pair of ints, and the second int of each pair is skipped.
      record.readInt();
    }
    return counts;
  }

  @Test( timeout = 120000 )
  public void savedGameContinuesAfterARestartAndStartsAgainFromZero() throws Exception {
    game = Game.start().toMainMenu( 0 );
    play( 0 );
    choose( 1 );
    answer( true );
    waitScreen( 5 );
    // A right answer on tier 1 gives 10 x 300000 = 3000000 and one win, and this is saved before
    // any restart.
    assertArrayEquals( "saved after the answer", new int[] { 3, 1, 0, 3000000, 0 }, savedSide0() );
    game.stop();
    game = game.restart().toMainMenu( 0 );
    game.key( Game.FIRE );
    assertEquals( 196, game.i( "currentMenu" ) );
    game.key( Game.FIRE );
    waitScreen( 2 );
    assertEquals( 1, side( "winCount" ) );
    assertEquals( 3000000, side( "bankroll" ) );
    assertEquals( 3, side( "livesLeft" ) );
    game.key( Game.RIGHT_SOFT );
    // Pause, then the fourth row to the main menu; there, FIRE opens menu 196, whose second row
    // starts a new game from zero.
    game.keys( Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE );
    game.waitState( Game.MAIN_MENU, 3000 );
    game.keys( Game.FIRE, Game.DOWN, Game.FIRE );
    waitScreen( 0 );
    assertEquals( 0, side( "winCount" ) );
    assertEquals( 0, side( "bankroll" ) );
  }

  /**
   * True when some player slot holds the given sound id together with a non-null player.
   */
  private boolean handed( int sound ) throws Exception {
    Object[] players = ( Object[] )game.get( "players" );
    short[] sounds = ( short[] )game.get( "playerSounds" );
    for( int i = 0; i < sounds.length; i++ ) {
      if( sounds[ i ] == sound && players[ i ] != null ) {
        return true;
      }
    }
    return false;
  }

  @Test( timeout = 120000 )
  public void soundEffectsGoToTheMediaPlayerOnlyWhenSoundIsOn() throws Exception {
    game = Game.start().toMainMenu( 1 );
    play( 0 );
    choose( 0 );
    answer( false );
    waitScreen( 5 );
    // Sound is off after the start-up answer, so sound 61 after a wrong answer gets no player.
    assertFalse( handed( 61 ) );
    game.key( Game.RIGHT_SOFT );
    // The second row of the pause menu turns sound on, and sound 60 must then get a player within
    // two seconds.
    game.keys( Game.DOWN, Game.FIRE );
    assertEquals( 1, game.setting( 1 ) );
    for( long end = System.currentTimeMillis() + 2000; !handed( 60 ) && System.currentTimeMillis() < end; ) {
      Thread.sleep( 20 );
    }
    assertTrue( "sound on plays 60", handed( 60 ) );
    // UP, then FIRE, takes the first pause row, which returns to screen 5.
    game.keys( Game.UP, Game.FIRE );
    waitScreen( 5 );
    game.key( Game.FIRE );
    waitScreen( 2 );
    choose( 0 );
    answer( false );
    waitScreen( 5 );
    assertTrue( handed( 61 ) );
  }
}
