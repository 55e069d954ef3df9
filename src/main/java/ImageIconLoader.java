/**
 * Holds no state; the device channel panel creates one instance when it is built.
 */
public class ImageIconLoader
{
}
