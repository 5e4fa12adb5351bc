/*
 * Provides the drawing, text layout, binary resource parsing, record storage and input helpers
 * that the game canvas shares. Resources come in as byte arrays from loadResource and are parsed
 * by the read methods, which all move the shared cursor pos, so pos must be reset to 0 before a
 * new buffer is parsed, as loadUiAssets and loadItems do. Most drawing methods paint on the
 * graphics field, so the owner has to set it before drawing. drawUiFrame and drawItem also need
 * loadUiAssets and loadItems to have run first. Sprites are built from clip tables and part lists,
 * and the mirror tables flip them. accessRecord opens the record store on first use and fills an
 * empty store with blank records.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class UiRenderer {
    // the vertical test uses a fixed band (225..255) instead of y and height
    public static boolean intersects(int x, int y, int k, int l, int x1, int y1, int w1, int h1)
    {
        // The first box is taken as 16x16 at (x, y). Example: x=10, x1=20, w1=5 passes
        // horizontally because 10 < 25 and 26 > 20, and y=230 passes vertically because 230 < 255
        // and 246 > 225.
        if(x < x1 + w1 && x + 16 > x1 && y < 255 && y + 16 > 225)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static String formatDecimal(int i)
    {
        // Treats i as tenths, so 57 becomes "5.7" and 120 becomes "12.0".
        return (new StringBuffer()).append(i / 10).append(".").append(i % 10).toString();
    }

    PetGameCanvas game;
    /**
     * Read cursor shared by readValue and every read method; each read advances it past the bytes
     * consumed.
     */
    public int pos;
    public int loaderMode;
    /**
     * Refreshed from the passed Graphics on every drawRegion call, so drawImageTransformed uses
     * the context of the most recent drawRegion.
     */
    com.nokia.mid.ui.DirectGraphics directGraphics;
    /**
     * Target of most drawing methods here. It is not assigned in this class and must be set before
     * any of them run.
     */
    Graphics graphics;
    /**
     * Row 0 keeps a part's transform index and row 1 swaps it with its partner four places away
     * (0<->4, 1<->5, ...). Indices 0-3 and 4-7 in transforms differ only by a mirror, so a part's
     * mirroring is flipped when the whole sprite is mirrored.
     */
    private byte transformMap[][] = {
        {
            0, 1, 2, 3, 4, 5, 6, 7
        }, {
            4, 5, 6, 7, 0, 1, 2, 3
        }
    };
    /**
     * Multiplies each part's x offset, so a mirrored sprite places its parts on the opposite side
     * of the origin.
     */
    private byte mirrorSign[] = {
        1, -1
    };
    /**
     * Graphics anchors TOP|LEFT (20) for normal drawing and TOP|RIGHT (24) for mirrored drawing,
     * so a mirrored part grows leftwards from its flipped offset.
     */
    private int mirrorAnchor[] = {
        20, 24
    };
    final short dirFlipIndex[] = {
        0, 90, 180, 270, 8192, 8282, 8372, 8462
    };
    /**
     * Maps a transform index 0..7 to the MIDP Sprite transform constants: 0-3 rotate by 0, 90, 180
     * and 270 degrees, and 4-7 are the mirrored forms of the same rotations.
     */
    static short transforms[] = {
        0, 5, 3, 6, 2, 7, 1, 4
    };
    public String label;
    public int scrollX;
    public StringBuffer messageLines[];
    public byte pageCount;
    public byte currentPage;
    private Image uiSheet;
    private short uiFrames[][];
    Image frameImages[];
    private Image itemSheet;
    private byte itemFrames[][];
    /**
     * Oscillates between -range and range in drawPulsingRect; its absolute value is the current
     * border inflation.
     */
    private byte rectPulse;
    /**
     * Runs from -3 to 4 in drawArrows, and its absolute value pushes arrows outward to make them
     * bounce.
     */
    public byte arrowPulse;
    /**
     * Element 0 and element 1 are the two independent step counters of drawCurtain, each kept
     * between 0 and 12.
     */
    public byte animSteps[];
    public byte recordData[];
    public byte tempBytes[];
    private RecordStore recordStore;
    private String recordStoreName;
    public String items[];
    private static Random random = new Random();
    public short stateB;
    public short stateC;
    public byte stateY;
    public byte menuIndex;
    public byte stateA;
    public byte stateZ;
    public byte stateX;
    public byte scratchA[];
    public byte scratchB[];
    public byte selected;
    public byte scrollTop;

    public UiRenderer()
    {
        byte altTransforms[] = {
            0, 6, 3, 5, 2, 7, 1, 4
        };
        byte altAnchors[] = {
            20, 36, 40, 24, 24, 40, 36, 20
        };
        label = "";
        // Starting at 128 puts the marquee text just off the right edge of the 128-pixel screen.
        scrollX = 128;
        pageCount = 0;
        currentPage = 0;
        arrowPulse = 0;
        animSteps = new byte[] {
            0, 0, 0, 0
        };
        recordStoreName = "pk4_baijin";
        scratchA = new byte[3];
        scratchB = new byte[3];
        selected = 0;
        scrollTop = 0;
    }

    public final short[] readShorts(byte data[])
    {
        // Resets the shared cursor, so this parse always starts at byte 0 whatever an earlier read
        // left in pos.
        pos = 0;
        // Pairs of bytes become big-endian shorts, e.g. {1, 2} gives 258. An odd trailing byte is
        // dropped by the shift.
        short values[] = new short[data.length >> 1];
        for(int i = 0; i < values.length; i++)
            values[i] = readValue(data, 2);

        return values;
    }

    public final byte[] writeShorts(short values[])
    {
        // Leaves pos at values.length * 2 afterwards, so a later read on another buffer must reset
        // pos first.
        pos = 0;
        byte data[] = new byte[values.length << 1];
        for(int i = 0; i < values.length; i++)
        {
            short value = values[i];
            // High byte first, matching readShorts, so 258 is written as {1, 2}.
            data[pos++] = (byte)(value >> 8);
            data[pos++] = (byte)value;
        }

        return data;
    }

    // mode 0: signed byte, 1: byte + 100, 2: big-endian short, otherwise little-endian short
    private short readValue(byte data[], int mode)
    {
        // Example for the two-byte modes with bytes {2, 1}: mode 2 gives 2*256+1 = 513 and any
        // other mode gives 1*256+2 = 258. Java evaluates operands left to right, so in mode 2 the
        // first byte read is the high one.
        if(mode == 0)
            return (short)data[pos++];
        if(mode == 1)
            return (short)(data[pos++] + 100);
        if(mode == 2)
            return (short)((data[pos++] & 255) << 8 | data[pos++] & 255);
        else
            return (short)(data[pos++] & 255 | (data[pos++] & 255) << 8);
    }

    // index > -1 skips a one-byte header and that many length-prefixed blocks first
    final byte[] loadResource(String name, int index)
    {
        byte data[] = null;
        try
        {
            // DataInputStream.readShort is big-endian, so each block length below is a big-endian
            // short.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/").append(name).toString()));
            if(index > -1)
            {
                // Example with index 2: the header byte is skipped, then two blocks are skipped by
                // their own length prefixes, and the third block is returned. With index -1 there
                // is no header and the first length prefix is read at once.
                in.readByte();
                for(byte n = 0; n < index; n++)
                    in.skip(in.readShort());

            }
            data = new byte[in.readShort()];
            in.read(data);
            in.close();
        }
        catch(Exception exception)
        {
            // Any exception is printed and the method returns what data holds at that point. That
            // is null unless the failure happened after the array was allocated.
            exception.printStackTrace();
        }
        return data;
    }

    public final short[][] readShortMatrix(byte data[], int mode) { return readShortTable(data, mode); }

    public final short[][] readShortTable(byte data[], int mode)
    {
        // The outer count and each row length are read in the given mode. Row entries are
        // big-endian only in mode 2; any other mode reads them little-endian through the final
        // branch of readValue (mode -1).
        short table[][] = new short[readValue(data, mode)][];
        for(int j = 0; j < table.length; j++)
        {
            // Example in mode 0: bytes {1, 2, 5, 0, 9, 0} give one row holding the little-endian
            // shorts 5 and 9.
            short row[] = new short[readValue(data, mode)];
            for(int k = 0; k < row.length; k++)
                row[k] = readValue(data, mode != 2 ? -1 : 2);

            table[j] = row;
        }

        return table;
    }

    public final short[][][] readShortTables(byte data[], int mode)
    {
        // The table count, and every row count, row length and value in the tables, are read as
        // big-endian shorts.
        short tables[][][] = new short[readValue(data, 2)][][];
        for(int i = 0; i < tables.length; i++)
            tables[i] = readShortTable(data, 2);

        return tables;
    }

    public final byte[] readByteArray(byte data[]) { return readBytes(data); }

    public final byte[] readBytes(byte data[])
    {
        // The length is a signed byte, so lists can hold at most 127 entries. A length byte of 128
        // or more is negative and the array allocation throws.
        byte result[] = new byte[data[pos++]];
        for(byte n = 0; n < result.length; n++)
            result[n] = data[pos++];

        return result;
    }

    public final byte[][] readByteMatrix(byte data[]) { return readByteTable(data); }

    public final byte[][] readByteTable(byte data[])
    {
        // The row count here is signed too, limiting tables to 127 rows, while readByteCube reads
        // its count unsigned.
        byte result[][] = new byte[data[pos++]][];
        for(byte n = 0; n < result.length; n++)
            result[n] = readBytes(data);

        return result;
    }

    public final byte[][][] readByteCube(byte data[])
    {
        byte count = data[pos++];
        // Negative bytes are shifted up by 256, so the count runs 0..255. A count byte of -1 gives
        // 255 tables.
        byte result[][][] = new byte[count >= 0 ? count : count + 256][][];
        for(int i = 0; i < result.length; i++)
            result[i] = readByteTable(data);

        return result;
    }

    public final StringBuffer[] readStringArray(byte data[]) { return readStrings(data); }

    public final StringBuffer[] readStrings(byte data[])
    {
        // The count is read unsigned: 0..255 strings.
        short count = (short)data[pos++];
        StringBuffer result[] = new StringBuffer[count >= 0 ? (int)count : count + 256];
        for(short n = 0; n < result.length; n++)
        {
            // The length byte is read without moving pos, counts UTF-16 characters, and is
            // unsigned, so up to 255 characters.
            short length = (short)data[pos];
            if(length < 0)
                length += 256;
            result[n] = new StringBuffer(decodeChars(data, pos + 1, length));
            // Skips the length byte plus two bytes per character, e.g. a 3-character string
            // advances pos by 7.
            pos += 1 + (length << 1);
        }

        return result;
    }

    public final StringBuffer[][] readStringTable(byte data[])
    {
        StringBuffer result[][] = new StringBuffer[data[pos++]][];
        for(byte n = 0; n < result.length; n++)
            result[n] = readStrings(data);

        return result;
    }

    // decodes count big-endian UTF-16 chars starting at start
    public static String decodeChars(byte data[], int start, int count)
    {
        StringBuffer buffer = new StringBuffer();
        for(int k = 0; k < count; k++)
            buffer.append((char)(data[start + (k << 1)] << 8 | 255 & data[start + (k << 1) + 1]));

        return buffer.toString();
    }

    // splits s into lines no wider than width; "#n" breaks the line, "#x" is a colour code carried to the next line
    public final StringBuffer[] wrapText(String s, int width)
    {
        // Holds at most 30 lines. Text that needs more lines throws when lineIndex reaches 30.
        StringBuffer result[] = new StringBuffer[30];
        StringBuffer line = new StringBuffer("");
        StringBuffer rest = new StringBuffer(s);
        short length = (short)s.length();
        String colorCode = "";
        // Each colour code in a line raises the allowed measured width by the width of "#0", so
        // codes drawn later as colour switches do not count toward the wrap width.
        byte codeWidth = (byte)PetGameCanvas.textFont.stringWidth("#0");
        byte lineIndex = -1;
        byte codeCount = 0;
        boolean flag = false;
        // j counts characters consumed from the front of rest, and rest shrinks as characters move
        // into line. With width 0 the width test never fires, so only "#n" breaks lines.
        for(int j = 0; j < length; j++)
        {
            if(rest.charAt(0) == '#')
            {
                if(rest.charAt(1) == 'n')
                    flag = true;
                else
                {
                    colorCode = (new StringBuffer()).append("#").append(rest.charAt(1)).toString();
                    line.append(colorCode);
                    codeCount++;
                }
                rest.deleteCharAt(0);
                rest.deleteCharAt(0);
                // A code takes two characters, so j skips the second one here and the loop
                // increment skips the first.
                j++;
            } else
            {
                line.append(rest.charAt(0));
                if(width != 0 && PetGameCanvas.textFont.stringWidth(line.toString()) > width + codeWidth * codeCount)
                {
                    if(width != 0)
                    {
                        // The character that overflowed is taken back out of line and j steps
                        // back, so the same character starts the next line. Example: if "abc" fits
                        // but "abcd" does not, "abc" is flushed and "d" is read again.
                        j--;
                        line.deleteCharAt(line.length() - 1);
                        flag = true;
                    } else
                    {
                        rest.deleteCharAt(0);
                    }
                } else
                {
                    rest.deleteCharAt(0);
                }
            }
            // Flushes the last partial line once the final character has been consumed. Empty
            // input never enters the loop, so an empty array is returned.
            if(j == length - 1 && !flag)
                flag = true;
            if(flag)
            {
                flag = false;
                lineIndex++;
                // When a colour is in force the new line starts with that code, so the code counts
                // once toward the width allowance.
                codeCount = (byte)(colorCode.length() != 0 ? 1 : 0);
                result[lineIndex] = line;
                line = new StringBuffer();
                line.append(colorCode);
            }
        }

        StringBuffer lines[] = new StringBuffer[lineIndex + 1];
        System.arraycopy(result, 0, lines, 0, lineIndex + 1);
        return lines;
    }

    // decodes little-endian UTF-16 after a two-byte header and splits it at '\n'
    public static String[] splitLines(byte data[])
    {
        try
        {
            StringBuffer buffer = new StringBuffer("");
            // The first two bytes are a header and are not decoded. Each following pair is low
            // byte then high byte, e.g. {65, 0} gives 'A'.
            int i = 2;
            while(i < data.length)
            {
                int low = data[i++];
                if(low < 0)
                    low += 256;
                int high = data[i++];
                if(high < 0)
                    high += 256;
                buffer.append((char)(low + (high << 8)));
            }
            String s = buffer.toString();
            Vector vector = new Vector();
            int start = 0;
            int end = 0;
            // The loop runs one past the end so trailing text is flushed. end equals n on each
            // test, so a line is the text from start up to the current '\n'. Consecutive '\n'
            // characters give empty lines, and a '\r' before '\n' stays in the line.
            for(int n = 0; n <= s.length(); n++)
            {
                // text after the last '\n' is a line too, unless it is empty
                if(n < s.length() ? s.charAt(n) == '\n' : start < n)
                {
                    vector.addElement(s.substring(start, end));
                    start = end + 1;
                }
                end++;
            }

            String result[] = new String[vector.size()];
            for(int n = 0; n < vector.size(); n++)
                result[n] = (String)vector.elementAt(n);

            return result;
        }
        catch (Exception exception)
        {
            // An odd data length makes the second byte read throw, and the method then returns
            // null.
            exception.printStackTrace();
        }
        return null;
    }

    public final Image[] loadImages(int i, String s)
    {
        // Loads six images named s followed by 0 to 5. Any image that fails to load is left null
        // by loadImage.
        Image images[] = new Image[6];
        for(short n = 0; n < images.length; n++)
            images[n] = loadImage(new StringBuffer(String.valueOf(s)).append(n).toString());

        return images;
    }

    public static Image loadImage(String s)
    {
        try
        {
            // The name gets a leading "/" and a ".png" suffix, so "data/ui" becomes
            // "/data/ui.png". Failures print and return null.
            return Image.createImage((new StringBuffer("/")).append(s).append(".png").toString());
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return null;
    }

    public final void drawRegion(Image image, int srcX, int srcY, int w, int h, int x, int y, int anchor, int transform, Graphics g)
    {
        directGraphics = com.nokia.mid.ui.DirectUtils.getDirectGraphics(g);
        // transform is an index 0..7 into transforms, not a Sprite constant itself.
        g.drawRegion(image, srcX, srcY, w, h, transforms[transform], x, y, anchor);
    }

    public final void drawPressToContinue(int i, int j, int k, int l)
    {
        // Anchor 33 is HCENTER|BOTTOM, so the text is centred on x 120 with its bottom at y 298,
        // in style 0 with a full outline.
        drawOutlinedString("\u63090\u952e\u7ee7\u7eed", 120, 298, 33, 0, 0);
    }

    // style picks the outline and text colours; outline 0 draws all four sides, 1 only right and bottom
    public final void drawOutlinedString(String s, int x, int y, int anchor, int style, int outline)
    {
        // These defaults apply to style -1 and any style outside 0..10.
        int outlineColor = 13281366;
        int textColor = 3676168;
        switch(style)
        {
        case 0:
            outlineColor = 0;
            textColor = 16777215;
            break;

        case 1:
            outlineColor = 4522353;
            textColor = 2555860;
            break;

        case 2:
            outlineColor = 141824;
            textColor = 1887515;
            break;

        case 3:
            outlineColor = 14961;
            textColor = 6724095;
            break;

        case 4:
            outlineColor = 3866750;
            textColor = 11363839;
            break;

        case 5:
            outlineColor = 2233603;
            textColor = 16620604;
            break;

        case 6:
            outlineColor = 8075577;
            textColor = 16189448;
            break;

        case 7:
            outlineColor = 4467457;
            textColor = 16771584;
            break;

        case 8:
            outlineColor = 10122756;
            textColor = 16773941;
            break;

        case 9:
            outlineColor = 11563064;
            textColor = 3676168;
            break;

        case 10:
            outlineColor = 1311269;
            textColor = 13158600;
            break;

        default:
            break;
        }

        graphics.setColor(outlineColor);
        // Outline 0 draws four offset copies in the outline colour, outline 1 only the right and
        // lower copies (a drop shadow), and 2 or more none. The text itself is drawn last, on top.
        if(outline < 1)
        {
            graphics.drawString(s, x - 1, y, anchor);
            graphics.drawString(s, x,  y - 1, anchor);
        }
        if(outline < 2)
        {
            graphics.drawString(s, x + 1, y, anchor);
            graphics.drawString(s, x, y + 1, anchor);
        }
        graphics.setColor(textColor);
        graphics.drawString(s, x, y, anchor);
    }

    public final void drawColoredText(String s, int x, int y, int anchor, int style)
    {
        drawOutlinedString(s, x, y, anchor, style, 0);
    }

    // plain text in the colour already set on g
    public static void drawStringAt(Graphics g, String s, int x, int y, int anchor)
    {
        g.drawString(s, x, y, anchor);
    }

    // "#d" switches to style d - 1 for the following text; returns the last style
    public final byte drawColoredString(String s, int x, int y, int style, int outline)
    {
        byte start = 0;
        short width = 0;
        byte mark;
        // Each '#' ends a segment; the segment is drawn at the running width, then the digit after
        // '#' picks the next style. Example: "ab#3cd" draws "ab" in the given style and "cd" at x
        // + width("ab") in style 2, and returns 2, so a caller can carry the colour into the next
        // line. A non-digit after '#' throws NumberFormatException.
        for(mark = 0; (mark = (byte)s.indexOf("#", start)) != -1; start = (byte)(mark + 2))
        {
            String part = s.substring(start, mark);
            // Anchor 0 is treated as TOP|LEFT by drawString.
            drawOutlinedString(part, x + width, y, 0, style, outline);
            width = (short)(width + PetGameCanvas.textFont.stringWidth(part));
            style = (byte)(Integer.parseInt(s.substring(mark + 1, mark + 2)) - 1);
        }

        drawOutlinedString(s.substring(start, s.length()), x + width, y, 0, style, outline);
        return (byte)style;
    }

    public final short colorCodeWidth(String s)
    {
        byte count = 0;
        short from = 0;
        short index;
        // Counts every '#' in s, so "#2a#3b" gives 2 and the result is twice the width of "#1".
        // Subtracting it from a measured width removes the codes that drawColoredString does not
        // draw.
        for(index = (short)s.indexOf("#", 0); index != -1; index = (short)s.indexOf("#", from))
        {
            from = (short)(index + 1);
            count++;
        }
        String code = "#1";
        return (short)(PetGameCanvas.textFont.stringWidth(code) * count);
    }

    public final void drawScrollText(String s, int i, int j, int k, int l, int i1)
    {
        short width = (short)PetGameCanvas.textFont.stringWidth(s);
        // Moves the marquee 2 pixels left per call, so the speed depends on how often the caller
        // draws. Example: a 40-pixel-wide text restarts once scrollX drops below -8.
        scrollX -= 2;
        // The text restarts from the right edge once its end has scrolled left past x 32. The clip
        // is reset to the full 128x149 screen afterwards.
        if(scrollX + width < 32)
            scrollX = 129;
        // i is the text's top y and j the horizontal margin, so the clip spans 128 - 2j pixels of
        // width and 23 of height. clipRect intersects with the current clip.
        graphics.clipRect(j, i, 128 - 2 * j, 23);
        drawOutlinedString(s, scrollX, i, 0, k, l);
        graphics.setClip(0, 0, 128, 149);
    }

    public final void drawTextLines(StringBuffer text[], int y, int x, boolean flag)
    {
        // Each line takes 18 pixels and the box adds 12 pixels of padding, e.g. three lines give a
        // 66-pixel-high box.
        drawFrameBox(x - 5, y, 138, 18 * text.length + 12, 0);
        for(byte n = 0; n < text.length; n++)
            drawColoredString(text[n].toString(), x + 18, y + 4 + n * 18, -1, 0);

    }

    public final void drawDialog(String s, int y, int j)
    {
        // The box height assumes 8 characters per line at 19 pixels each plus 8 of padding, e.g.
        // 20 characters give (20/8 + 1) * 19 + 8 = 65. It matches the perLine of 8 passed below.
        drawFrameBox(-5, y, 138, (byte)(s.length() / 8 + 1) * 19 + 8, 2);
        drawWrappedString(s, 64, y + 3, 0, 8);
    }

    // draws s in lines of perLine characters, returns the number of extra lines
    public final byte drawWrappedString(String s, int x, int y, int style, int perLine)
    {
        // Example: "abcdefghij" with perLine 4 gives lineCount 2 and draws "abcd", "efgh" and "ij"
        // 19 pixels apart. Anchor 17 (HCENTER|TOP) centres each line on x.
        byte lineCount = (byte)(s.length() / perLine);
        for(byte n = 0; n <= lineCount; n++)
            if(lineCount == 0)
                drawOutlinedString(s, x, y, 17, style, 0);
            else
                drawOutlinedString(s.substring(n * perLine, n + 1 > lineCount ? s.length() : (n + 1) * perLine), x, y + n * 19, 17, style, 0);

        return lineCount;
    }

    public final byte drawWrapped(String s, int x, int y, int perLine)
    {
        return drawWrappedString(s, x, y, 0, perLine);
    }

    public final void drawPagedItems(Graphics g, StringBuffer text[], int perPage, int j, int k, int l)
    {
        // Entries of page currentPage are drawn 20 pixels apart from k, in style 0.
        byte first = (byte)(perPage * currentPage);
        for(byte n = first; n < first + perPage && n < text.length; n++)
            drawOutlinedString(text[n].toString(), j, k + (n - first) * 20, l, 0, 0);

        if(text.length > perPage)
        {
            // The count rounds up, e.g. 7 entries at 3 per page give 2 + 1 = 3 pages and page 1
            // shows entries 3 to 5. The "n/m" indicator and the bouncing arrows appear only when
            // there is more than one page.
            pageCount = (byte)(text.length / perPage + (text.length % perPage != 0 ? 1 : 0));
            drawOutlinedString((new StringBuffer()).append(currentPage + 1).append("/").append(pageCount).toString(), 64, 147, 33, -1, 0);
            drawArrows(64, 139, 54, true, true);
        } else
        {
            pageCount = 1;
        }
    }

    // plain lines of page currentPage in the colour already set on g, 20px apart; sets pageCount
    public final void drawPagedItems(Graphics g, String text[], int perPage, int x, int y, int anchor)
    {
        for(int n = currentPage * perPage; n < (currentPage + 1) * perPage && n < text.length; n++)
            g.drawString(text[n], x, y + (n - currentPage * perPage) * 20, anchor);

        // Same ceiling as above, e.g. 4 entries at 2 per page give 2 pages, but here it is
        // computed even for a single page.
        pageCount = (byte)(text.length / perPage + (text.length % perPage != 0 ? 1 : 0));
    }

    public final void drawItems(StringBuffer text[], int x, int y, int k, int l, int lineHeight, int j1)
    {
        // At most the first three entries are drawn, lineHeight apart, in the default colours.
        for(byte n = 0; n < 3 && n < text.length; n++)
            drawOutlinedString(text[n].toString(), x, y + lineHeight * n, 0, -1, 0);

    }

    public final void drawSoundIcon(int x, int y, int level, boolean flag)
    {
        // the bars' positions were for a 240-wide screen (129..147); moved so the icon starts at x
        graphics.translate(x - 129, 0);
        // flag chooses between two colour pairs for the outer and inner bar outlines.
        graphics.setColor(flag ? 458827 : 11563064);
        graphics.drawRect(129, y + 5, 5, 8);
        graphics.drawRect(135, y + 2, 5, 11);
        graphics.drawRect(141, y - 1, 6, 14);
        graphics.setColor(flag ? 16048400 : 3676168);
        graphics.drawRect(130, y + 6, 4, 6);
        graphics.drawRect(136, y + 3, 4, 9);
        graphics.drawRect(142, y, 4, 12);
        // Bars fill at levels above 0, 30 and 60, so level 45 lights two of the three.
        if(level > 0)
            graphics.fillRect(131, y + 7, 3, 5);
        if(level > 30)
            graphics.fillRect(137, y + 4, 3, 8);
        if(level > 60)
            graphics.fillRect(143, y + 1, 3, 11);
        // Undoes the translation so later drawing is not shifted.
        graphics.translate(129 - x, 0);
    }

    public final void fillBackground()
    {
        graphics.setColor(11641749);
        graphics.fillRect(0, 0, 128, 149);
    }

    public final void loadUiAssets()
    {
        uiSheet = loadImage("data/ui");
        // readShortTable continues from pos, so it is reset here. In mode 0 each row's length is a
        // signed byte and its entries are little-endian shorts, read by drawUiFrame as source x,
        // y, width and height.
        pos = 0;
        uiFrames = readShortTable(loadResource("data/ui_m.d", -1), 0);
    }

    public final void drawUiFrame(int frame, int x, int y, int anchor, int transform, Graphics g)
    {
        drawRegion(uiSheet, uiFrames[frame][0], uiFrames[frame][1], uiFrames[frame][2], uiFrames[frame][3], x, y, anchor, transform, g);
    }

    public final void loadItems()
    {
        itemSheet = loadImage("data/item");
        pos = 0;
        // Rows are read as byte lists; drawItem reads each row's first four bytes as source x, y,
        // width and height.
        itemFrames = readByteTable(loadResource("data/item_m.d", -1));
    }

    public final void drawItem(int item, int x, int y, int anchor, Graphics g)
    {
        // Indices above 35 fall back to entry 35, so itemFrames needs at least 36 rows.
        if(item > 35)
            item = 35;
        drawRegion(itemSheet, itemFrames[item][0], itemFrames[item][1], itemFrames[item][2], itemFrames[item][3], x, y, anchor, 0, g);
    }

    // draws digits and symbols from the ui sheet, other characters as text; align != 0 draws leftwards from the last character
    public final void drawSymbolText(String s, int x, int y, int align, int size)
    {
        if(s.length() == 0)
            return;
        // align 0 walks forward from the first character with anchor 36 (LEFT|BOTTOM). Any other
        // align walks back from the last character with anchor 40 (RIGHT|BOTTOM), so x becomes the
        // right edge.
        byte index = (byte)(align != 0 ? s.length() - 1 : 0);
        short advance = 0;
        do
        {
            // The advance per glyph depends on size: 8 for size 0, 10 for size 1 and 14 for size
            // 2.
            byte step = 8;
            if(size == 1)
                step = 10;
            else
            if(size == 2)
                step = 14;
            byte frame = -1;
            char c = s.charAt(index);
            if(c >= '0' && c <= '9')
            {
                byte digit = (byte)(c - 48);
                // The digit frame ranges are 10-19 for size 0, 35-44 for size 1 and 57-66 for size
                // 2. Example: "12" in size 0 at align 0 draws frame 11 at x and frame 12 at x + 8.
                if(size == 0)
                    frame = (byte)(digit + 10);
                else
                if(size == 1)
                    frame = (byte)(digit + 35);
                else
                    frame = (byte)(digit + 57);
            } else
            if(c == '/')
                frame = 20;
            else
            if(c == '-')
                frame = (byte)(size != 2 ? 46 : 56);
            else
            if(c == '+')
                frame = 47;
            else
            if(c == '%')
            {
                frame = 45;
                step = 16;
            } else
            if(c == '\u7EA7')
            {
                frame = 29;
                step = 13;
            }
            if(frame != -1)
            {
                if(align == 0)
                    drawUiFrame(frame, x + advance, y, 36, 0, graphics);
                else
                    drawUiFrame(frame, x - advance, y, 40, 0, graphics);
                advance += step;
            } else
            {
                // Characters with no frame are drawn as text 5 pixels lower and advance 18 pixels.
                if(align == 0)
                    drawOutlinedString((new StringBuffer()).append("").append(c).toString(), x + advance, y + 5, 36, -1, 0);
                else
                    drawOutlinedString((new StringBuffer()).append("").append(c).toString(), x - advance, y + 5, 40, -1, 0);
                advance += 18;
            }
            if(align == 0)
                index++;
            else
                index--;
        } while(align == 0 ? index < s.length() : index > -1);
    }

    public final void drawPulsingRect(int color, int x, int y, int w, int h, int range)
    {
        graphics.setColor(color);
        graphics.drawRect(x - abs(rectPulse), y - abs(rectPulse), w + (abs(rectPulse) << 1), h + (abs(rectPulse) << 1));
        // Example with range 2: rectPulse runs -2, -1, 0, 1, 2 and then back to -2, so the border
        // inflates by 2, 1, 0, 1, 2 pixels. The counter is shared by every call, so several
        // pulsing rectangles on one screen advance it more than once per frame.
        if(++rectPulse > range)
            rectPulse = (byte)-range;
    }

    public final void drawFrameBox(int x, int y, int w, int h, int style)
    {
        int borderColor = 0;
        // Style 0 uses a dark grey border; every other style uses black.
        if(style == 0)
            borderColor = 1842484;
        graphics.setColor(borderColor);
        // Two rectangles one pixel apart plus the two side lines form a 2-pixel border with cut
        // corners. The fill then covers the inside and the light lines mark the top and left
        // edges.
        graphics.drawRect(x + 1, y, w - 4, h - 2);
        graphics.drawRect(x + 2, y + 1, w - 4, h - 2);
        graphics.drawLine(x, y + 1, x, (y + h) - 3);
        graphics.drawLine((x + w) - 1, y + 2, (x + w) - 1, (y + h) - 2);
        int fillColor = 0;
        if(style == 0)
            fillColor = 15129744;
        else
        if(style == 1)
            fillColor = 5388066;
        else
            fillColor = 13281366;
        fillRect(fillColor, x + 1, y + 1, w - 3, h - 3);
        int lightColor = 0;
        if(style == 0)
            lightColor = 16446403;
        else
        if(style == 1)
            lightColor = 7164992;
        else
            lightColor = 15517810;
        graphics.setColor(lightColor);
        graphics.drawLine(x + 2, y + 1, (x + w) - 3, y + 1);
        graphics.drawLine(x + 1, y + 2, x + 1, (y + h) - 3);
    }

    // battle and evolution backdrop: 2px bands 4px apart in a colour picked by the map index
    public final void fillBandByIndex(int x, int y, int w, int h, int mapIndex)
    {
        int colors[] = {
            5388066, 11370036, 6168835, 14961, 8075577
        };
        // Example: mapIndex 7 picks colors[2]. Stripes are 2 pixels tall every 4 pixels, and the
        // gaps keep whatever was drawn before.
        for(int row = y; row < y + h; row += 4)
            fillRect(colors[mapIndex % colors.length], x, row, w, 2);
    }

    public final void drawButton(int x, int y, int w, int h, int style) { fillBlock(x, y, w, h, style); }

    public final void fillBlock(int x, int y, int w, int h, int style)
    {
        // This default colour is used for style 0 and any style outside 1..5.
        int color = 13281366;
        if(style == 1)
            color = 11370036;
        else
        if(style == 2)
            color = 2233088;
        else
        if(style == 3)
            color = 15129744;
        else
        if(style == 4)
            color = 16762112;
        else
        if(style == 5)
            color = 6168835;
        graphics.setColor(color);
        // The fill is inset one pixel horizontally and the outline one pixel vertically, so
        // together they give a block with notched corners.
        graphics.fillRect(x + 1, y, w - 2, h);
        graphics.drawRect(x, y + 1, w - 1, h - 3);
    }

    public final void drawHighlightBox(int x, int y, int w, int h, boolean flag)
    {
        // flag switches between the two colour pairs; the second fill is inset one pixel and
        // leaves a 1-pixel border.
        fillRect(flag ? 14961 : 16762112, x, y, w, h);
        fillRect(flag ? 6724095 : 11370036, x + 1, y + 1, w - 2, h - 2);
    }

    public final void drawPanel(int x, int y, int w, int h, int style)
    {
        // Widened by one pixel before use, so every edge below is computed from w + 1.
        w++;
        if(style == 0)
        {
            graphics.setColor(1842484);
            graphics.drawRect(x + 20, y - 22, w - 21, 21);
            graphics.drawRect(x + 20, y - 22, w - 22, 22);
            fillRect(15129744, x + 20, y - 22, w - 22, 21);
            drawUiFrame(33, x, y, 36, 0, graphics);
            drawUiFrame(31, (x + w) - 4, y, 36, 0, graphics);
        } else
        if(style == 1)
        {
            // Style 1 draws a header band at y between two copies of cap frame 32, the right one
            // anchored TOP|RIGHT.
            drawUiFrame(32, x, y - 7, 0, 0, graphics);
            drawUiFrame(32, x + w + 5, y - 7, 24, 0, graphics);
            fillRect(13550445, x + 15, y - 5, w - 25, 16);
            fillRect(16116383, x + 15, y - 3, w - 25, 13);
            fillRect(13078326, x + 15, y + 14, w - 25, 6);
            drawLine(1842484, x + 15, y - 7, (x + w) - 11, y - 7);
            drawLine(16446403, x + 15, y - 6, (x + w) - 11, y - 6);
            drawLine(6168835, x + 15, y + 16, (x + w) - 11, y + 16);
            fillRect(13281366, x + 15, y + 11, w - 25, 3);
        } else
        if(style == 2)
        {
            // Style 2 draws the same band at the bottom of the h-high area, with cap frame 32
            // under transform index 6 (a mirrored 180-degree rotation, so a vertical flip). Styles
            // other than 0-2 draw nothing.
            drawUiFrame(32, x, (y + h) - 1, 36, 6, graphics);
            drawUiFrame(32, x + w + 5, (y + h) - 1, 40, 6, graphics);
            fillRect(13550445, x + 15, (y + h) - 19, w - 25, 16);
            fillRect(16116383, x + 15, (y + h) - 18, w - 25, 13);
            fillRect(13078326, x + 15, (y + h) - 28, w - 25, 8);
            drawLine(1842484, x + 15, y + h - 2, (x + w) - 11, (y + h) - 2);
            drawLine(16446403, x + 15, (y + h) - 3, (x + w) - 11, (y + h) - 3);
            drawLine(6168835, x + 15, (y + h) - 25, (x + w) - 11, (y + h) - 25);
            fillRect(13281366, x + 15, (y + h) - 22, w - 25, 3);
        }
    }

    public final void drawProgressBar(int x, int y, int w, int back, int front, int style)
    {
        int colors[] = {
            10355210, 16711692, 16082944, 16751616
        };
        // Styles 1 and 2 replace only the two front colours, so the back colours stay the same.
        if(style == 1)
        {
            colors[0] = 37119;
            colors[1] = 55551;
        } else
        if(style == 2)
        {
            colors[0] = 39695;
            colors[1] = 60177;
        }
        graphics.setColor(0);
        graphics.fillRect(x + 1, y, w - 1, 7);
        graphics.drawRect(x, y + 1, w, 4);
        // back and front are pixel lengths: the back length is painted first and the front is
        // painted over it up to the smaller of the two. Rows 0 and 4 take the edge colours and
        // rows 1-3 the middle colours. Example: back 30 and front 20 show 10 pixels of back colour
        // beyond the front. back 0 leaves only the black trough.
        for(byte row = 0; back != 0 && row < 5; row++)
        {
            drawLine(colors[row != 4 && row != 0 ? 3 : 2], x + 1, y + 1 + row, x + 1 + back, y + 1 + row);
            drawLine(colors[row != 4 && row != 0 ? 1 : 0], x + 1, y + 1 + row, x + 1 + (back <= front ? back : front), y + 1 + row);
        }

    }

    public final void drawScrollBar(int x, int y, int h, int position, int count, boolean flag)
    {
        fillBlock(x, y, 10, h, flag ? 2 : 1);
        fillBlock(x, y, 10, 11, flag ? 0 : 5);
        fillBlock(x, (y + h) - 9, 10, 11, flag ? 0 : 5);
        drawUiFrame(12, x + 1, y + 1, 0, 0, graphics);
        drawUiFrame(18, x + 1, (y + h) - 8, 0, 0, graphics);
        // The 20 pixels taken by the two end caps are removed. count is then reduced to the
        // highest position, and 0 or 1 item gives a thumb filling the track.
        h -= 20;
        if(--count < 1)
            fillBlock(x + 1, y + 12, 8, h - 2, flag ? 3 : 4);
        else
        {
            // Example: h 100 gives a track of 80 and count 5 becomes 4. The thumb is 80/5 = 16
            // pixels, and position 4 places it (78 - 16) * 4 / 4 = 62 pixels below y + 12. Thumbs
            // are never shorter than 15 pixels.
            byte thumb = (byte)(h / (count + 1));
            if(thumb < 15)
                thumb = 15;
            fillBlock(x + 1, y + 12 + (short)((((h - 2) - thumb) * position) / count), 8, thumb, flag ? 3 : 4);
        }
    }

    public final void fillColorRect(int color, int x, int y, int w, int h) { fillRect(color, x, y, w, h); }

    public final void fillRect(int color, int x, int y, int w, int h)
    {
        // The colour stays set on graphics after this call, and drawLine below behaves the same.
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    public final void drawColorLine(int color, int x1, int y1, int x2, int y2) { drawLine(color, x1, y1, x2, y2); }

    public final void drawLine(int color, int x1, int y1, int x2, int y2)
    {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawNavArrows(int x, int y, int spread, boolean flag, boolean animate) { drawArrows(x, y, spread, flag, animate); }

    public final void drawArrows(int x, int y, int spread, boolean flag, boolean animate)
    {
        // Each arrow is frame 30 plus an inner frame (14 on the left, 16 on the right). The left
        // frame 30 uses transform index 4, the mirrored form. Anchor 6 is LEFT|VCENTER and 10 is
        // RIGHT|VCENTER, and both arrows move |arrowPulse| pixels outward.
        drawUiFrame(30, x - spread - abs(arrowPulse), y, 6, 4, graphics);
        drawUiFrame(14, x + 5 - spread - abs(arrowPulse), y, 6, 0, graphics);
        drawUiFrame(30, x + spread + abs(arrowPulse), y, 10, 0, graphics);
        drawUiFrame(16, (x - 5) + spread + abs(arrowPulse), y, 10, 0, graphics);
        // Only calls with animate advance the shared pulse, so a screen can draw several arrow
        // pairs but advance the pulse once.
        if(animate && ++arrowPulse > 4)
            arrowPulse = -3;
    }

    // one w-long arrow, 2h high, pointing left for key -3 and right for -4, pushed outward by |arrowPulse|
    public final void drawArrow(int x, int y, int w, int h, int dirKey)
    {
        // Example: dirKey -3, x 10, w 6, h 4 and pulse 2 give a tip at 8 and a base at 14, so the
        // triangle points left. Any other dirKey points right from x + w.
        int tip = dirKey == -3 ? x - abs(arrowPulse) : x + w + abs(arrowPulse);
        int base = dirKey == -3 ? tip + w : tip - w;
        graphics.fillTriangle(tip, y, base, y - h, base, y + h);
    }

    public final void drawSideArrows(boolean left, boolean right)
    {
        // The frames are anchored to the bottom-left (36) and bottom-right (40) corners of the
        // 128x149 screen.
        if(left)
            drawUiFrame(27, 0, 149, 36, 0, graphics);
        if(right)
            drawUiFrame(28, 128, 149, 40, 0, graphics);
    }

    public final void drawSprite(Graphics g, Image image, byte clips[][], byte frames[][][], int frame, int x, int y, int mirror)
    {
        // frames[frame] lists parts as {clip index, x offset, y offset, transform index}, and
        // clips rows hold source x, y, width and height in image. mirror must be 0 or 1.
        for(byte part = 0; part < frames[frame].length; part++)
        {
            byte clip = frames[frame][part][0];
            drawRegion(image, clips[clip][0], clips[clip][1], clips[clip][2], clips[clip][3], x + frames[frame][part][1] * mirrorSign[mirror], y + frames[frame][part][2], mirrorAnchor[mirror], transformMap[mirror][frames[frame][part][3]], g);
        }

    }

    public final void drawSpriteShort(Graphics g, Image image, short clips[][], short frames[][][], int frame, int x, int y, int mirror)
    {
        for(byte part = 0; part < frames[frame].length; part++)
        {
            // The clip index is narrowed to a byte, so only clips 0..127 can be addressed.
            byte clip = (byte)frames[frame][part][0];
            drawRegion(image, clips[clip][0], clips[clip][1], clips[clip][2], clips[clip][3], x + frames[frame][part][1] * mirrorSign[mirror], y + frames[frame][part][2], mirrorAnchor[mirror], transformMap[mirror][frames[frame][part][3]], g);
        }

    }

    public final void drawImageAt(Image image, int x, int y, int anchor)
    {
        graphics.drawImage(image, x, y, anchor);
    }

    public final void drawImageTransformed(Image image, int x, int y, int k, int manipulation)
    {
        // Draws through the DirectGraphics of the last drawRegion call, with anchor 0.
        directGraphics.drawImage(image, x, y, 0, manipulation);
    }

    // draws ten 12px stripes whose height shrinks per step; flag picks the second counter
    public final void drawCurtain(Graphics g, int y, int j, int k, boolean flag, boolean closing)
    {
        byte stripe = 0;
        g.setColor(0);
        if(!flag)
        {
            // The cut doubles with each step and halves from stripe to stripe, starting at the
            // bottom stripe 9. Example at step 1: stripe 9 is cut by 4 and drawn 8 pixels tall,
            // stripe 8 is cut by 2, and the cut for stripe 7 drops below 2 so it stays full. At
            // step 12 every cut is at least 12 and nothing is drawn.
            short cut = (short)(2 << animSteps[0]);
            for(byte n = 9; n > -1; n--)
            {
                if(12 - cut > 0)
                    g.fillRect(0, y + n * 12 + (cut >= 2 ? cut : 0), 128, 12 - (cut >= 2 ? cut : 0));
                cut /= 2;
            }

            // closing moves the counter up toward 12, so more of the stripes disappear; otherwise
            // it moves back toward 0.
            if(closing && animSteps[0] < 12)
                animSteps[0]++;
            else
            if(!closing && animSteps[0] > 0)
                animSteps[0]--;
        } else
        {
            // This variant cuts the top stripe most and keeps each remaining piece at the stripe's
            // top instead of its bottom. Its counter, element 1, is separate from the one above.
            short cut = (short)(2 << animSteps[1]);
            while(flag && stripe < 10)
            {
                if(12 - cut > 0)
                    g.fillRect(0, y + stripe * 12, 128, 12 - (cut >= 2 ? cut : 0));
                stripe++;
                cut /= 2;
            }

            if(closing && animSteps[1] < 12)
                animSteps[1]++;
            else
            if(!closing && animSteps[1] > 0)
                animSteps[1]--;
        }
    }

    // op 0: open only, 1: read, 2: write, 3: reset all records, 4: close, 5: non-null when 15360 bytes or less are free
    public final byte[] accessRecord(int id, byte data[], int op)
    {
        try
        {
            // The store is opened on first use and stays open until op 4, so later calls reuse it.
            // An empty store is filled with blank records before any operation.
            if(recordStore == null)
                recordStore = RecordStore.openRecordStore(recordStoreName, true);
            if(recordStore.getNumRecords() == 0)
                initRecords(true);
            if(op == 0)
                return null;
            // Ids are record store ids, which start at 1. Any exception, such as an unknown id, is
            // printed and gives null, so a null from op 1 can also mean failure.
            if(op == 1)
                return recordStore.getRecord(id);
            if(op == 2)
            {
                recordStore.setRecord(id, data, 0, data.length);
                return null;
            }
            if(op == 3)
            {
                initRecords(false);
                return null;
            }
            if(op == 4)
            {
                if(recordStore != null)
                {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
                return null;
            }
            if(op != 5)
                return null;
            // Returns a one-byte array only when at most 15360 bytes remain, so callers test for
            // non-null to detect low space.
            if(recordStore.getSizeAvailable() > 15360)
                return null;
            else
                return (new byte[] {
                    1
                });
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return null;
        }
    }

    // creates (or on reset overwrites, except record 5) 111 empty records; record 11 is twice as large
    private void initRecords(boolean create) throws Exception
    {
        // Blank records are zero apart from the first byte, which is -1.
        recordData = new byte[200];
        recordData[0] = -1;
        byte largeBuffer[] = new byte[400];
        largeBuffer[0] = -1;
        // On creation, records are added in order, so they get ids 1..111, the same i + 1 ids the
        // reset path overwrites.
        for(int i = 0; i < 111; i++)
        {
            if(!create && i == 4)
                continue;
            if(i == 10)
                if(create)
                    recordStore.addRecord(largeBuffer, 0, largeBuffer.length);
                else
                    recordStore.setRecord(i + 1, largeBuffer, 0, largeBuffer.length);
            else
            if(create)
                recordStore.addRecord(recordData, 0, recordData.length);
            else
                recordStore.setRecord(i + 1, recordData, 0, recordData.length);
        }

        // The template is only needed while records are written.
        recordData = null;
    }

    public static int randomInt(int bound)
    {
        // Clearing the sign bit keeps the value non-negative before the modulo. Example: bound 6
        // gives 0..5, and bound 0 throws ArithmeticException.
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    public static int absValue(int i) { return abs(i); }

    public static int abs(int i)
    {
        return i <= 0 ? -i : i;
    }

    public static short scaleValue(int value, int numerator, int denominator)
    {
        // A zero or negative denominator counts as 1. Example: 50 * 3 / 4 gives 37, and the result
        // is cut to a short.
        if(denominator < 1)
            denominator = 1;
        return (short)((value * numerator) / denominator);
    }

    // integer square root
    static int sqrt(int i)
    {
        int root = 0;
        // Works two bits at a time from the top and returns the floor of the root, e.g. 17 gives
        // 4. For a negative input every comparison fails and 0 is returned.
        for(int bit = 0x40000000; bit > 0; bit >>= 2)
        {
            if(i >= root + bit)
            {
                i -= root + bit;
                root = (root >> 1) + bit;
            } else
            {
                root >>= 1;
            }
        }
        return root;
    }

    public final void setItems(String strings[])
    {
        this.items = strings;
    }

    public final int textWidth(String s)
    {
        return PetGameCanvas.textFont.stringWidth(s);
    }

    public static short decayAnim(int i, int j, boolean flag)
    {
        // Removes a j-th of i on each call, e.g. 50 with j 4 becomes 38. Once |i| < j, flag steps
        // by one toward 0 and otherwise snaps to 0. j 0 throws.
        if(i / j != 0)
            i -= i / j;
        else
        if(flag && i > 0)
            i--;
        else
        if(flag && i < 0)
            i++;
        else
            i = 0;
        return (short)i;
    }

    public static short clampLow(int i, int j, int k)
    {
        // Example: 40 gives 40 - 11 = 29 and 10 gives -16, which is clamped to 0. Above 62 the
        // division term is negative, so 70 gives 74.
        int result = i - (62 - i) / 2;
        return (short)(result < 0 ? 0 : result);
    }

    public static short moveTowardTarget(int i, int target, int step, boolean flag)
    {
        // Moves by step only while that cannot reach or pass target. Example: 10 toward 3 with
        // step 5 goes to 5. Next time, 0 would pass 3, so flag steps to 4 and otherwise the value
        // snaps to 3.
        if(i > target && i - step > target)
            i -= step;
        else
        if(i < target && i + step < target)
            i += step;
        else
        if(flag && i > target)
            i--;
        else
        if(flag && i < target)
            i++;
        else
            i = target;
        return (short)i;
    }

    // odd key values step down, even ones step up, wrapping between min and max
    public static byte wrapIndex(int value, int min, int max, int key) { return cycle(value, min, max, key); }
    public static byte cycle(int value, int min, int max, int key)
    {
        // With max 0 the value is returned unchanged whatever the key.
        if(max == 0)
            return (byte)value;
        // Example with min 0 and max 4: value 0 and key -1 wrap to 4, while value 4 and key -2
        // wrap to 0.
        if(abs(key) % 2 == 1 && --value < min)
            value = max;
        else
        if(abs(key) % 2 == 0 && ++value > max)
            value = min;
        return (byte)value;
    }

    public final void updateSelection(int i, int count, int visible, int key)
    {
        if(count == 0)
            return;
        // The window shows rows scrollTop to scrollTop + visible - 1. Single steps past either
        // edge slide the window by one, and those tests come before the wrap cases. Example: count
        // 10, visible 4, scrollTop 0 and selected 3 moving down give selected 4 and scrollTop 1.
        selected = cycle(selected, 0, count - 1, key);
        if(scrollTop - 1 == selected)
            scrollTop--;
        else
        if(scrollTop + visible == selected)
            scrollTop++;
        else
        if(selected == count - 1)
            scrollTop = (byte)(count >= visible ? count - visible : 0);
        else
        if(selected == 0)
            scrollTop = 0;
    }

    public static boolean isSelectKey(int i)
    {
        // 53 is Canvas.KEY_NUM5; the two negative codes are accepted too.
        if(i == -6 || i == 53 || i == -5)
            return true;
        else
            return false;
    }

    public static boolean isUpKey(int i)
    {
        if(i == -1 || i == -2)
            return true;
        else
            return false;
    }

    public static boolean isDownKey(int i)
    {
        // Accepts -3 and -4, the same two values drawArrow tells apart as left and right.
        if(i == -3 || i == -4)
            return true;
        else
            return false;
    }

    public static boolean isBackKey(int i)
    {
        if(i == -7)
            return true;
        else
            return false;
    }

    public final void drawOptions(Object items[], int x, int y, int w, int color, int selectedColor, int selected)
    {
        for(byte n = 0; n < items.length; n++)
        {
            // rows 19 px apart (28 was the 240x320 spacing, which pushed a fifth entry off the screen)
            drawFrameBox(x, y + n * 19, w, 17, n != selected ? 0 : 2);
            // Each entry sits in a 17-pixel box 19 pixels apart, centred with anchor 17
            // (HCENTER|TOP). The selected entry gets box style 2 and selectedColor.
            drawOutlinedString(items[n].toString(), x + (w >> 1), y + 2 + n * 19, 17, n != selected ? color : selectedColor, 0);
        }

        // The cursor is frame 30 under transform index 4 (mirrored), anchored RIGHT|BOTTOM 5
        // pixels past the right edge of the selected row.
        drawUiFrame(30, x + w + 5, y + selected * 19 + 13, 40, 4, graphics);
    }
}
