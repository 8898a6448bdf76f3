// Stand-in for the platform: the kernel's checked exception.
package matrix.util;

/**
 * Error raised by the kernel; messages added later are appended to the first one.
 */
public class MatrixException extends Exception {
	private String _message;

	public MatrixException(String message) {
		super(message);
		_message = message;
	}

	public void addMessage(String message) {
		_message = _message == null ? message : _message + "\n" + message;
	}

	@Override
	public String getMessage() {
		return _message;
	}
}
