/*
 * Gathers and changes this machine's network settings using shell commands (ethtool, ip, hostname,
 * cat of sysfs files), java.net lookups and raw reads and writes on the boot device. A small
 * record of up to two address/mask pairs plus an MTU sits a fixed number of sectors before the end
 * of the boot device. UpdateIPs writes that record and GetExistingIps reads it back, both finding
 * it through GetIpAddresSectorNumber, and the reader falls back to DEFAULT_IPS when nothing valid
 * is stored. The hostname is read once and kept in a static cache that SetHostName refreshes.
 */
package Communication;

import Common.CommonConstants;
import Common.TalvodorLogger;
import Common.Helper;
import Common.ShellHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Arrays;

public class NetworkHelper
{
    /**
     * Hostnames are cut or zero-padded to this many characters before being cached.
     */
    public static int HOST_NAME_LENGTH = 12;

    private static final String HOSTNAME_KEY="HOSTNAME";
    private static final String NETWORK_CONFIG_FILE = "/etc/sysconfig/network";
    /**
     * When these system properties are set, ds.networkConfig replaces the config file path and
     * ds.sysfs replaces the /sys root used in the cat commands.
     */
    private static final String NETWORK_CONFIG_PROPERTY = "ds.networkConfig";
    private static final String SYSFS_PROPERTY = "ds.sysfs";
    public static final String[] DEFAULT_IPS = new String[]{
            "10.0.0.188/255.0.0.0", "192.168.0.188/255.255.0.0"};
    /**
     * The IP record starts this many sectors below the sector count the device reports.
     */
    public static final long OFFSET_FROM_LAST_DEVICE_SECTOR = 100;
    public static final int DEFAULT_MTU = 1500;
    public static final String ETH1_STATIC_DEVICE = "eno2";
    public static final String ETH2_DYNAMIC_DEVICE = "eno1";
    private static String __HostnameCached = "";
    private static final String IP_SIGNATURE = "DiskSense2";
    /**
     * Bytes reserved per stored entry: 4 address bytes, 4 mask bytes, then the MTU bytes; the
     * reader steps from one entry to the next by this size.
     */
    private static final int IP_ENTRY_LENGTH = 12; //address, mask, MTU

    private static String GetBootDeviceName(){
        return Helper.FindBootDevice();
    }

    /**
     * Probes eno0 through eno99 in order and returns the first whose ethtool Speed line contains
     * "Speed: 10", which matches 10, 100, 1000 or 10000 Mb/s. It returns "" when none match, and
     * GetIP turns that into "".
     */
    public static String FindUsedEthernetDevice(){
        for (int i = 0;i < 100;i++){
            String res = ShellHelper.RunShellCommandStdOut("ethtool eno"+i+" | grep Speed");
            if (res.contains("Speed: 10"))
                return "eno"+i;
        }
        return "";
    }

    public static int GetMtu(String eth){
        String cmd = "cat " + System.getProperty(SYSFS_PROPERTY, "/sys") + "/class/net/"+eth+"/mtu";
        String mtuString = ShellHelper.RunShellCommandStdOut(cmd);
        int res = 0;
        try {
            // Any parse failure, including empty output when the interface does not exist, yields
            // DEFAULT_MTU.
            res = new Integer(mtuString.trim());
        }catch (Exception ex){
            res = DEFAULT_MTU;
        }
        return res;
    }

    public static String GetHostName(){
        // An empty string marks the cache as unset; once filled, it stays until SetHostName
        // replaces it.
        if (__HostnameCached.isEmpty()) {
            String hostCommand = "hostname";
            String hostName = ShellHelper.RunShellCommand(hostCommand).trim();
            __HostnameCached = GetHostnameOfFixedLength(hostName, HOST_NAME_LENGTH);
        }
        return __HostnameCached;
    }

    /**
     * For ASCII names this returns exactly length characters. With length 12, "srv" becomes "srv"
     * followed by nine NUL chars from the zero padding of Arrays.copyOf, and a 15-character name
     * keeps its first 12. Padding works on default-charset bytes, so multibyte characters can
     * change the final char count.
     */
    private static String GetHostnameOfFixedLength(String hostname, int length){
        if (hostname.length() > length)
            return hostname.substring(0, length);

        if (hostname.length() < length){
            return new String(Arrays.copyOf(hostname.getBytes(), length));
        }
        return hostname;
    }

