/*
 * Reads the text sources in the source directory and writes three files into the output directory:
 * a strings file, a link file and one resource pack. The strings and link files are written
 * directly from strings() and link(). menus(), fonts(), media() and quiz() only fill the shared
 * pack and flags maps, keyed by resource id, so main() must call resourcePack() after all of them
 * to lay those maps out in ascending id order. Every source goes through text(), and most go
 * through lines(), which split each line into fields; number() reads decimal or 0x-prefixed hex.
 * All output is big-endian.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Build step: packs the readable sources in src/res into the MIDlet's resources, in the formats
 * that GameApp and GameScreen read: /res.raw (the resource pack), /sr.ini (strings) and /url.dat
 * (the configured link). Run by Maven as: java Packer.java SOURCE_DIR OUTPUT_DIR
 */
public class Packer {
  /**
   * Resource ids: 65 holds the one glyph sprite that every font item shares, and font item n's
   * palette goes to 66 + n.
   */
  static final int SPRITE = 65, FIRST_PALETTE = 66;

  final File source;
  /**
   * Resources by id; a TreeMap, so resourcePack() writes them in ascending id order, and a second
   * put() with the same id replaces the first.
   */
  final Map<Integer, byte[]> pack = new TreeMap<>();
  /**
   * Per-resource flag byte for the pack table; ids not found here get 0, and media() sets 3 for
   * each sound.
   */
  final Map<Integer, Integer> flags = new TreeMap<>();

  Packer( File source ) {
    this.source = source;
  }

  public static void main( String[] args ) throws IOException {
    File out = new File( args[ 1 ] );
    out.mkdirs();
    Packer p = new Packer( new File( args[ 0 ] ) );
    Files.write( new File( out, "sr.ini" ).toPath(), p.strings() );
    Files.write( new File( out, "url.dat" ).toPath(), p.link() );
    // Resource 63 is the whole menu table; the producers below only add to pack, so resourcePack()
    // has to run last.
    p.pack.put( 63, p.menus() );
    p.fonts();
    p.media();
    p.quiz();
    Files.write( new File( out, "res.raw" ).toPath(), p.resourcePack() );
  }

  /** The lines of a source file, without blank lines and # comments. */
  List<String> text( String name ) throws IOException {
    List<String> result = new ArrayList<>();
    for( String line : Files.readAllLines( new File( source, name ).toPath(), StandardCharsets.UTF_8 ) ) {
      // Only a '#' in the first column makes a comment; a line with spaces before its '#' is kept,
      // and kept lines are not trimmed.
      if( !line.trim().isEmpty() && !line.startsWith( "#" ) ) {
        result.add( line );
      }
    }
    return result;
  }

  /** The lines of a source file, as text() gives them, split at white space or at "|". */
  List<String[]> lines( String name ) throws IOException {
    List<String[]> result = new ArrayList<>();
    for( String line : text( name ) ) {
      // A line with any '|' is split only at '|', so its fields may hold spaces: "Title | 1990 |
      // A;B | m X = Y" gives four fields, while "row 12 0x40" gives three. split() drops trailing
      // empty fields.
      String[] fields = line.split( line.contains( "|" ) ? "\\|" : "\\s+" );
      for( int i = 0; i < fields.length; i++ ) {
        fields[ i ] = fields[ i ].trim();
      }
      result.add( fields );
    }
    return result;
  }

  static int number( String s ) {
    // Hex is parsed as a long and then cast, so "0xffffffff" gives -1 and "0x20" gives 32.
    return s.startsWith( "0x" ) ? ( int )Long.parseLong( s.substring( 2 ), 16 ) : Integer.parseInt( s );
  }

