// Stand-in for the platform: a unit of a magnitude, as the kernel sees it.
package matrix.db;

import java.math.BigDecimal;

public class Unit {
	private final String _label;
	private final BigDecimal _factor;

	Unit(String label, BigDecimal factor) {
		_label = label;
		_factor = factor;
	}

	public String getLabel() {
		return _label;
	}

	/** The value given in this unit, expressed in the magnitude's MKS unit. */
	public String normalize(String value) {
		return new BigDecimal(value.trim()).multiply(_factor).stripTrailingZeros().toPlainString();
	}
}
