/*
 * Declares, for each axis, one conversion from int to double and one from double to int.
 */
package DbMAP.utils;

public interface CoordTranslator
{
	public int InvCalcolaX(double rx);
	public int InvCalcolaY(double ry);
	public double CalcolaX(int x);
	public double CalcolaY(int y);
}
