/*
 * Describes a thematic classification as a list of entries, each with a min/max range, a unique
 * value, an on flag and styling, read through abstract accessors that subclasses supply.
 * getEntryIndexForExpression is the only concrete method. It finds the first entry whose bounds
 * and unique value all accept a given value, comparing as numbers when getIsNumeric is true and as
 * strings otherwise.
 */
package DbMAP;

public abstract class ThemeDef {
	abstract public String getName();
	abstract public String getDescription();
	abstract public boolean getIsNumeric();
	abstract public String getExpression();
	abstract public int getNumEntries();
	abstract public String getEntryDescription(int index);
	abstract public boolean getEntryOn(int index);
	abstract public void setEntryOn(int index, boolean value);
	abstract public String getEntryRangeMin(int index);
	abstract public String getEntryRangeMax(int index);
	abstract public String getEntryUniqueValue(int index);
	abstract public String getEntryLineColor(int index);
	abstract public String getEntryPolyFillColor(int index);
	abstract public String getEntryPolyFillStyle(int index);
	abstract public String getEntryPointStyle(int index);
	abstract public String getEntryPointImage(int index);
	abstract public String getEntryPointImageThumbnail(int index);
	abstract public void   setEntryGenericParams(int index, int linecolor, int polyfillcolor, int polyfillstyle);
	abstract public void   setEntryPointParams(int index, int pointstyle, String image_name, String image_thumbnail_name);

  	public int getEntryIndexForExpression(String expression) {
		double value = 0;
		try {
			// An expression that does not parse as a number leaves value at 0, so it is then
			// matched as if it were zero.
			if (getIsNumeric()) value = Double.valueOf(expression).doubleValue();
		} catch (NumberFormatException e) {
		}

		for(int entry = 0; entry < getNumEntries(); entry ++) {
			boolean valid = true;
			double v;


			if (valid) {
				// A null or empty bound leaves that side open; e.g. min "10" with an empty max
				// accepts 12 but rejects 9.
				String s = getEntryRangeMin(entry);
				if (s != null && !s.equals("")) {
					if (getIsNumeric()) {
						v = Double.valueOf(s).doubleValue();
						if (value < v) valid = false;
					} else {
						if (expression.compareTo(s) < 0) valid = false;
					}
				}
			}

			if (valid) {
				String s = getEntryRangeMax(entry);
				if (s != null && !s.equals("")) {
					if (getIsNumeric()) {
						v = Double.valueOf(s).doubleValue();
						if (value > v) valid = false;
					} else {
						if (expression.compareTo(s) > 0) valid = false;
					}
				}
			}

			if (valid) {
				String s = getEntryUniqueValue(entry);
				if (s != null && !s.equals("")) {
					if (getIsNumeric()) {
						v = Double.valueOf(s).doubleValue();
						if (value != v) valid = false;
					} else {
						if (expression.compareTo(s) != 0) valid = false;
					}
				}
			}

			// The first matching entry decides: if it is switched off the search ends with -1
			// instead of trying later entries that might also match.
			if (valid && !getEntryOn(entry)) {
				return -1;
			}

			if (valid) return entry;
		}
		return -1;
	} 
};
