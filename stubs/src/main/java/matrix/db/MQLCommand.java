// Stand-in for the platform: the MQL command forms that the services send, run on the in-memory database.
package matrix.db;

import com.lanvebex.platform.standin.PlatformData;
import com.lanvebex.platform.standin.SearchIndexServer;

import jakarta.json.JsonObject;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

/**
 * Runs list property, print interface, eval expr 'count TRUE' on a bus or connection query, modify bus /
 * mod connection … add interface, run of a command file, print system searchindex, and the properties of
 * program objects (modify program … add property … value, print program … select property[…].value dump).
 * $1, $2… are replaced by the arguments.
 */
public class MQLCommand {
	private static final Pattern LIST_PROPERTY = Pattern.compile("list property name '([^']*)' value '([^']*)'");
	private static final Pattern PRINT_INTERFACE = Pattern.compile("print interface (\\S+) select (.+)");
	private static final Pattern COUNT_BUS = Pattern.compile("eval expr 'count TRUE' on temp query bus '([^']*)' '([^']*)' '([^']*)'(?: where '(.*)')?");
	private static final Pattern COUNT_CONNECTION = Pattern.compile("eval expr 'count TRUE' on query connection type '([^']*)'(?: where '?(.*?)'?)?");
	private static final Pattern ADD_INTERFACE = Pattern.compile("(?:modify|mod) (bus|connection) (\\S+) add interface '([^']*)'");
	private static final Pattern RUN = Pattern.compile("run (.+)");
	private static final Pattern SEARCH_INDEX = Pattern.compile("print system searchindex file (.+)");
	private static final Pattern SET_PROPERTY = Pattern.compile("modify program (\\S+) add property (\\S+) value (.*)", Pattern.DOTALL);
	private static final Pattern GET_PROPERTY = Pattern.compile("print program (\\S+) select property\\[(.+)\\]\\.value dump");

	private String _result;
	private String _error = "";

	public boolean executeCommand(Context context, boolean a, boolean b, boolean c, String command, List<String> args) {
		return executeCommand(context, command, args);
	}

	public boolean executeCommand(Context context, String command, List<?> args) {
		for (int i = args.size(); i > 0; i--)
			command = command.replace("$" + i, String.valueOf(args.get(i - 1)));
		try {
			_result = run(context, command);
			_error = "";
			return true;
		} catch (Exception e) {
			_result = null;
			_error = e.getMessage();
			return false;
		}
	}

	public String getError() {
		return _error;
	}

	public String getResult() {
		return _result;
	}

	private String run(Context context, String command) throws Exception {
		command = command.trim().replaceFirst(";$", "").trim();
		PlatformData data = PlatformData.get();
		Matcher m;
		if ((m = LIST_PROPERTY.matcher(command)).matches()) {
			List<String> lines = new ArrayList<>();
			for (String kind : PlatformData.KINDS)
				for (String name : data.section(kind).keySet()) {
					JsonObject properties = data.entity(kind, name).getJsonObject("Properties");
					if (properties != null && m.group(2).equals(properties.getString(m.group(1), null)))
						lines.add(m.group(1) + " on " + kind.substring(0, kind.length() - 1).toLowerCase() + " " + name + " value " + m.group(2));
				}
			return String.join("\n", lines);
		}
		if ((m = PRINT_INTERFACE.matcher(command)).matches()) {
			JsonObject itf = data.entity("Interfaces", m.group(1));
			if (itf == null)
				throw new MatrixException("Interface '" + m.group(1) + "' does not exist");
			StringBuilder sb = new StringBuilder("interface " + m.group(1));
			for (String select : m.group(2).trim().split("\\s+")) {
				if (select.equals("attribute")) {
					JsonObject attributes = itf.getJsonObject("Attributes");
					if (attributes != null)
						attributes.keySet().forEach(a -> sb.append("\n    attribute = ").append(a));
				} else
					for (String extended : PlatformData.strings(itf.getJsonArray("Extends")))
						if ((select.equals("type") ? "Types" : "Relationships").equals(data.kindOf(extended)))
							sb.append("\n    ").append(select).append(" = ").append(extended);
			}
			return sb.toString();
		}
		if ((m = COUNT_BUS.matcher(command)).matches())
			return Integer.toString(data.query(false, m.group(1), m.group(2), m.group(3), m.group(4)).size());
		if ((m = COUNT_CONNECTION.matcher(command)).matches())
			return Integer.toString(data.query(true, m.group(1), "*", "*", m.group(2)).size());
		if ((m = ADD_INTERFACE.matcher(command)).matches()) {
			KernelObject o = m.group(1).equals("bus") ? new BusinessObject(m.group(2)) : new Relationship(m.group(2));
			o.addBusinessInterface(context, new BusinessInterface(m.group(3), null));
			return "";
		}
		if ((m = RUN.matcher(command)).matches()) {
			StringBuilder sb = new StringBuilder();
			for (String line : new String(Files.readAllBytes(Paths.get(m.group(1).trim())), StandardCharsets.UTF_8).split(";\\s*(\\r?\\n|$)"))
				if (!line.isBlank())
					sb.append(run(context, line));
			return sb.toString();
		}
		if ((m = SEARCH_INDEX.matcher(command)).matches()) {
			Files.write(Paths.get(m.group(1).trim()), ("<?xml version=\"1.0\"?>\n<SEARCHINDEX>\n  <SERVER host=\""
					+ InetAddress.getLoopbackAddress().getHostAddress() + "\" baseport=\"" + (SearchIndexServer.port() - 10)
					+ "\"/>\n</SEARCHINDEX>\n").getBytes(StandardCharsets.UTF_8));
			return "";
		}
		if ((m = SET_PROPERTY.matcher(command)).matches()) {
			data.store(m.group(1) + "|" + m.group(2), m.group(3));
			return "";
		}
		if ((m = GET_PROPERTY.matcher(command)).matches()) {
			String value = data.stored(m.group(1) + "|" + m.group(2));
			return value == null ? "" : value;
		}
		// Any command not matched above fails here with an error, unlike the platform's kernel,
		// which runs the whole MQL language.
		throw new MatrixException("Unsupported command: " + command);
	}
}
