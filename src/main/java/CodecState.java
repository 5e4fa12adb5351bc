/**
 * Holds byte-sized settings with defaults maxValue 127, step 4 and level 3, and head and tail
 * start at 0. Only the sized constructor allocates buffer; the other leaves it null.
 */
public final class CodecState {

   byte maxValue;
   byte step;
   byte state;
   byte mode;
   byte flags;
   byte index;
   byte offset;
   byte length;
   byte level;
   byte[] buffer;
   byte head;
   byte tail;


   public CodecState(int size) {
      this.maxValue = 127;
      this.step = 4;
      this.level = 3;
      this.head = 0;
      this.tail = 0;
      this.buffer = new byte[size];
   }

   public CodecState() {
      this.maxValue = 127;
      this.step = 4;
      this.level = 3;
      this.head = 0;
      this.tail = 0;
   }
}