  /** strings.txt: "id text" lines; "\n" in a text is a line break. One locale, ids ascending. */
  byte[] strings() throws IOException {
    TreeMap<Integer, String> texts = new TreeMap<>();
    for( String line : text( "strings.txt" ) ) {
      // The id ends at the first space, so a line with no space makes substring() throw. A
      // repeated id keeps its last text.
      int space = line.indexOf( ' ' );
      texts.put( Integer.parseInt( line.substring( 0, space ) ), line.substring( space + 1 ).replace( "\\n", "\n" ) );
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream( bytes );
    // Header: 1, the locale name, 12, the text count and 0. Id and text pairs follow in ascending
    // id order; writeUTF gives each text a two-byte length and throws past 65535 encoded bytes.
    out.writeInt( 1 );
    out.writeUTF( "en" );
    out.writeInt( 4 + 2 + 2 + 4 );
    out.writeInt( texts.size() );
    out.writeInt( 0 );
    for( Map.Entry<Integer, String> text : texts.entrySet() ) {
      out.writeInt( text.getKey() );
      out.writeUTF( text.getValue() );
    }
    return bytes.toByteArray();
  }

  /**
   * menus.txt: "menu OFFSET TITLE FLAGS", then its "row TEXT COMMAND" (a row that can be chosen),
   * "line TEXT" (one that can't), "left TEXT COMMAND" and "right TEXT COMMAND" soft keys. A record
   * is 16 + 4 x rows ints; the room between records stays zero.
   */
  byte[] menus() throws IOException {
    // ints is the menu table, indexed in ints. offset is where the pending record starts, and end
    // is where the last written record stopped.
    int[] ints = new int[ 0 ];
    int offset = -1, end = 0;
    List<int[]> rows = new ArrayList<>();
    int[] header = null, left = new int[ 4 ], right = new int[ 4 ];
    List<String[]> lines = lines( "menus.txt" );
    // A sentinel menu line flushes the last real menu; the sentinel's own record is never written.
    lines.add( new String[] { "menu", "-1", "0", "0" } );
    for( String[] f : lines ) {
      switch( f[ 0 ] ) {
        case "menu":
          // A record is written only when the next menu line arrives, so at this point rows, left
          // and right still belong to the previous menu.
          if( header != null ) {
            int size = 16 + 4 * rows.size();
            // Offsets must rise, and records must not overlap. For example, a menu at 112 with 3
            // rows takes 16 + 12 = 28 ints, so the next menu must start at 140 or later.
            if( offset < end ) {
              throw new IOException( "menu " + offset + " overlaps the one before it" );
            }
            end = offset + size;
            // copyOf pads with zeros, which fills any gap between records.
            ints = java.util.Arrays.copyOf( ints, Math.max( ints.length, end ) );
            // The header's third int is the row count, which is only known now that all rows have
            // been read.
            header[ 2 ] = rows.size();
            System.arraycopy( header, 0, ints, offset, 4 );
            int p = offset + 4;
            for( int[] row : rows ) {
              System.arraycopy( row, 0, ints, p, 4 );
              p += 4;
            }
            // The soft keys follow the rows. They are reset on each menu line, so a menu with no
            // left or right line keeps four zeros there.
            System.arraycopy( left, 0, ints, p, 4 );
            System.arraycopy( right, 0, ints, p + 4, 4 );
          }
          offset = number( f[ 1 ] );
          header = new int[] { number( f[ 2 ] ), number( f[ 3 ] ), 0, 0 };
          rows.clear();
          left = new int[ 4 ];
          right = new int[ 4 ];
          break;
        case "row":
          // A row is { text, 0, 0, command }. A line has -1 in its third int and no command, and a
          // soft key carries 1 (left) or 2 (right) in its second int.
          rows.add( new int[] { number( f[ 1 ] ), 0, 0, number( f[ 2 ] ) } );
          break;
        case "line":
          rows.add( new int[] { number( f[ 1 ] ), 0, -1, 0 } );
          break;
        case "left":
          left = new int[] { number( f[ 1 ] ), 1, 0, number( f[ 2 ] ) };
          break;
        case "right":
          right = new int[] { number( f[ 1 ] ), 2, 0, number( f[ 2 ] ) };
          break;
        default:
          throw new IOException( "menus.txt: " + f[ 0 ] );
      }
    }
    return ints( ints );
  }

  /**
   * Each int becomes four big-endian bytes, so an offset of k ints is byte 4k of the resource.
   */
  static byte[] ints( int[] ints ) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream( bytes );
    for( int i : ints ) {
      out.writeInt( i );
    }
    return bytes.toByteArray();
  }

