/*
 * Runs the game as a MIDP MIDlet and supplies the services its canvas relies on. Settings and a
 * saved value are kept as numbered byte sections in one record store record. Localized strings are
 * read in blocks from a per-locale ini resource into a ring cache. Binary assets are fetched by id
 * from the packed "/res.raw" table, falling back to loose "/_<HEX>" files. Sprite sheets are
 * decoded into shared image slots, and items combine a command table row, sprite or font data and
 * text into per-character widths. startApp creates the canvas; loadSettings dereferences it when
 * applying settings, and destroyApp writes the canvas's persistent value back before saving all
 * sections.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameApp extends MIDlet {
  /**
   * startApp calls this only while no canvas exists, and the canvas is built with this MIDlet as
   * its owner.
   */
  public final GameScreen createCanvas() throws IOException { return new GameScreen( this ); }
  private String hsRecordName; 
  /**
   * Record store name that saveSettings writes every section under; it is assigned in
   * loadSettings.
   */
  private String adRecordName; 
  public static GameScreen canvas; 
  public static Display display; 
  /**
   * Seven sections addressed by section id plus two, so ids run from -2 to 4; -2 holds the
   * canvas's persistent value and -1 the settings bytes.
   */
  private byte[][] sectionData; 
  public boolean soundOn; 
  public boolean vibrationOn; 
  public String resourcePath; 
  public String locale; 
  public int cacheSize; 
  /**
   * Number of consecutive string ids loaded together on a cache miss.
   */
  public int cacheStep; 
  /**
   * Ring cache: cachedIds holds -1 in unused slots, cacheHead is the next slot to overwrite, and
   * cacheCount stops growing at cacheSize.
   */
  public String[] cachedStrings; 
  public short[] cachedIds; 
  public int cacheCount; 
  public int cacheHead; 
  /**
   * The same array is stored as section -1, so changes made by setSetting are written out by the
   * next saveSettings without another setSection.
   */
  public byte[] settings; 
  /**
   * When true, updateSound turns setting 1 on if neither setting 0 nor setting 1 is exactly 1;
   * when false it forces both off.
   */
  public boolean defaultOn = true; 
  /**
   * Applies from the last index down, so setting 1 is applied before setting 0; if both are stored
   * non-zero, applying 0 afterwards switches 1 off again.
   */
  public final void applySettings( byte[] newSettings ) {
    for( int i = newSettings.length - 1; i >= 0; i-- ) {
      setSetting( i, newSettings[ i ] );
    }
  }
  /**
   * Stores the value and mirrors ids 0, 1 and 4 into the flags and the canvas volume; ids 2 and 3
   * are only stored. Turning setting 0 on clears setting 1 if it was on, through a recursive call,
   * and clearing either one stops the canvas music.
   */
  public final void setSetting( int id, int value ) {
    settings[ id ] = ( byte )value; 
    boolean toggled = value != 0; 
    switch( id ) {
      case 0: soundOn = toggled; 
        if( toggled && vibrationOn ) {
          setSetting( 1, 0 );
        }
        if ( !toggled ) {
          canvas.stopMusic();
        }
        break;
      
      case 1: vibrationOn = toggled; 
        if ( !toggled ) {
          canvas.stopMusic();
        }
        break;
      
      case 2: break;
      
      case 3: break;
      
      case 4: canvas.volume = value; 
        break;
    }
  }
  public final int getSetting( int id ) {
    return settings[ id ]; 
  }
  /**
   * Defaults are 100 for id 4, 0 for ids 0 and 1, 1 for ids 2 and 3, and 0 for any higher id.
   */
  public static byte defaultSetting( int id ) {
    if ( id == 4 ) {
      return 100;
    } else if( id == 0 || id == 1 ) {
      return 0;
    } else if( id < 5 ) {
      return 1;
    }
    return 0;
  }
  public final int isSettingOff( int id ) {
    return getSetting( id ) == 0 ? 1 : 0;
  }
  /**
   * Builds the loose-file name from the id in upper-case hex; for example, id 26 with "png" gives
   * "/_1A.png".
   */
  public static final String buildResourcePath( int id , String extension ) {
    return new StringBuffer().append( "/_" ).append( Integer.toHexString( id ).toUpperCase() ).append( "." ).append( extension ).toString(); 
  }
  /**
   * Probes by opening and closing the stream, returning the path when the resource exists and null
   * otherwise.
   */
  public static String checkResource( String path ) {
    InputStream probe = path.getClass().getResourceAsStream( path );
    if( probe != null ) {
      try { probe.close(); } catch( Exception ignored ) {}
      return path;
    } else {
      return null;
    }
  }
  /**
   * Tries the full locale, then its first two characters, then the neutral file, so "en-us" tries
   * "/sr_en-us.ini", "/sr_en.ini" and "/sr.ini". If none exist, resourcePath stays null and the
   * next getLocalizedString searches again.
   */
  public final void findResourcePath() {
    if( ( resourcePath = checkResource( new StringBuffer().append( "/sr_" ).append( locale ).append( ".ini" ).toString() ) ) != null ) {
      return;
    } else if( locale.length() > 2 && ( resourcePath = checkResource( new StringBuffer().append( "/sr_" ).append( locale.substring( 0 , 2 ) ).append( ".ini" ).toString() ) ) != null ) {
      return;
    } else if( ( resourcePath = checkResource( "/sr.ini" ) ) != null ) {
      return;
    }
  }
  /**
   * Every id slot starts at -1, which the cache scan treats as the end of the filled slots.
   */
  public final void initCache( int size , int step ) {
    cacheSize = size;
    cacheStep = step;
    cachedStrings = new String[ cacheSize ];
    cachedIds = new short[ cacheSize ];
    for( int i = 0; i < cachedIds.length; i++ ) {
      cachedIds[ i ] = -1;
    }
    cacheHead = 0;
    cacheCount = 0;
  }
  /**
   * Looks the id up in the ring cache. On a miss it reads the locale's whole block of ids
   * containing it from the ini resource into the cache. Returns null when the id is absent or the
   * resource cannot be read.
   */
  public final String getLocalizedString( int id ) {
    // The first call sets up the lower-cased device locale and a 50-slot cache filled 25 ids at a
    // time.
    if( locale == null ) {
      locale = System.getProperty( "microedition.locale" );
      if( locale == null ) {
        locale = "";  
      }
      locale = locale.toLowerCase();
      initCache( 50 , 25 );  
    }
    if( resourcePath == null ) {
      findResourcePath();
    }
    String requestedString = null; 
    // When the cache is full, the scan starts at the most recently loaded block, cacheStep slots
    // behind the head; with 50 slots, a step of 25 and the head at 10, it starts at slot 35.
    // Otherwise it starts at slot 0.
    int offset = cacheCount == cacheSize ? ( cacheHead + cacheSize - cacheStep ) % cacheSize : 0;
    for( int s = 0; s < cacheCount; s++ ) {
      if( cachedIds[ offset ] == id ) {
        requestedString = cachedStrings[ offset ];
        return requestedString; 
      }      
      // Wraps to slot 0 at the array end or at an empty slot, so the scan only visits filled
      // slots.
      if( ++offset >= cacheSize || cachedIds[ offset ] == -1 ) {
        offset = 0;
      }
    }
    try {
      // Counts the bytes consumed so far, starting with the locale count int, so the skip below
      // can reach localeOffset, which is measured from the start of the file.
      int bytesProcessed = 4;
      DataInputStream resourceStream; 
      resourceStream = new DataInputStream( getClass().getResourceAsStream( resourcePath ) );
      int localeCount = resourceStream.readInt();
      int localeIndex = 0;
      String localeId;
      int localeOffset;
      // Each locale entry is a UTF id followed by an int offset. The scan stops at the first id
      // that the device locale starts with, or at the last entry, whose offset then serves as the
      // fallback.
      do {
        localeId = resourceStream.readUTF();
        localeOffset = resourceStream.readInt();
        bytesProcessed += 4 + localeId.length() + 2; // offset int plus UTF length prefix
      } while( ++localeIndex < localeCount && !locale.startsWith( localeId ) );
      resourceStream.skip( localeOffset - bytesProcessed );
      // The locale section starts with the string count and an int that is read and not used.
      int stringsCount = resourceStream.readInt();
      resourceStream.readInt();
      // Loads the whole block of cacheStep ids containing the request; id 37 with a step of 25
      // gives ids 25 to 49. Strings must be stored in ascending id order, because reading stops at
      // the first id above the block.
      int minId = ( id / cacheStep ) * cacheStep;
      int maxId = minId + cacheStep - 1;
      offset = -1;
      for( int s = 0; s < stringsCount; s++ ) {
        int stringId = resourceStream.readInt();
        if( stringId > maxId ) {
          break;
        }
        // Read before the range check so the stream also moves past strings below the block.
        requestedString = resourceStream.readUTF();
        if( stringId < minId ) {
            continue;
        }
        // Writes at the head, overwriting the oldest entry once the cache is full, and remembers
        // where the requested id landed.
        cachedStrings[ cacheHead ] = requestedString;
        cachedIds[ cacheHead ] = ( short )stringId;
        if( stringId == id ) {
          offset = cacheHead;
        }
        cacheHead++;
        if( cacheCount < cacheSize ) {
          cacheCount++;
        }
        if( cacheHead == cacheSize ) {
          cacheHead = 0;
        }
      }
      resourceStream.close();
      // offset stays -1 when the block holds no string with this id.
      if( offset != -1 ) {
          return cachedStrings[ offset ];
      }
    } catch( Exception ignored ) {
    }
    return null;
  }
  /**
   * Reads the saved sections, restores the persistent value and the settings, then applies the
   * settings and the sound rule. A missing or unreadable record leaves sections null, and a stored
   * size of 0 also leaves that section null.
   */
  public final void loadSettings() {
    sectionData = new byte[ 7 ][]; 
    hsRecordName = "RSHS7"; 
    adRecordName = "RSAD8"; 
    try {
      DataInputStream is; 
      if( ( is = openRecordStream( adRecordName ) ) != null ) {
        int sectionsCount = is.readInt();
        for( int i = 0; i < sectionsCount; i++ ) {
          int size = is.readInt();
          if( size > 0 ) {
            byte[] section = new byte[ size ]; 
            is.readFully( section , 0 , section.length );
            sectionData[ i ] = section;
          }
        }
      }
    } catch ( Exception ignored ) {
    }
    byte[] savedBytes;
    // Section -2 is a 16-bit value stored low byte first, so bytes 0x34 and 0x12 give 0x1234.
    if( ( savedBytes = getSection( -2 ) ) != null ) {
      canvas.persistentValue = ( savedBytes[ 0 ] & 0xff ) | ( ( savedBytes[ 1 ] & 0xff ) << 8 );
    }
    settings = getSection( -1 );
    // With no saved settings, five default bytes are used; they are stored as section -1 without
    // writing the record.
    if( settings == null ) {
      settings = new byte[ 5 ];
      for( int i = 0; i < settings.length; i++ ) {
        settings[ i ] = defaultSetting( i );
      }
    }
    setSection( -1 , settings , false );
    applySettings( settings );
    updateSound();
  }
  /**
   * Reads the stored bytes, so only a value of exactly 1 counts as on here.
   */
  public final void updateSound() {
    if( defaultOn ) {
      if( getSetting( 0 ) == 1 || getSetting( 1 ) == 1 ) {
        return;
      }
      setSetting( 1 , 1 );
    } else {
      setSetting( 0 , 0 );
      setSetting( 1 , 0 );
    }
  }
  // section ids start at -2
  public final void setSection( int id , byte[] data , boolean persistent ) {
    // Valid ids are -2 to 4. The persistent flag writes every section to the record at once.
    sectionData[ id + 2 ] = data;
    if( persistent ) {
      saveSettings();
    }
  }
  public final byte[] getSection( int id ) {
    return sectionData[ id + 2 ];
  }
  /**
   * Record store names are limited to 32 characters, so longer names are cut. Returns the first
   * enumerated record, or null when the store does not exist, is empty or cannot be read.
   */
  public static byte[] readRecord( String name ) {
    if( name.length() > 32 ) {
      name = name.substring( 0 , 32 );
    }
    try {
      RecordStore rs;
      RecordEnumeration re;
      re = ( rs = RecordStore.openRecordStore( name , false ) ).enumerateRecords( null , null , false );
      if( re.hasNextElement() ) {
        byte[] record;
        record = re.nextRecord();
        rs.closeRecordStore();
        return record;
      } else {
        rs.closeRecordStore();
      }
    } catch( Exception ignored ) {
    }
    return null;
  }
  public final DataInputStream openRecordStream( String recordName ) {
    byte[] recordData;
    if( ( recordData = readRecord( recordName ) ) != null ) {
      return new DataInputStream( new ByteArrayInputStream( recordData ) );
    }
    return null;
  }
  /**
   * Keeps a single record per store. The new record is added before the old one is deleted, so a
   * failed add leaves the previous data in place; on any failure the store is closed and the error
   * is dropped.
   */
  public final void writeRecord( String name , byte[] data ) { 
    if( name.length() > 32 ) {
      name = name.substring( 0 , 32 );
    }
    RecordStore rs = null; 
    try {
      rs = RecordStore.openRecordStore( name , true );
      RecordEnumeration re = null; 
      int oldRecordId = -1;
      int numRecords = rs.getNumRecords();
      if( numRecords > 0 ) {
        re = rs.enumerateRecords( null , null , false );
        oldRecordId = re.nextRecordId();
        re.destroy();
      }
      rs.addRecord( data , 0 , data.length );
      if( oldRecordId != -1 ) {
        rs.deleteRecord( oldRecordId );
      }
      rs.closeRecordStore();
    } catch( Exception unexpected ) {
      try {
        if ( rs == null ) {
          return;
        }
        rs.closeRecordStore();
      } catch( RecordStoreException ignored ) {
      }
    }
  }
  /**
   * Writes the section count, then each section's length and bytes, with 0 for a null section.
   * loadSettings reads the same layout, so a zero-length section comes back as null. Any error is
   * dropped.
   */
  public final void saveSettings() {
    try {
      ByteArrayOutputStream s = new ByteArrayOutputStream();
      DataOutputStream os;
      os = new DataOutputStream( s );
      os.writeInt( sectionData.length );
      byte[] section;
      for ( int i = 0; i < sectionData.length; i++ ) {
        if ( ( section = sectionData[ i ] ) == null ) {
          os.writeInt( 0 );
        } else {
          os.writeInt( section.length );
          os.write( section );
        }
      }
      writeRecord( adRecordName , s.toByteArray() );
    } catch( Exception ignored ) {
    }
  }
  /**
   * Both feature checks return true for every feature.
   */
  public boolean hasFeature( int f ) {
    return true; 
  }
  public boolean payForFeature( int f ) {
    return true; 
  }
  public static byte[] resourceBytes; 
  private static int resourceEntries; 
  public static long randomSeed; 
  static public int spriteAlpha; 
  static {
    System.gc();
    // Seeds nextRandom from the clock at class load and sets the alpha passed to createPngImage to
    // 255.
    randomSeed = System.currentTimeMillis();
    spriteAlpha = 255;
  }
  /**
   * Tries packed resource data first, then (through loadResourceBytes) the loose "/_<HEX>.raw"
   * file, then "/_<HEX>.png". Throws IOException when none of them yields an image.
   */
  static public Image loadImage( int id ) throws IOException {
    byte[] imageData; 
    if( ( imageData = loadResourceBytes( id ) ) != null ) {
      return Image.createImage( imageData , 0 , imageData.length );
    }        
    try {
      Image image; 
      if( ( image = Image.createImage( buildResourcePath( id , "png" ) ) ) != null ) {
        return image;
      }
    } catch ( Exception ignored ) {
    }
    throw new IOException();
  }
  /**
   * Files ending in ".raw" start with a 4-byte length followed by that many bytes; other files are
   * read byte by byte to the end. A missing file or any failure returns null.
   */
  public static byte[] readFile( String name ) {
    byte[] b; 
    try {
      DataInputStream stream; 
      stream = new DataInputStream( name.getClass().getResourceAsStream( name ) );
      if( name.endsWith( ".raw" ) )
      {
        int length = stream.readInt();
        b = new byte[ length ];
        stream.readFully( b );
        stream.close();
      }
      else
      {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i; 
        while( ( i = stream.read() ) != -1 ) {
          baos.write( i );
        }
        stream.close();
        b = baos.toByteArray();
      }
      return b;
    } catch( Throwable ignored ) {
    }
    return null;
  }
  public static int resourceSize;
  public static int resourceFlags; 
  public static int getResourceFlags() {
    return resourceFlags; 
  }
  /**
   * Releases the previous table and collects garbage before reading, so the old copy can be freed
   * first; the entry count is only stored.
   */
  public static void loadResources( int entries ) {
    resourceBytes = null;
    System.gc();
    resourceEntries = entries;
    resourceBytes = readFile( "/res.raw" );
  }
  /**
   * Returns a stream positioned at the start of the entry's data and leaves its size and flags in
   * resourceSize and resourceFlags, which the caller must read before the next lookup. The file
   * starts with an entry count byte, then 10-byte entries of id, flags, a 4-byte offset and a
   * 4-byte size; offsets count from the end of the table. Returns null when the id is missing or
   * reading fails.
   */
  public static DataInputStream openResource( int id ) {
    try {
      if( resourceBytes == null ) {
        loadResources( resourceEntries != 0 ? resourceEntries : 1 ); 
      }
      DataInputStream in = new DataInputStream( new ByteArrayInputStream( resourceBytes ) );
      // The count is one unsigned byte, so a table lists at most 255 entries.
      int entries = in.read() & 0xFF;
      int currentEntry = 0, entry; 
      int entryPos = 0, entrySize = 0, flags = 0; 
      do {
        currentEntry++;
        entry = in.readByte() & 0xFF;
        if( id == entry ) {
          flags = in.readByte() & 0xFF;
          entryPos = in.readInt();
          entrySize = in.readInt();
          break;
        } else {
          in.skip( 9 ); // rest of the 10-byte table entry
          continue;    
        }
      } while( currentEntry < entries );
      if( id != entry ) {
        return null;
      }
      // skip the remaining table entries, then to the entry's data
      in.skip( ( entries - currentEntry ) * 10 + entryPos ); 
      resourceSize = entrySize;
      resourceFlags = flags;
      return in;
    } catch( Exception ignored ) {
    }
    return null;
  }
  /**
   * Reads big-endian ints; bytes beyond the last multiple of four are ignored. Returns null when
   * the resource is not found.
   */
  public static int[] readIntArray( int id ) {
    byte[] b = loadResourceBytes( id );
    if( b == null ) {
      return null;
    }
    int[] ints = new int[ b.length >> 2 ];
    for( int i = ints.length - 1, p = ( ints.length - 1 ) << 2; i >= 0; i--, p -= 4 ) {
      ints[ i ] = ( ( b[ p ] & 0xff ) << 24 ) | ( ( b[ p + 1 ] & 0xff ) << 16 ) | ( ( b[ p + 2 ] & 0xff ) << 8 ) | ( b[ p + 3 ] & 0xff );
    }
    return ints;
  }
  /**
   * When the table is loaded, the entry is found by walking the byte array directly, and an id
   * missing from the table falls back to "/_<HEX>.raw". Without the table, or if the walk throws,
   * the lookup goes through openResource, which loads the table first. Flag bit 0x80 marks
   * run-length encoded data.
   */
  public static byte[] loadResourceBytes( int id ) {
    try {
      if ( resourceBytes != null ) {
        try {
          int entries = resourceBytes[ 0 ] & 0xff; 
          int currentEntry = 0; 
          int entry, entryPos = 0, size = 0, entryFlags = 0; 
          int pos = 1; 
          do {
            entry = resourceBytes[ pos ] & 0xff;
            entryFlags = resourceBytes[ pos + 1 ] & 0xff;
            entryPos = ( ( resourceBytes[ pos + 2 ] & 0xff ) << 24 ) | ( ( resourceBytes[ pos + 3 ] & 0xff ) << 16 ) | ( ( resourceBytes[ pos + 4 ] & 0xff ) << 8 ) | ( resourceBytes[ pos + 5 ] & 0xff ); 
            size = ( ( resourceBytes[ pos + 6 ] & 0xff ) << 24 ) | ( ( resourceBytes[ pos + 7 ] & 0xff ) << 16 ) | ( ( resourceBytes[ pos + 8 ] & 0xff ) << 8 ) | ( resourceBytes[ pos + 9 ] & 0xff ); 
            currentEntry++;
            pos += 10; 
          } while( currentEntry < entries && id != entry );
          if( id != entry ) {
            return readFile( buildResourcePath( id , "raw" ) );
          }
          resourceFlags = entryFlags;
          // The data offset counts from the end of the table. With 3 entries and a match on the
          // second, pos is 21 and one entry remains, so the data starts at 31 plus entryPos.
          int p = pos + ( ( entries - currentEntry ) * 10 + entryPos ); 
          byte[] b = new byte[ size ];
          if( ( entryFlags & 0x80 ) != 0 ) {
            DataInputStream in = new DataInputStream( new ByteArrayInputStream( resourceBytes ) );
            in.skip( p );
            decodeRle( b , in );
            return b;
          }
          System.arraycopy( resourceBytes , p , b , 0 , size );
          return b;
        } catch ( Exception ignored ) {
        }
      }
      DataInputStream in = openResource( id );
      if( in != null ) {
        byte[] b = new byte[ resourceSize ];
        if( ( resourceFlags & 0x80 ) != 0 ) {
          decodeRle( b , in );
        } else {
          in.readFully( b );            
        }
        in.close();
        return b;
      }
      return readFile( buildResourcePath( id , "raw" ) );
    } catch( IOException ignored ) {
    }
    return null;
  }
  /**
   * A positive count n repeats the next byte n times, and a negative count -n copies the next n
   * bytes; for example, 3 then 0x41 writes three 0x41 bytes, and -2, x, y writes x then y. The
   * leading int is reduced by each run's output length until it reaches zero. A count of 0 writes
   * nothing and reading continues.
   */
  private static void decodeRle( byte[] b , DataInputStream in ) throws
  IOException {
    int size = in.readInt(); // encoded size
    int bytePos = 0;
    for( byte enc; size > 0; size -= enc ) {
      enc = in.readByte();
      if( enc > 0 ) {
        int val = in.readByte(); 
        for( int i = 0; i < enc; i++ ) {
          b[ bytePos++ ] = ( byte )val;
        }
      } else if( enc < 0 ) {
        in.read( b , bytePos , ( enc = ( byte )( -enc ) ) );
        bytePos += enc;
      }
    }
  }
  /**
   * Returns a value from 0 to n - 1 for positive n by scaling 16 bits of the new seed; for
   * example, bits equal to 32768 with n of 10 give 5.
   */
  public static int nextRandom( int n ) {
    // A 64-bit linear congruential step.
    randomSeed = randomSeed * 1091289595L + 2542161L;
    return( int )( ( ( randomSeed >> 16 & 0xFFFFL ) * n ) / 65536L );
  }
  /**
   * The first call creates and shows the canvas, starts its thread and opens screen 4096; later
   * calls restart the thread and notify the canvas. If creating the canvas fails, nothing is shown
   * and the next call tries again.
   */
  public void startApp() {
    if( canvas != null ) {
      canvas.startThread();
      canvas.showNotify();
    } else {
      try {
        canvas = createCanvas();
      } catch( Exception error ) {
        return;
      }
      display = Display.getDisplay( this );
      display.setCurrent( canvas );
      canvas.startThread();
      canvas.setScreen( 4096 ); 
    }
  }
  public void pauseApp() {
    if( canvas != null ) {
      canvas.hideNotify();
      canvas.stopThread();
    }
    notifyPaused();
  }
  /**
   * Stops the canvas, then stores its persistent value low byte first as section -2 and saves all
   * sections. With no canvas, the save throws and is skipped.
   */
  public void destroyApp( boolean unconditional ) {
    if( canvas != null ) {
      canvas.hideNotify();
      canvas.stopThread();
    }
    try {
      setSection( -2, new byte[] {
      ( byte )( canvas.persistentValue & 0xFF ), ( byte )( ( canvas.persistentValue >> 8 ) & 0xFF ) }, false );
      saveSettings();
      canvas.closeAllPlayers();
    } catch( Exception ignored ) {
    }
    canvas = null;
    notifyDestroyed();
  }
  /**
   * Resets the shared tables to 32 sprite slots, 3 item slots and 8 fonts, and reads the command
   * table from resource 64 as ints. loadSprites and loadItem index these arrays, so this must run
   * before them.
   */
  public static void initTables() {
    imageCoords = new int[ 32 ][];
    images = new Image[ 32 ][];
    commandTable = readIntArray( 64 );
    itemIds = new int[ 3 ];
    itemWidths = new int[ 3 ][];
    itemFlags = new int[ 3 ];
    itemTexts = new String[ 3 ];
    fonts = new Font[ 8 ];
    fontNames = new String[ 8 ];
    textCount = fontCount = 0; 
  }
  /**
   * Rows addressed by a start index that loadItem reads from its resource. A row holds the type
   * first, then a parameter, a palette id and flags whose bit 0 marks loaded assets. Offset 6
   * holds a palette count or name index, offsets 7 and 8 hold sprite slots, and offset 9 is a use
   * counter.
   */
  public static int[] commandTable; 
  /**
   * Each slot holds one loaded sheet's frames, and imageCoords holds the matching x, y pair per
   * frame; a null slot is free.
   */
  public static Image[][] images; 
  public static int[][] imageCoords; 
  /**
   * Decodes a sprite sheet into the first free image slot and returns that slot, or -1 when the id
   * is negative or the data cannot be decoded. Multiple palettes are honoured only when flags has
   * bit 0x10000.
   */
  public static int loadSprites( int spriteId , int paletteId , int paletteCount , int flags ) {
    int index = 0; 
    byte[] paletteColours = null;
    byte[] data = null; 
    if( ( flags & 0x10000 ) == 0 ) {
      paletteCount = 1;
    }
    if( spriteId < 0 ) {
      return -1;
    }
    if( paletteId >= 0 ) {
      // The palette starts with its colour count minus one, followed by three bytes per colour.
      DataInputStream paletteStream = new DataInputStream( openResource( paletteId ) ); 
      try {
        paletteColours = new byte[ ( paletteStream.read() + 1 ) * 3 ]; 
        paletteStream.read( paletteColours , 0 , paletteColours.length );
      } catch( Exception ignored ) {
      }
      try { paletteStream.close(); } catch( Exception ignored ) {}
    }
    DataInputStream dataIn = new DataInputStream( openResource( spriteId ) ); 
    Image[] frames; 
    int[] coords; 
    try {
      // The header holds big-endian 16-bit flags, width and height, then a type byte whose high
      // nibble picks the frame format, then the frame count; the other bytes are skipped.
      int headerFlags = dataIn.read() << 8 | dataIn.read();
      int spriteWidth = dataIn.read() << 8 | dataIn.read();
      int spriteHeight = dataIn.read() << 8 | dataIn.read();
      int type = dataIn.read();
      dataIn.read();
      int frameCount = dataIn.read();
      dataIn.read();
      dataIn.read();
      dataIn.read();
      dataIn.read();
      // Leaves room for every frame in every palette, with two coordinates per frame.
      frames = new Image[ frameCount * paletteCount ];
      coords = new int[ frames.length << 1 ];
      byte[] output = new byte[ spriteWidth * spriteHeight ];
      for( int f = 0; f < frameCount; ++f ) {
        switch( type & 0xf0 ) {
          case 16: {
            // run-length packed palette indices
            int startX = dataIn.read();
            int startY = dataIn.read();
            // The next two bytes trim the right and bottom, and endX and endY become the frame
            // image's width and height.
            int endX = spriteWidth - dataIn.read();
            int endY = spriteHeight - dataIn.read();
            int frameIndex = dataIn.read(); 
            dataIn.read();
            int instructionsSize = dataIn.read() << 8 | dataIn.read(); 
            // The buffer is reused across frames and only grows.
            if( data == null || data.length < instructionsSize ) {
              data = new byte[ instructionsSize ];
            }
            dataIn.read( data , 0 , instructionsSize );
            int outputPos = 0; 
            int typePos = 2;
            // The instruction block starts with a 16-bit run count N, followed by N run types, N
            // run lengths and then the values. With N of 3, the types sit at 2 to 4, the lengths
            // at 5 to 7, and the values start at 8.
            int countPos = 2 + ( ( ( 0xff & data[ 0 ] ) << 8 ) | ( 0xff & data[ 1 ] ) );
            int valuePos = countPos + ( ( ( 0xff & data[ 0 ] ) << 8 ) | ( 0xff & data[ 1 ] ) );
            while( true ) {
              int runType = data[ typePos++ ] & 0xff;
              int runLength = data[ countPos++ ] & 0xff;
              // A zero length ends the frame. With more than one palette the frame is dropped
              // without an image, and header flag 0x1000 makes the whole load fail.
              if( runLength <= 0 ) {
                if( paletteCount > 1 ) {
                  break;
                }
                if( ( headerFlags & 0x1000 ) != 0 ) {
                  return -1;
                }
                coords[ index << 1 ] = startX;
                coords[ ( index << 1 ) + 1 ] = startY;
                // Only the sub-sprite whose index equals frameIndex gets an image, but the index
                // and coords advance for every sub-sprite.
                if( frameIndex == f ) {
                  frames[ index ] = GameScreen.createPngImage( endX , endY , 8 , output , endX * endY , paletteColours , spriteAlpha , headerFlags );
                }
                ++index;
                break;
              }
              // Type 0 copies runLength literal bytes and type 1 repeats one value; any other type
              // writes nothing and uses no value.
              switch( runType ) {
                case 0:
                  for( int b = 0; b < runLength; ++b ) {
                    output[ outputPos++ ] = data[ valuePos++ ];
                  }
                  break;
                case 1: {
                  int value = data[ valuePos++ ] & 0xff;
                  for( int b = 0; b < runLength; ++b ) {
                    output[ outputPos++ ] = ( byte )value;
                  }
                  break;
                }
                default:
                  break;
              }
            }
            break;
          }
          case 32: {
            // embedded encoded image
            int imageSize = dataIn.readInt();
            coords[ index << 1 ] = 0;
            coords[ ( index << 1 ) + 1 ] = 0;
            if( data == null || data.length < imageSize ) {
              data = new byte[ imageSize ];
            }
            dataIn.read( data , 0 , imageSize );
            frames[ index ] = Image.createImage( data , 0 , imageSize );
            ++index;
            break;
          }
          default:
            break;
        }
      }
    } catch( Exception exception ) {
      return -1;
    }
    try { dataIn.close(); } 
    catch( Exception ignored ) { 
    } 
    // Takes the first null slot in images.
    int freeSlot = -1;
    for( int i = 0; i < images.length; i++ ) {
      if( images[ i ] == null ) {
        freeSlot = i;
        break;
      }
    }
    images[ freeSlot ] = frames;
    imageCoords[ freeSlot ] = coords;
    
    return freeSlot;
  } 
  public static int[] itemIds; 
  public static int[] itemFlags; 
  public static int[][] itemWidths; 
  public static String[] itemTexts; 
  public static Font[] fonts; 
  public static int fontCount; 
  public static String[] fontNames; 
  public static int textCount; 
  /**
   * Fills the first of three item slots with no text. The resource supplies a command index, the
   * text, a space width, a flags byte, a signed spacing and a signed fixed width. Returns the
   * slot, or -1 when all slots hold text or reading fails; on failure the slot is freed again.
   */
  public static final int loadItem( int id ) {
    DataInputStream is = openResource( id );
    int itemSlot; 
    for( itemSlot = 0; itemSlot < 3 && itemTexts[ itemSlot ] != null; itemSlot++ ) {
    } 
    if( itemSlot >= 3 ) {
      return -1;
    } else {
      try {
        int command = is.readInt();
        if( command >= 0 )
        {
          int commandType = commandTable[ command ];
          int param = commandTable[ command + 1 ];
          int paramFlags = commandTable[ command + 3 ];
          // Counts every load of this row, even when its assets are already loaded.
          commandTable[ command + 9 ]++;
          // Assets are created only while bit 0 of the row's flags is clear; the image-font branch
          // and the system-font branch set it.
          if( ( paramFlags & 0x1 ) == 0 )
          {
            switch( commandType )
            {
              // Loads the sheet with the row's palette id and palette count, and records the slot
              // at both offset 7 and offset 8.
              case 655872: {
                // image font
                int slot = loadSprites( param , commandTable[ command + 2 ] , commandTable[ command + 6 ] , paramFlags );
                commandTable[ command + 3 ] |= 0x1;
                commandTable[ command + 7 ] = slot;
                commandTable[ command + 8 ] = slot;
                break;
              }
              case 655873: {
                // With flag 0x100, the row gets a one-palette sprite sheet and a name read from
                // resource param - 1, stored as an index at offset 6; this branch leaves bit 0
                // clear.
                if( ( paramFlags & 0x100 ) != 0 ) {
                  int slot = loadSprites( param , commandTable[ command + 2 ] , 1 , paramFlags );
                  commandTable[ command + 8 ] = slot;
                  DataInputStream nameStream = openResource( param - 1 );
                  try {
                    fontNames[ textCount ] = nameStream.readUTF();
                    commandTable[ command + 6 ] = textCount++;
                    nameStream.close();
                    break;
                  } catch( Exception ignored ) {
                    break;
                  }
                }
                // system font described by face, style and size bits
                fonts[ fontCount ] = Font.getFont( param & 0x60 , param & 7 , param & 0x18 );
                // Replaces the parameter with the index into fonts, so later reads of this row see
                // the index rather than the font bits.
                commandTable[ command + 1 ] = fontCount++;
                commandTable[ command + 3 ] |= 0x1;
                break;
              }
              default:
                break;
            }
            System.gc();
          } 
        }

        itemIds[ itemSlot ] = command;
        String text; 
        itemTexts[ itemSlot ] = text = is.readUTF();
        // Frames come from the sprite slot at offset 7. Character k uses frame k, chosen by its
        // position in the text rather than by the character itself.
        Image[] frames = images[ commandTable[ command + 7 ] ];
        itemWidths[ itemSlot ] = new int[ text.length() + 1 ];
        itemWidths[ itemSlot ][ 0 ] = is.readByte() & 0xff;  
        itemFlags[ itemSlot ] = is.readByte() & 0xff;
        byte spacing = is.readByte(); 
        byte fixedWidth = is.readByte(); 
        for( int k = 0; k < text.length(); k++ ) {
          // A fixed width of 0 or more overrides the frame width. With fixedWidth -1, a frame
          // width of 7 and spacing 1, a character gets 8; a space then takes at least the width in
          // entry 0, so a value of 10 there gives 10.
          itemWidths[ itemSlot ][ k + 1 ] = ( fixedWidth > -1 ? fixedWidth : frames[ k ].getWidth() ) + spacing;
          if( text.charAt( k ) == ' ' ) {
            itemWidths[ itemSlot ][ k + 1 ] = Math.max( itemWidths[ itemSlot ][ k + 1 ] , itemWidths[ itemSlot ][ 0 ] );
          } 
        }
        return itemSlot;
      } catch( Exception exception ) {
        itemTexts[ itemSlot ] = null;
        return -1;
      }
    }
  }
}
