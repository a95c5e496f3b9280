package unnamed;

/** Exception carrying an additional detail text besides its message. */
public final class MessageException extends Exception {
	public String detail;

	public MessageException(String message, String detail) {
		super(message);
		// detail is stored as given, without checks.
		this.detail = detail;
		}
}
