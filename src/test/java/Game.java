import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts the packaged MIDlet in MicroEmulator's headless launcher, as the README's
 * start does, and reads its live GameApp and GameScreen. Those classes come from the emulator's
 * MIDlet class loader, so they are reached by reflection.
 */
public final class Game {
  /**
   * Digit keys are sent as their character codes instead, as '1' in the tests.
   */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  public static final int MAIN_MENU = 0x20002000;

  public MIDlet app;
  public Object screen;

  public static Game start() throws Exception {
    // The device is 240 by 320, the size draw() paints at.
    Headless.main( new String[] { "--resizableDevice", "240", "320", "--propertiesjad", "src/main/jad/program.jad", "--appclasspath", "target/classes", "GameApp" } );
    return attach();
  }

  /** Starts the MIDlet again in the same emulator, whose record stores are kept. */
  public Game restart() throws Exception {
    ( ( Common )MIDletBridge.getMicroEmulator() ).initMIDlet( true );
    return attach();
  }

  private static Game attach() throws Exception {
    Game game = new Game();
    // Polls every 20 ms for up to 10 s until the current MIDlet is GameApp and its static canvas
    // field is set. The class is matched by name because it belongs to the emulator's class
    // loader.
    for( long end = System.currentTimeMillis() + 10000; game.screen == null; Thread.sleep( 20 ) ) {
      if( System.currentTimeMillis() > end ) {
        throw new AssertionError( "the MIDlet made no GameScreen" );
      }
      game.app = MIDletBridge.getCurrentMIDlet();
      boolean ours = game.app != null && game.app.getClass().getName().equals( "GameApp" );
      game.screen = ours ? game.app.getClass().getField( "canvas" ).get( null ) : null;
    }
    return game;
  }

  /** Goes from start-up to the main menu, answering the sound question with the given row. */
  public Game toMainMenu( int soundRow ) throws Exception {
    waitState( 0x20001001, 10000 );
    // The question has two rows, so any positive soundRow picks the second.
    if( soundRow > 0 ) {
      key( DOWN );
    }
    key( FIRE );
    waitState( 0x20001004, 20000 );
    waitIdle();
    key( FIRE );
    waitState( MAIN_MENU, 5000 );
    waitIdle();
    draw();
    return this;
  }

  /** Draws the current frame as the game thread does; a missing text or picture makes it throw. */
  public void draw() throws Exception {
    // The image has to match the 240 x 320 device.
    call( screen, "paintScreen", Image.createImage( 240, 320 ).getGraphics(), i( "screenState" ) );
  }

  public static Field field( Object target, String name ) throws Exception {
    // Walks up the superclasses, so inherited private fields are found; a subclass field hides one
    // of the same name further up.
    for( Class<?> c = target.getClass(); c != null; c = c.getSuperclass() ) {
      try {
        Field f = c.getDeclaredField( name );
        f.setAccessible( true );
        return f;
      } catch( NoSuchFieldException next ) {
      }
    }
    throw new NoSuchFieldException( name );
  }

  public Object get( String name ) throws Exception {
    return field( screen, name ).get( screen );
  }

  public int i( String name ) throws Exception {
    return ( ( Number )get( name ) ).intValue();
  }

  public Object call( Object target, String name, Object... args ) throws Exception {
    // Matches by name and argument count only, among methods the class declares itself. With
    // overloads of equal count, whichever getDeclaredMethods lists first wins. Boxed arguments are
    // unboxed for primitive parameters.
    for( Method m : target.getClass().getDeclaredMethods() ) {
      if( m.getName().equals( name ) && m.getParameterCount() == args.length ) {
        m.setAccessible( true );
        return m.invoke( target, args );
      }
    }
    throw new NoSuchMethodException( name );
  }

  public int setting( int id ) throws Exception {
    return ( ( Integer )call( app, "getSetting", id ) ).intValue();
  }

  /** Presses and releases a key, then gives the game three frames to take it. */
  public void key( int code ) throws Exception {
    call( screen, "keyPressed", code );
    Thread.sleep( 30 );
    call( screen, "keyReleased", code );
    Thread.sleep( 170 );
  }

  public void keys( int... codes ) throws Exception {
    for( int code : codes ) {
      key( code );
    }
  }

  public int waitState( int state, long millis ) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while( i( "screenState" ) != state ) {
      if( System.currentTimeMillis() > end ) {
        throw new AssertionError( "screen state " + Integer.toHexString( i( "screenState" ) ) + " is not " + Integer.toHexString( state ) );
      }
      Thread.sleep( 5 );
    }
    return state;
  }

  /** Waits until no transition runs. */
  public void waitIdle() throws Exception {
    // Gives up without error after 5 s, then waits 100 ms more either way.
    for( long end = System.currentTimeMillis() + 5000; ( Boolean )get( "transitioning" ) && System.currentTimeMillis() < end; ) {
      Thread.sleep( 20 );
    }
    Thread.sleep( 100 );
  }

  /** The settings record RSAD8, as the MIDlet last saved it. */
  public static DataInputStream savedRecord() throws Exception {
    RecordStore store = RecordStore.openRecordStore( "RSAD8", false );
    // Reads the record added last. The store must already exist, as it is opened without creating
    // it.
    byte[] record = store.getRecord( store.getNextRecordID() - 1 );
    store.closeRecordStore();
    return new DataInputStream( new ByteArrayInputStream( record ) );
  }

  public void stop() throws Exception {
    // A MIDlet that has already ended has cleared canvas and is not destroyed again.
    if( app.getClass().getField( "canvas" ).get( null ) != null ) {
      call( app, "destroyApp", true );
    }
  }
}
