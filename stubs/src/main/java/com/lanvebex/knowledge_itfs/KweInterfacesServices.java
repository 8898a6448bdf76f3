// Stand-in for the platform: the knowledge units, read from the magnitudes of the sample data.
package com.lanvebex.knowledge_itfs;

import com.lanvebex.platform.standin.PlatformData;

import jakarta.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public class KweInterfacesServices {

	public static IKweDictionary getKweDictionary() {
		return new IKweDictionary() {

			@Override
			public IKweMagnitude findMagnitude(Context context, String dimension) throws MatrixException {
				IKweMagnitude magnitude = getMagnitudes(context).get(dimension);
				if (magnitude == null)
					throw new MatrixException("Unknown magnitude '" + dimension + "'");
				return magnitude;
			}

			@Override
			public IKweUnit findUnit(Context context, String unitName) throws MatrixException {
				for (IKweMagnitude magnitude : getMagnitudes(context).values())
					for (IKweUnit unit : magnitude.getUnits())
						if (unit.getName().equals(unitName))
							return unit;
				throw new MatrixException("Unknown unit '" + unitName + "'");
			}

			@Override
			public Map<String, IKweMagnitude> getMagnitudes(Context context) {
				Map<String, IKweMagnitude> magnitudes = new LinkedHashMap<>();
				PlatformData.get().magnitudes().forEach((name, m) -> magnitudes.put(name, magnitude(name, m.asJsonObject())));
				return magnitudes;
			}
		};
	}

	private static IKweMagnitude magnitude(String name, JsonObject magnitude) {
		IKweUnit[] units = magnitude.getJsonArray("units").stream().map(u -> unit(u.asJsonObject())).toArray(IKweUnit[]::new);
		return new IKweMagnitude() {

			@Override
			public IKweUnit[] getUnits() {
				return units.clone();
			}

			@Override
			public IKweUnit getMKSUnit() {
				for (IKweUnit unit : units)
					if (unit.getName().equals(magnitude.getString("mks")))
						return unit;
				throw new IllegalStateException("No MKS unit for " + name);
			}

			@Override
			public String getName() {
				return name;
			}
		};
	}

	private static IKweUnit unit(JsonObject unit) {
		double factor = unit.getJsonNumber("factor").doubleValue();
		return new IKweUnit() {

			@Override
			public String getName() {
				return unit.getString("name");
			}

			@Override
			public String getSymbol() {
				return unit.getString("symbol");
			}

			@Override
			public String getNLSName(Context context) {
				return PlatformData.get().nls("emxFrameworkStringResource", context.getLocale().getLanguage(), "emxFramework.Unit." + getName());
			}

			@Override
			public double convert(double value) {
				return value * factor;
			}

			@Override
			public double value(double mksValue) {
				return mksValue / factor;
			}
		};
	}
}
