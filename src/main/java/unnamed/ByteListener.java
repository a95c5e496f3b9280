/*
 * Callback with one method that receives a single byte value.
 */
package unnamed;

public interface ByteListener
{
	void accept(byte value);
}
