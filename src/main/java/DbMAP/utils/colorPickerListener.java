package DbMAP.utils;

import java.awt.Color;

public interface colorPickerListener {
	/**
	 * colorPicked
	 * <p>Called with the index of the colour chosen from a palette.</p>
	 *
	 * @param id    int
	 * @param index int
	 */

	public void colorPicked(int id, int index);

	/**
	 * Called in single-colour mode with the edited colour; id is the caller's colorId.
	 */
	public void colorPicked(int id, Color rgb);

} // colorPickerListener
