/**
 * The host connection list for use while the program runs. It works like the start-up list, but
 * reopens the current link after a probe or a failed connect, since both use the shared link.
 */
public class PostponedConnectionTableBox extends ImmediateConnectionTableBox
{
    public PostponedConnectionTableBox(StorageManagementUtility storageManagementUtility, HostConnectionManager hostConnectionManager)
    {
        // With reconnect set to true, the base dialog reopens the current link after each probe
        // and each failed connect.
        super(storageManagementUtility, hostConnectionManager, "Connections", true);
    }
}