  /**
   * fonts.txt: the glyphs, the JDK font they are drawn from, the item metrics, and one
   * "item ID RRGGBB" line per font item. All items share one palette-index sprite; each has its own
   * palette and its own command entry in resource 64.
   */
  void fonts() throws IOException {
    // A setting line is found by its first field, and a repeated one keeps its last values. Item
    // lines keep their file order, which fixes each item's palette and command numbers.
    Map<String, String[]> settings = new LinkedHashMap<>();
    List<String[]> items = new ArrayList<>();
    for( String[] f : lines( "fonts.txt" ) ) {
      if( f[ 0 ].equals( "item" ) ) {
        items.add( f );
      } else {
        settings.put( f[ 0 ], f );
      }
    }
    StringBuilder glyphs = new StringBuilder();
    // The glyphs are every char from the first number to the second, both included; "glyphs 0x20
    // 0x7e" gives 95.
    for( char c = ( char )number( settings.get( "glyphs" )[ 1 ] ); c <= number( settings.get( "glyphs" )[ 2 ] ); c++ ) {
      glyphs.append( c );
    }
    int size = number( settings.get( "face" )[ 2 ] );
    int lineHeight = number( settings.get( "line" )[ 1 ] );
    Font font = new Font( settings.get( "face" )[ 1 ], Font.BOLD, size );
    BufferedImage probe = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB );
    FontMetrics metrics = probe.createGraphics().getFontMetrics( font );
    int width = 0;
    for( char c : glyphs.toString().toCharArray() ) {
      width = Math.max( width, metrics.charWidth( c ) );
    }
    int baseline = ( lineHeight + metrics.getAscent() - metrics.getDescent() ) / 2;
    ByteArrayOutputStream sprite = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream( sprite );
    // Sprite header: 0x4, the cell width (the widest advance), the line height, 0x10, 0, the glyph
    // count as one byte, and an int 0.
    out.writeShort( 0x4 );
    out.writeShort( width );
    out.writeShort( lineHeight );
    out.writeByte( 0x10 );
    out.writeByte( 0 );
    out.writeByte( glyphs.length() );
    out.writeInt( 0 );
    for( int f = 0; f < glyphs.length(); f++ ) {
      int advance = metrics.charWidth( glyphs.charAt( f ) );
      // Each glyph is drawn white and antialiased into its own advance-wide image, so the alpha
      // channel alone carries its shape.
      BufferedImage glyph = new BufferedImage( advance, lineHeight, BufferedImage.TYPE_INT_ARGB );
      Graphics2D g = glyph.createGraphics();
      g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
      g.setFont( font );
      g.setColor( Color.WHITE );
      g.drawString( String.valueOf( glyphs.charAt( f ) ), 0, baseline );
      byte[] levels = new byte[ advance * lineHeight ];
      // Pixels are read row by row, with x = i % advance and y = i / advance. Alpha 255 gives (255
      // + 32) / 64 = 4, alpha 96 gives 2, and alpha 31 gives 0.
      for( int i = 0; i < levels.length; i++ ) {
        // Coverage in four steps; index 0 is transparent.
        levels[ i ] = ( byte )( ( ( glyph.getRGB( i % advance, i / advance ) >>> 24 ) + 32 ) / 64 );
      }
      byte[] runs = runs( levels );
      // Frame record: six bytes, of which the third is how much narrower this glyph is than the
      // cell and the fifth is its frame number. The run data's length follows as a short.
      out.writeByte( 0 );
      out.writeByte( 0 );
      out.writeByte( width - advance );
      out.writeByte( 0 );
      out.writeByte( f );
      out.writeByte( 0 );
      out.writeShort( runs.length );
      out.write( runs );
    }
    pack.put( SPRITE, sprite.toByteArray() );
    // Each item has ten command ints; item n's start at 10n, and its own resource records that
    // index.
    int[] commands = new int[ 10 * items.size() ];
    for( int n = 0; n < items.size(); n++ ) {
      int colour = Integer.parseInt( items.get( n )[ 2 ], 16 );
      // A count of 4 comes first, then five RGB triples indexed by coverage level; triple 0 stays
      // zero.
      byte[] palette = new byte[ 1 + 5 * 3 ];
      palette[ 0 ] = 4;
      for( int level = 1; level <= 4; level++ ) {
        for( int c = 0; c < 3; c++ ) {
          // Blended over the text boxes' dark grey (0x31), as the glyphs are drawn without alpha.
          int channel = colour >> ( 16 - 8 * c ) & 0xff;
          // Level 4 gives the item colour itself. For a channel of 0xff, level 2 gives 0x31 + 0xce
          // * 2 / 4 = 49 + 103 = 152.
          palette[ 1 + level * 3 + c ] = ( byte )( 0x31 + ( channel - 0x31 ) * level / 4 );
        }
      }
      pack.put( FIRST_PALETTE + n, palette );
      int[] command = { 655872, SPRITE, FIRST_PALETTE + n, 0, 0, 0, 1, 0, 0, 0 };
      System.arraycopy( command, 0, commands, 10 * n, 10 );
      ByteArrayOutputStream item = new ByteArrayOutputStream();
      DataOutputStream itemOut = new DataOutputStream( item );
      // Item resource: its command index in resource 64, the glyph string, one byte each for
      // space, line height and spacing, and a closing -1. It is stored under the item's own id,
      // replacing any resource already there.
      itemOut.writeInt( 10 * n );
      itemOut.writeUTF( glyphs.toString() );
      itemOut.writeByte( number( settings.get( "space" )[ 1 ] ) );
      itemOut.writeByte( lineHeight );
      itemOut.writeByte( number( settings.get( "spacing" )[ 1 ] ) );
      itemOut.writeByte( -1 );
      pack.put( number( items.get( n )[ 1 ] ), item.toByteArray() );
    }
    pack.put( 64, ints( commands ) );
  }

  /**
   * One frame's run data: u16 run count L, L run types (0 copy, 1 repeat), L run lengths (the
   * last 0), then the values.
   */
  static byte[] runs( byte[] levels ) {
    ByteArrayOutputStream types = new ByteArrayOutputStream(), lengths = new ByteArrayOutputStream(), values = new ByteArrayOutputStream();
    // Each step emits one run. It is a repeat when at least three equal levels start here;
    // otherwise it is a copy up to the next such triple. Lengths are one byte, so both kinds of
    // run stop at 255.
    for( int i = 0; i < levels.length; ) {
      int same = 1;
      while( i + same < levels.length && same < 255 && levels[ i + same ] == levels[ i ] ) {
        same++;
      }
      if( same >= 3 ) {
        types.write( 1 );
        lengths.write( same );
        values.write( levels[ i ] );
        i += same;
      } else {
        int copy = 0;
        // A copy stops where three equal levels begin, so that a repeat can take them; near the
        // end no triple fits and the rest is copied. Since same < 3 here, the first level always
        // qualifies, so copy is at least 1.
        while( i + copy < levels.length && copy < 255 && ( i + copy + 2 >= levels.length || levels[ i + copy ] != levels[ i + copy + 1 ] || levels[ i + copy ] != levels[ i + copy + 2 ] ) ) {
          values.write( levels[ i + copy ] );
          copy++;
        }
        types.write( 0 );
        lengths.write( copy );
        i += copy;
      }
    }
    // A zero-length copy run ends the list and is counted. For example, 0 0 0 0 2 3 gives a repeat
    // of four zeros, a copy of 2 and 3, and the end: 00 03, then 01 00 00, 04 02 00, 00 02 03.
    types.write( 0 );
    lengths.write( 0 );
    int count = types.size();
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    all.write( count >> 8 );
    all.write( count );
    all.writeBytes( types.toByteArray() );
    all.writeBytes( lengths.toByteArray() );
    all.writeBytes( values.toByteArray() );
    return all.toByteArray();
  }

  /**
   * media.txt: "image ID WIDTH HEIGHT RRGGBB" for a blank placeholder picture, a plain colour block
   * (a 32-px band of cells, more of each covered from left to right, for the transition strip);
   * "sound ID" for a blank placeholder sound, a MIDI file with half a second of silence.
   */
  void media() throws IOException {
    for( String[] f : lines( "media.txt" ) ) {
      int id = number( f[ 1 ] );
      // Every sound gets the same fixed bytes and flag 3.
      if( f[ 0 ].equals( "sound" ) ) {
        pack.put( id, new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, -1, 0x2f, 0 } );
        flags.put( id, 3 );
        continue;
      }
      // The colour is made opaque; uncovered pixels stay fully transparent (0).
      int w = number( f[ 2 ] ), h = number( f[ 3 ] ), colour = 0xff000000 | Integer.parseInt( f[ 4 ], 16 );
      BufferedImage image = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
      for( int x = 0; x < w; x++ ) {
        for( int y = 0; y < h; y++ ) {
          // Without a sixth field the whole picture is covered. With one, cell k (x / 32) covers
          // its first (k + 1) * 32 / (w / 32) pixels, so at width 128 the four cells cover 8, 16,
          // 24 and 32. A width under 32 divides by zero.
          boolean covered = f.length < 6 || x % 32 < ( x / 32 + 1 ) * 32 / ( w / 32 );
          image.setRGB( x, y, covered ? colour : 0 );
        }
      }
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write( image, "png", png );
      pack.put( id, png.toByteArray() );
    }
  }

  /** link.txt: the configured link's menu mode, title, help text and URL, for /url.dat. */
  byte[] link() throws IOException {
    Map<String, String> link = new LinkedHashMap<>();
    for( String[] f : lines( "link.txt" ) ) {
      // Only the second field is kept, so a value with spaces needs '|' separators. A repeated key
      // keeps its last value, and a missing key makes label() throw.
      link.put( f[ 0 ], f[ 1 ] );
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A fixed 1 goes in the high four bits and the mode in the low four, so mode 2 gives 0x12. Two
    // zero bytes and the three labels follow, in fixed order.
    out.write( 1 << 4 | number( link.get( "mode" ) ) );
    out.write( 0 );
    out.write( 0 );
    for( String key : new String[] { "title", "help", "url" } ) {
      label( out, link.get( key ) );
    }
    return out.toByteArray();
  }

  static void label( ByteArrayOutputStream out, String text ) throws IOException {
    byte[] bytes = text.getBytes( StandardCharsets.UTF_8 );
    // The length goes in one byte, so 127 bytes is the longest allowed. The bytes are plain UTF-8,
    // not the modified form that writeUTF uses.
    if( bytes.length > 127 ) {
      throw new IOException( "longer than 127 bytes: " + text );
    }
    out.write( bytes.length );
    out.writeBytes( bytes );
  }

  /**
   * films.txt and bonus.txt, for resources 56 and 57. The strings are numbered titles first, then
   * directors, male actors, female actors, male roles and female roles, each group in the order
   * the films name them.
   */
  void quiz() throws IOException {
    List<String[]> films = lines( "films.txt" );
    List<List<String>> groups = new ArrayList<>();
    for( int g = 0; g < 6; g++ ) {
      groups.add( new ArrayList<>() );
    }
    // Each film's people in record order, as { group, name }: directors, then actor and role pairs.
    List<List<String[]>> people = new ArrayList<>();
    for( String[] film : films ) {
      // A title is added for every film, repeats included, so title n is film n. People go through
      // add(), which keeps each name once, at the place it first appeared.
      groups.get( 0 ).add( film[ 0 ] );
      List<String[]> named = new ArrayList<>();
      for( String director : film[ 2 ].split( ";" ) ) {
        named.add( new String[] { "1", director.trim() } );
      }
      for( String pair : film[ 3 ].split( ";" ) ) {
        // Any prefix but "f " counts as male. The first two chars are dropped, and the rest is
        // split at '=' into actor and role.
        int female = pair.trim().startsWith( "f " ) ? 1 : 0;
        String[] actorRole = pair.trim().substring( 2 ).split( "=" );
        named.add( new String[] { "" + ( 2 + female ), actorRole[ 0 ].trim() } );
        named.add( new String[] { "" + ( 4 + female ), actorRole[ 1 ].trim() } );
      }
      for( String[] person : named ) {
        add( groups.get( number( person[ 0 ] ) ), person[ 1 ] );
      }
      people.add( named );
    }
    // The film count must be a multiple of 3, one equal tier each, with more than 20 films per
    // tier, so at least 63 films.
    if( films.size() % 3 != 0 || films.size() / 3 <= 20 || groups.get( 1 ).size() < 10 ) {
      throw new IOException( "films.txt needs three tiers of more than 20 films and 10 directors" );
    }
    for( List<String> group : groups.subList( 2, 6 ) ) {
      if( group.size() < 10 ) {
        throw new IOException( "films.txt: fewer than 10 names in " + group );
      }
    }
    ByteArrayOutputStream blob = new ByteArrayOutputStream();
    // starts[g] is the global index of group g's first name. For example, with 63 titles and 12
    // directors, the directors are numbered 63 to 74.
    int[] starts = new int[ 7 ];
    for( int g = 0; g < 6; g++ ) {
      blob.write( groups.get( g ).size() >> 8 );
      blob.write( groups.get( g ).size() );
      starts[ g + 1 ] = starts[ g ] + groups.get( g ).size();
    }
    for( List<String> group : groups ) {
      for( String name : group ) {
        label( blob, name );
      }
    }
    List<List<Integer>> records = new ArrayList<>();
    for( int n = 0; n < films.size(); n++ ) {
      List<Integer> entries = new ArrayList<>();
      // The first entry packs year - 1925 above the film number: film 3 from 1994 gives 69 << 8 |
      // 3 = 0x4503. Entries are written as two bytes, so both parts must stay below 256.
      entries.add( ( Integer.parseInt( films.get( n )[ 1 ] ) - 1925 ) << 8 | n );
      for( String[] person : people.get( n ) ) {
        // Names are stored as global indices, so two groups never share a number.
        int group = number( person[ 0 ] ), index = starts[ group ] + groups.get( group ).indexOf( person[ 1 ] );
        if( group == 1 ) {
          // Directors come first in named, so after the year entry each further director must be
          // the next index. Two directors are adjacent only if add() first met them together.
          if( entries.size() > 1 && index != entries.get( entries.size() - 1 ) + 1 ) {
            throw new IOException( films.get( n )[ 0 ] + ": its directors must stand together" );
          }
          // A director may not recur within the four films before this one; for example, film 10
          // checks films 6 to 9. Only director indices can match, because the groups' ranges are
          // disjoint.
          for( int near = Math.max( 0, n - 4 ); near < n; near++ ) {
            if( records.get( near ).subList( 1, records.get( near ).size() ).contains( index ) ) {
              throw new IOException( films.get( n )[ 0 ] + ": " + person[ 1 ] + " also directed " + films.get( near )[ 0 ] );
            }
          }
        }
        entries.add( index );
      }
      records.add( entries );
      // Film record: a count byte, then each entry as a big-endian u16.
      blob.write( entries.size() );
      for( int entry : entries ) {
        blob.write( entry >> 8 );
        blob.write( entry );
      }
    }
    pack.put( 56, blob.toByteArray() );
    List<String[]> bonus = lines( "bonus.txt" );
    // Unlike films.txt, this count need not be a multiple of 3.
    if( bonus.size() / 3 <= 20 ) {
      throw new IOException( "bonus.txt needs more than 20 questions a tier" );
    }
    ByteArrayOutputStream questions = new ByteArrayOutputStream();
    questions.write( bonus.size() >> 8 );
    questions.write( bonus.size() );
    for( String[] question : bonus ) {
      // The film number is 1-based, so 0 means no match, and that is rejected.
      int film = groups.get( 0 ).indexOf( question[ 0 ] ) + 1;
      if( film == 0 ) {
        throw new IOException( "bonus.txt: no film " + question[ 0 ] );
      }
      questions.write( film >> 8 );
      questions.write( film );
      for( int i = 1; i <= 5; i++ ) {
        label( questions, question[ i ] );
      }
    }
    pack.put( 57, questions.toByteArray() );
  }

  /**
   * Keeps each name once, at the place it first came.
   */
  static void add( List<String> group, String name ) {
    if( !group.contains( name ) ) {
      group.add( name );
    }
  }

  byte[] resourcePack() throws IOException {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    ByteArrayOutputStream table = new ByteArrayOutputStream();
    DataOutputStream tableOut = new DataOutputStream( table );
    // Table: one count byte, then ten bytes per resource (id and flag as bytes, data offset and
    // length as ints). Count and id keep only their low eight bits.
    tableOut.writeByte( pack.size() );
    for( Map.Entry<Integer, byte[]> entry : pack.entrySet() ) {
      tableOut.writeByte( entry.getKey() );
      tableOut.writeByte( flags.getOrDefault( entry.getKey(), 0 ) );
      // Offsets count from the start of the data, which follows the table.
      tableOut.writeInt( data.size() );
      tableOut.writeInt( entry.getValue().length );
      data.writeBytes( entry.getValue() );
    }
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream( file );
    // The leading int is the table size plus the data size. For example, resources 56 (100 bytes)
    // and 57 (40 bytes) give a 21-byte table, offsets 0 and 100, and 161.
    out.writeInt( table.size() + data.size() );
    out.write( table.toByteArray() );
    out.write( data.toByteArray() );
    return file.toByteArray();
  }
}
