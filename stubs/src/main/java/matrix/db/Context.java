// Stand-in for the platform: a kernel session of one user, with its transaction.
package matrix.db;

import com.lanvebex.platform.standin.DbObject;
import com.lanvebex.platform.standin.PlatformData;

import jakarta.json.JsonObject;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import matrix.util.MatrixException;

/**
 * A session of one user on the in-memory database. start opens a transaction (1 read, 2 update), commit
 * keeps its changes and abort restores the data as it was at start. The empty user is the server's own
 * agent.
 */
public class Context implements AutoCloseable {
	private String _user = "";
	private String _password = "";
	private String _role = "";
	private String _tenant = "";
	private Locale _locale;
	private boolean _connected;
	private int _transactionType;
	private Map<String, DbObject> _snapshot;

	public Context(String url) {
	}

	public void setUser(String user) {
		_user = user;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public void setRole(String role) {
		_role = role;
	}

	public void setLocale(Locale locale) {
		_locale = locale;
	}

	/** Checks the user and password against the data file, and takes the role, locale and tenant given there when none was set. */
	public void connect() throws MatrixException {
		JsonObject user = _user.isEmpty() ? null : PlatformData.get().user(_user);
		if (!_user.isEmpty() && (user == null || !user.getString("password").equals(_password)))
			throw new MatrixException("Authentication failed for user '" + _user + "'");
		JsonObject settings = PlatformData.get().settings();
		if (_role.isEmpty())
			_role = user == null ? "" : user.getString("role");
		if (_locale == null)
			_locale = Locale.forLanguageTag(user == null ? "en" : user.getString("locale"));
		_tenant = user == null ? settings.getString("tenant") : user.getString("tenant", settings.getString("tenant"));
		_connected = true;
	}

	public void resetRole(String role) throws MatrixException {
		if (!_connected)
			throw new MatrixException("Context is not connected");
		_role = role;
	}

	public String getTenant() {
		return _tenant;
	}

	public String getTenantUid() {
		return UUID.nameUUIDFromBytes(_tenant.getBytes()).toString();
	}

	public String getUser() {
		return _user;
	}

	public String getRole() {
		return _role;
	}

	public Locale getLocale() {
		return _locale == null ? Locale.ENGLISH : _locale;
	}

	public void start(boolean update) throws MatrixException {
		if (_transactionType != 0)
			throw new MatrixException("A transaction is already active");
		_snapshot = PlatformData.get().snapshot();
		_transactionType = update ? 2 : 1;
	}

	public void commit() throws MatrixException {
		if (_transactionType == 0)
			throw new MatrixException("No transaction to commit");
		_snapshot = null;
		_transactionType = 0;
	}

	public void abort() throws MatrixException {
		if (_transactionType == 0)
			throw new MatrixException("No transaction to abort");
		PlatformData.get().restore(_snapshot);
		_snapshot = null;
		_transactionType = 0;
	}

	public int getTransactionType() {
		return _transactionType;
	}

	/** Another session of the same user on the same data. */
	public Context getFrameContext() throws MatrixException {
		Context frame = new Context("");
		frame._user = _user;
		frame._password = _password;
		frame._role = _role;
		frame._locale = _locale;
		frame._tenant = _tenant;
		frame._connected = _connected;
		return frame;
	}

	public Context getFrameContext(String name) throws MatrixException {
		return getFrameContext();
	}

	public void shutdown() {
		_connected = false;
	}

	@Override
	public void close() throws MatrixException {
		shutdown();
	}
}
