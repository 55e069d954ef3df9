import java.io.File;

/**
 * Constants shared by the classes that implement this interface. The capacities table holds the
 * preset RAID group capacities in 512-byte blocks; capacityStrings holds their text, entry for
 * entry.
 */
public interface GlobalConstants
{
    /**
     * True when the lower-cased os.name starts with "mac".
     */
    boolean MAC_OS = System.getProperty("os.name").toLowerCase().startsWith("mac");

    /**
     * Each entry is a block count. For example, 204800 × 512 bytes = 104,857,600 bytes, which is
     * "100 MB", and 1048576000 × 512 bytes is "500 GB".
     */
    int[] capacities =
    {
        204800, 1048576, 2097152, 4194304, 10485760, 20971520, 41943040,
        104857600, 209715200, 419430400, 1048576000
    };

    String[] capacityStrings =
    {
        "100 MB", "512 MB", "1 GB", "2 GB", "5 GB", "10 GB", "20 GB",
        "50 GB", "100 GB", "200 GB", "500 GB"
    };

    String userDirectory = System.getProperty("user.dir");

    char separatorChar = File.separatorChar;
}
