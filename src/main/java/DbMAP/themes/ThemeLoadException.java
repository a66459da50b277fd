/*
 * Signals a failed theme load; only classes in this package construct it.
 */
package DbMAP.themes;

public class ThemeLoadException extends Exception
{
    ThemeLoadException(String msg)
    {
         super(msg);
    }
}
