package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Data output stream with length-prefixed byte arrays and strings.
 */
public final class DataWriter extends DataOutputStream {

  public DataWriter(OutputStream os) {
    super(os);
  }

  /**
   * Writes a byte array prefixed by its length as an int.
   * For null, only -1 is written.
   */
  public final void writeBytes(byte[] bytes) throws IOException {
    if (bytes == null) {
      // -1 marks null, so a reader can tell null from an empty array, written as 0.
      writeInt(-1);
    } else {
      writeInt(bytes.length);
      write(bytes);
    }
  }

  /**
   * Writes a byte array prefixed by its length as a short.
   * For null, only -1 is written.
   */
  public final void writeShortBytes(byte[] bytes) throws IOException {
    if (bytes == null) {
      writeShort(-1);
    } else {
      // The length must fit in 16 bits; writeShort keeps only the low 16 bits.
      writeShort(bytes.length);
      write(bytes);
    }
  }


  /**
   * Writes a string as UTF-8 bytes prefixed by their count as an int.
   * For null, only -1 is written.
   */
  public final void writeString(String aString) throws IOException {
    if (aString == null) {
      writeBytes((byte[])null);
    } else {
      // The prefix counts UTF-8 bytes, not characters, so a character outside ASCII adds more than
      // one.
      writeBytes(aString.getBytes("UTF-8"));
    }
  }

  /**
   * Writes a string as UTF-8 bytes prefixed by their count as a short.
   * For null, only -1 is written.
   */
  public final void writeShortString(String aString) throws IOException {
    if (aString == null) {
      writeShortBytes(null);
    } else {
      writeShortBytes(aString.getBytes("UTF-8"));
    }
  }

  /**
   * Writes a boolean as a byte of 0 or 1.
   */
  public final void writeFlag(boolean value) throws IOException {
    // True is written as 1, false as 0.
    writeByte(value?1:0);
  }

}
