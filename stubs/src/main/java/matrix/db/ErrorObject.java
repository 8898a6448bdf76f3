// Stand-in for the platform: a kernel object that can be named in error messages.
package matrix.db;

public interface ErrorObject<T> {

	String getName();
}
