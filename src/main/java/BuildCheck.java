/**
 * Holds no state; the main window creates one instance at class load.
 */
public class BuildCheck
{
}
