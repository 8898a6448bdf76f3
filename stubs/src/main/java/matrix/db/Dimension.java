// Stand-in for the platform: a magnitude of the sample data, as the kernel sees it.
package matrix.db;

import com.lanvebex.platform.standin.PlatformData;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

public class Dimension {
	private final String _magnitude;

	Dimension(String magnitude) {
		_magnitude = magnitude;
	}

	/** The magnitude's units; none when the attribute has no dimension. */
	public UnitList getUnits(Context context) {
		UnitList units = new UnitList();
		JsonObject magnitude = PlatformData.get().magnitudes().getJsonObject(_magnitude);
		if (magnitude != null)
			for (JsonValue unit : magnitude.getJsonArray("units"))
				units.add(new Unit(unit.asJsonObject().getString("symbol"), unit.asJsonObject().getJsonNumber("factor").bigDecimalValue()));
		return units;
	}
}