    public static void SetHostName(String hostName){
        try {
            //a stand-in file (README) leaves the root file system and the machine's hostname alone
            String standIn = System.getProperty(NETWORK_CONFIG_PROPERTY);
            String configFile = (standIn != null) ? standIn : NETWORK_CONFIG_FILE;
            // The whole file is read into memory first because the same path is overwritten
            // afterwards.
            BufferedReader reader = new BufferedReader(new FileReader(configFile));
            StringBuilder sb = new StringBuilder();

            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                // Any line containing HOSTNAME anywhere, not only as a leading key, is replaced by
                // HOSTNAME=<new name>. Other lines are copied unchanged with the platform line
                // separator.
                if (line.contains(HOSTNAME_KEY))
                {
                    line = HOSTNAME_KEY + "=" + hostName;
                }
                sb.append(line);
                sb.append(System.lineSeparator());
            }
            reader.close();

            if (standIn == null)
                Helper.RemountRootRW();
            BufferedWriter writer = new BufferedWriter(new FileWriter(configFile));
            writer.write(sb.toString(), 0, sb.length());
            writer.close();

            // The cache is updated on both paths, so GetHostName returns the new name without
            // rerunning the hostname command.
            __HostnameCached = GetHostnameOfFixedLength(hostName, HOST_NAME_LENGTH);
            if (standIn == null)
            {
                Helper.RemountRootRO();

                ShellHelper.RunShellCommandStdOut("hostname " + hostName);
            }
        } catch (Exception ex) {
            TalvodorLogger.WriteError(ex);
        }
    }

    /**
     * Formats the hardware address as uppercase hex with no separators, so bytes 00 1A 2B become
     * "001A2B". An unknown interface name (getByName gives null) or a missing hardware address
     * raises inside the try and yields "".
     */
    public static String GetMACAddress(String eth){
        try {
            NetworkInterface network = NetworkInterface.getByName(eth);
            byte[] mac = network.getHardwareAddress();
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                sb.append(String.format("%02X", b));
            }

            return sb.toString();
        }catch (Exception ex){

        }
        return "";
    }

    public static String GetIP(String eth)
    {
        if (eth.isEmpty())
            return "";
        try
        {
            // The Perl-style lookbehind prints only the dotted IPv4 address after each "inet "
            // token, dropping the /prefix. An interface with several addresses yields several
            // lines, and trim keeps the newlines between them.
            String cmd = "ip -4 addr show " + eth + " |  grep -oP '(?<=inet\\s)\\d+(\\.\\d+){3}'";
            String res = ShellHelper.RunShellCommandStdOut(cmd);
            return res.trim();
        }
        catch (Exception ex)
        {
        }
        return "";
    }

    public static String GetIP(){
        String eth = FindUsedEthernetDevice();
        return GetIP(eth);
    }

    /**
     * Finds the interface that owns the address, takes the prefix length of the matching
     * InterfaceAddress and converts it to dotted form. Returns "" when no entry matches; when the
     * address is not local, getByInetAddress gives null and the resulting exception is logged
     * before "" is returned.
     */
    public static String GetIpMask(String ipAddress){
        String mask = "";
        try {
            int prefix = -1;
            InetAddress ip = InetAddress.getByName(ipAddress);
            NetworkInterface network = NetworkInterface.getByInetAddress(ip);
            for (InterfaceAddress address: network.getInterfaceAddresses()){
                if (address.getAddress().equals(ip))
                    prefix = address.getNetworkPrefixLength();
            }

            if (prefix > -1) {
                mask = maskPrefixToString(prefix);
            }
        } catch (Exception e) {
            TalvodorLogger.Write(e);
        }
        return mask;
    }

    public static String maskPrefixToString(int prefix){
        int mask = (int) (0xffffffffL << (32 - prefix));

        byte[] bytes = new byte[]{
                (byte)(mask >>> 24), (byte)(mask >> 16 & 0xff), (byte)(mask >> 8 & 0xff), (byte)(mask & 0xff) };

        return (bytes[0] & 0x000000FF) +"."+(bytes[1] & 0x000000FF) +"."+(bytes[2] & 0x000000FF) +"."+(bytes[3] & 0x000000FF);
    }

    /**
     * The sysfs size file counts 512-byte sectors, so a size of 1000000 returns 999900; callers
     * multiply by STANDARD_SECTOR_SIZE to get a byte offset. Non-numeric output throws
     * NumberFormatException to the caller.
     */
    public static long GetIpAddresSectorNumber(String bootDeviceName){
        String getSizeCommand = "cat " + System.getProperty(SYSFS_PROPERTY, "/sys") + "/block/"+bootDeviceName+"/size";
        String size = ShellHelper.RunShellCommandFull(getSizeCommand).Output().trim();
        return (Long.parseLong(size) - OFFSET_FROM_LAST_DEVICE_SECTOR);
    }

    private static Boolean ValidateIP(String address)
    {
        // Each octet must be 0-255 with at most three digits, and matches() requires the whole
        // string to fit.
        String PATTERN = "^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
        return address.matches(PATTERN);
    }
    private static Boolean ValidateNetmask(String address){
        String PATTERN = "(254|252|248|240|224|192|128)\\.0\\.0\\.0|"
        +"255\\.(254|252|248|240|224|192|128|0)\\.0\\.0|"
        +"255\\.255\\.(254|252|248|240|224|192|128|0)\\.0|"
        +"255\\.255\\.255\\.(254|252|248|240|224|192|128|0)";
        return address.matches(PATTERN);
    }


    /**
     * Reads the signature, then two fixed-size entries whose first 8 bytes are the address and the
     * mask; the trailing MTU bytes of each entry are not read here. Returns DEFAULT_IPS when the
     * signature differs or no entry passes validation. Any exception silently ends reading and
     * keeps whatever was already collected.
     */
    public static String[] GetExistingIps(){
        StringBuilder storedIps = new StringBuilder();

        byte[] signatureBytes = (IP_SIGNATURE).getBytes();
        int signatureLength = signatureBytes.length;
        try (RandomAccessFile file = Helper.GetBootDeviceFile()) {
            file.seek(GetIpAddresSectorNumber(GetBootDeviceName()) * CommonConstants.STANDARD_SECTOR_SIZE);

            byte[] byteBuffer = new byte[signatureLength + 2 * IP_ENTRY_LENGTH];
            file.read(byteBuffer);

            String readSignature = new String((Arrays.copyOfRange(byteBuffer, 0, signatureLength)));
            if (!readSignature.equals(IP_SIGNATURE)){
                return DEFAULT_IPS;
            }

            for (int i = 0; i < 2; i++)
            {
                byte[] ipWithMask =
                        Arrays.copyOfRange(byteBuffer, signatureLength + i * IP_ENTRY_LENGTH, signatureLength  + i * IP_ENTRY_LENGTH + 8);

                String ip = InetAddress.getByAddress(Arrays.copyOfRange(ipWithMask, 0, 4)).
                        getHostAddress();
                String mask = InetAddress.getByAddress(Arrays.copyOfRange(ipWithMask, 4, 8)).getHostAddress();
                if (ValidateIP(ip) &&
                    ValidateNetmask(mask))
                {
                    // Pairs are kept as "ip/mask" lines and split at the end, the same format
                    // UpdateIPs parses.
                    storedIps.append(ip).append("/").append(mask).append("\n");
                }
            }
        }
        catch (Exception ex){

        }
        String ipsString = storedIps.toString().trim();
        if (ipsString.isEmpty())
            return DEFAULT_IPS;

        return ipsString.split("\n");
    }

    /**
     * Zero-fills a whole sector at the record position first, so entries from an earlier, longer
     * list do not survive. Then it writes the signature, followed by address, mask and MTU bytes
     * for each "address/mask" string in order. Strings without exactly one slash are skipped, and
     * an entry that fails to resolve is logged while later entries are still written. The same mtu
     * is stored with every entry.
     */
    public static void UpdateIPs(String[] ipAddresses, int mtu){
        try (RandomAccessFile file = Helper.GetBootDeviceFile())
        {
            long ipSettingsPosition = GetIpAddresSectorNumber(GetBootDeviceName()) * CommonConstants.STANDARD_SECTOR_SIZE;
            file.seek(ipSettingsPosition);
            byte[] bytes = new byte[CommonConstants.STANDARD_SECTOR_SIZE];
            Arrays.fill(bytes, (byte) 0);
            file.write(bytes);

            // Seeks back because the zero fill moved the file pointer a full sector forward.
            file.seek(ipSettingsPosition);

            // writeBytes stores the low byte of each char, which matches the getBytes comparison
            // in GetExistingIps for ASCII text.
            file.writeBytes(IP_SIGNATURE);

            for (String ipmask : ipAddresses)
            {
                String[] parms = ipmask.split("/");
                if (parms.length == 2)
                {
                    try
                    {
                        InetAddress addr = InetAddress.getByName(parms[0]);
                        InetAddress mask = InetAddress.getByName(parms[1]);
                        file.write(addr.getAddress());
                        file.write(mask.getAddress());


                        byte[] mtuBytes = Helper.ConvertToBytes(mtu);
                        file.write(mtuBytes);

                        TalvodorLogger.WriteInfo("IP stored: " + addr.getHostAddress() + " | " + mask.getHostAddress()+ " | "+mtu);
                    }
                    catch (Exception ex)
                    {
                        TalvodorLogger.WriteError(ex);
                    }
                }
            }
        }
        catch (Exception ex){
            TalvodorLogger.Write(ex);
        }
    }


}
