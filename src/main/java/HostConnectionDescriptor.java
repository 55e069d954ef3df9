import java.util.Objects;

/**
 * One entry of the host connection list. type is "Local" or "Remote"; a Local entry has no
 * address or port. controllers is the number of controllers last found on the host.
 */
public class HostConnectionDescriptor implements Cloneable
{
    public String alias;
    public String type;
    public String ipAddress;
    public String serverPort;
    public int controller;
    public int controllers;
    public boolean preferred;


    public HostConnectionDescriptor()
    {
    }


    public void setNumberOfControllers(int count)
    {
        controllers = count;
    }


    /**
     * True when both entries name the same connection. Alias, controller count and the preferred
     * flag are not compared.
     */
    public boolean same(HostConnectionDescriptor other)
    {
        // Objects.equals allows any of these fields to be null, such as the address and port of a
        // Local entry.
        return Objects.equals(type, other.type) && Objects.equals(ipAddress, other.ipAddress) &&
               Objects.equals(serverPort, other.serverPort) && (controller == other.controller);
    }


    /**
     * Splits "host" or "host:port" into ipAddress and serverPort; the port defaults to 4242.
     * Returns false, changing nothing, when the host is empty or the port is not a number from 1
     * to 65535.
     */
    public boolean disassembleAndSetEtherPortAddress(String address)
    {
        String host = address.trim();
        String port = "4242";
        // Only the first colon splits. For example, " nas1 : 8080 " gives host "nas1" and port
        // "8080". "nas1:" gives an empty port, which fails to parse and returns false.
        int colon = host.indexOf(':');

        if (colon != -1)
        {
            port = host.substring(colon + 1).trim();
            host = host.substring(0, colon).trim();
        }
        // A space left inside the host name is rejected.
        if (host.length() == 0 || host.indexOf(' ') != -1)
            return false;
        try
        {
            int number = Integer.parseInt(port);
            if (number < 1 || number > 65535)
                return false;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        // The fields are set only after every check has passed. The port is stored as the text
        // given, so "08080" is accepted and kept as "08080".
        ipAddress = host;
        serverPort = port;
        return true;
    }


    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }
}
