/*
 * Turns raw ATA SMART read-data and threshold buffers into per-attribute numbers and a printable
 * table with localized attribute names. The public entry points that take a device wrap their work
 * in Execute. Execute turns SMART on for the call when the device reports it unsupported and off
 * again afterwards, and the buffers are read inside the callable. Each buffer is parsed as up to
 * 30 twelve-byte entries starting at offset 2, either into 256-slot arrays indexed by attribute id
 * or by a scan for one id. Names come from GetSmartAttributeName, which picks a lookup key by id,
 * SSD flag and drive family, and first tries model patterns from a JSON resource that is loaded
 * lazily into a static map shared by all calls.
 */
package DalmeTix;

import DalmeTix.Enums.DriveFamily;

import Common.TalvodorLogger;
import Common.Helper;
import Common.Result;
import Common.SmartAttributeInfo;
import Common.SmartJsonReader;
import Common.Strings;

import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.PatternSyntaxException;

public class SmartProccesor {

    /**
     * Suffix for the attribute 183 name key used when the family is null, giving the key
     * SMARTAttribute_183_WD100.
     */
    private static final String WD100_SMART_183 = "WD100";
    /**
     * Maps an attribute id to the JSON entries giving its name for matching models; stays null
     * until the first name lookup, and is loaded again whenever it is null or empty.
     */
    private static HashMap<Integer, List<SmartAttributeInfo>> AttributesInfoFromJson = null;
    /**
     * Resource stream that is read into AttributesInfoFromJson; null when neither resource path is
     * found.
     */
    private static final InputStream JsonStream;

    static {
        // Looks up the resource through the current thread's context class loader, falling back to
        // the parent-relative path when the plain name is not found.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream stream = loader.getResourceAsStream("smartAttributes.json");
        if (stream == null)
            stream = loader.getResourceAsStream("../smartAttributes.json");
        JsonStream = stream;
    }

    /**
     * Parses both buffers into 256-slot arrays indexed by attribute id, which fits because an id
     * is one unsigned byte; slots with no attribute keep -1. Null arrays fail the preconditions
     * with NullPointerException. Returns null when either buffer is empty or no entry had a
     * nonzero id, so callers treat null as no SMART data.
     */
    public static SmartTableHolder GetSmartTableHolder(byte[] SmartFeature, byte[] SmartThreshold) {
        Preconditions.checkNotNull(SmartFeature);
        Preconditions.checkNotNull(SmartThreshold);
        if (SmartFeature.length > 0 && SmartThreshold.length > 0) {
            int[] smartAttributesId = new int[256];
            long[] smartRawValues = new long[256];
            long[] smartNormalizedValues = new long[256];
            long[] smartWorstValues = new long[256];
            long[] smartThresholds = new long[256];
            boolean smartReaded = false;
            for (int i = 0; i < 256; i++) {
                smartAttributesId[i] = -1;
                smartRawValues[i] = -1;
                smartNormalizedValues[i] = -1;
                smartWorstValues[i] = -1;
                smartThresholds[i] = -1;
            }
            // Get Attribute numbers information from ATA Register
            int w = 2;
            for (int i = 1; i <= 30; i++) {
                // Each read-data entry is 12 bytes: id, two bytes not read here, normalized value,
                // worst value, six raw bytes and one trailing byte; the & 255 reads the id as 0 to
                // 255 instead of a negative byte.
                int attrId = SmartFeature[w] & 255;
                if (attrId > 0) {
                    // Parse Data Buffer
                    w += 3;
                    // Offsets from the id are value at +3, worst at +4 and raw at +5 to +10, so
                    // the steps 3, 1, 1 and 6+1 add up to 12 and leave w on the next id; for the
                    // first entry the id is at 2, value at 5, raw at 7 to 12, and the next id at
                    // 14.
                    long attrValue = Helper.ConvertByteParamsToLong(SmartFeature[w]);
                    w += 1;
                    long attrWorst = Helper.ConvertByteParamsToLong(SmartFeature[w]);
                    w += 1;
                    byte[] val = new byte[6];
                    System.arraycopy(SmartFeature, w, val, 0, 6);
                    long attrRaw = Helper.ConvertToLong(val);
                    w += 6 + 1;
                    smartReaded = true;
                    smartAttributesId[attrId] = attrId;
                    smartRawValues[attrId] = attrRaw;
                    smartNormalizedValues[attrId] = attrValue;
                    smartWorstValues[attrId] = attrWorst;
                    // Found attributes start with threshold 0 so the status check has a number to
                    // compare even if the threshold table lacks them; the loop below overwrites it
                    // when an entry is present.
                    smartThresholds[attrId] = 0;
                }
            }
            // SMART THRESHOLDS
            // Get Thresholds infomation from ATA Register
            w = 2;
            // Parse Data Thresholds
            int i = 1;
            while (i <= 30) {
                // A zero id ends the threshold list early; at most 30 entries are read.
                if (SmartThreshold[w] == 0) {
                    break;
                }
                int attrId = SmartThreshold[w] & 255;
                w += 1;
                // Threshold entries are also 12 bytes, with the threshold byte right after the id,
                // hence +1 then +11. A threshold for an id absent from the read data still lands
                // in its slot while the id slot stays -1, so SmartTable never shows it.
                smartThresholds[attrId] = Helper.ConvertByteParamsToLong(SmartThreshold[w]);
                w += 11;
                i += 1;
            }
            // Copy Results
            SmartTableHolder resultHolder = new SmartTableHolder();
            resultHolder.SetSmartAttributesId(smartAttributesId);
            resultHolder.SetSmartNormalizedValues(smartNormalizedValues);
            resultHolder.SetSmartRawValues(smartRawValues);
            resultHolder.SetSmartThresholds(smartThresholds);
            resultHolder.SetSmartWorstValues(smartWorstValues);
            // smartReaded is set only by a nonzero id in the read data, so a buffer whose ids are
            // all zero yields null even though the holder was built.
            return smartReaded ? resultHolder : null;
        } else {
            return null;
        }
    }

    /**
     * Builds the text table; returns Result(false) when the holder is null, otherwise success with
     * the table as its text result, even when no row was printed.
     */
    private static Result SmartTable(ATADisk device, byte[] SmartFeature, byte[] SmartThresholds) {
        Preconditions.checkNotNull(SmartFeature);
        Preconditions.checkNotNull(SmartThresholds);
        Result result;
        SmartTableHolder tableHolder = GetSmartTableHolder(SmartFeature, SmartThresholds);
        StringBuilder stringResult = new StringBuilder();
        if (tableHolder == null) {
            result = new Result(false);
        } else {
            String tableFormater = "%-3s %-35s %-5s %-5s %-9s %-11s %s %s";
            // The row's raw column is 15 wide against 11 in the header so larger raw counts keep
            // their alignment; the line break is passed as the last format argument.
            String rowFormater = "%-3s %-35s %-5s %-5s %-9s %-15s %s %s";
            String smartTableHeader = String.format(tableFormater, Strings.Get("SMARTAttributeNumber"), Strings.Get("SMARTAttributeName"), Strings.Get("SMARTAttributeValue"), Strings.Get("SMARTAttributeWorst"), Strings.Get("SMARTAttributeThreshold"), Strings.Get("SMARTAttributeRAW"), Strings.Get("SMARTAttributeStatus"), "\r\n");
            stringResult.append(smartTableHeader);
            // Parse SMART Attributes And Values
            for (int i = 1; i < 256; i++) {
                // -1 in the id slot marks an attribute missing from the read data.
                if (tableHolder.SmartAttributesId()[i] != -1) {
                    String name = SmartProccesor.GetSmartAttributeName(device, tableHolder.SmartAttributesId()[i]);
                    // Attributes whose name lookup returns null or empty, such as family-only ids
                    // on other families, are left out of the table.
                    if (name != null && !name.isEmpty()) {
                        // Passes only when the normalized value is strictly above the threshold:
                        // value 100 with threshold 0 is OK, value 36 with threshold 36 fails.
                        String status = tableHolder.SmartNormalizedValues()[i] > tableHolder.SmartThresholds()[i] ? Strings.Get("SMARTAttributeStatusOK") : Strings.Get("SMARTAttributeStatusFail");
                        stringResult.append(String.format(rowFormater, tableHolder.SmartAttributesId()[i], name, tableHolder.SmartNormalizedValues()[i], tableHolder.SmartWorstValues()[i], tableHolder.SmartThresholds()[i], tableHolder.SmartRawValues()[i], status, "\r\n"));
                    }
                }
            }
            result = new Result(true);
            result.SetTextResult(stringResult.toString());
        }
        return result;
    }

    /**
     * The byte[] overloads do the parsing, and the public overloads with a device parameter call
     * them from inside Execute. The long id is cast to int, which keeps ids 0 to 255 unchanged.
     */
    private static Result SmartAttributeValue(byte[] smartValues, long attributeId) {
        Preconditions.checkNotNull(smartValues);
        return GetResultForAttributeParametr(smartValues, (int) attributeId, AttributeType.VALUE);
    }

    private static Result SmartAttributeWorst(byte[] smartValues, long attributeId) {
        Preconditions.checkNotNull(smartValues);
        return GetResultForAttributeParametr(smartValues, (int) attributeId, AttributeType.WORST);
    }

    private static Result SmartAttributeRaw(byte[] smartValues, long attributeId) {
        Preconditions.checkNotNull(smartValues);
        return GetResultForAttributeParametr(smartValues, (int) attributeId, AttributeType.RAW);
    }

    /**
     * Scans the threshold buffer directly rather than through GetAttributeDataById because the
     * threshold byte sits at id+1, not at the read-data offsets. It stops at the first zero id or
     * after 30 entries and then returns Result(false).
     */
    private static Result SmartAttributeThreshold(byte[] smartThresholds, long attributeId) {
        Preconditions.checkNotNull(smartThresholds);
        // Parse Data Thresholds
        {
            int i = 1, w = 2;
            while (i <= 30) {
                if (smartThresholds[w] == 0) {
                    break;
                }
                int attrId = smartThresholds[w] & 255;
                if (attrId == attributeId) {
                    w += 1;
                    Result result = new Result(true);
                    // Returns whatever SetNumberResult returns on the success Result.
                    return result.SetNumberResult(Helper.ConvertByteParamsToLong(smartThresholds[w]));
                }
                w += 12;
                i += 1;
            }
        }
        Result result = new Result(false);
        return result;
    }

    /**
     * Chooses the name source per attribute id. Ids whose meaning differs by vendor go to the
     * vendor-specific lookup on hard drives, to a family key for the listed SSD families, and
     * otherwise to the SSD or vendor-specific key; ids shown only for certain families return null
     * for all others. Each helper tries the JSON model patterns first and uses
     * SmartAttributeNameMap only when they give nothing. device must not be null, and its Family()
     * is read once up front.
     */
    public static String GetSmartAttributeName(final ATADisk device, int attributeId) {
        Preconditions.checkNotNull(device);
        final DriveFamily family = device.Family();
        switch(attributeId) {
            case 170:
                if (!device.IsSSD()) return GetVendorSpecificResourseName(device, attributeId);
                if (family == DriveFamily.SsdIntel || family == DriveFamily.SsdKingston || family == DriveFamily.SsdSandisk)
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);
                else
                    return GetVendorSpecificResourseName(device, attributeId);
            case 173:
                if (!device.IsSSD()) return GetVendorSpecificResourseName(device, attributeId);
                if (family == DriveFamily.SsdSandisk || family == DriveFamily.SsdKingston || family == DriveFamily.SsdCrucial)
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);
                else
                    return GetVendorSpecificResourseName(device, attributeId);
            case 175:
                if (!device.IsSSD()) return GetVendorSpecificResourseName(device, attributeId);
                if (family == DriveFamily.SsdKingston)
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);
                else
                    return GetResourseNameForSsd(device, attributeId);
            case 171:
            case 172:
            case 174:
            case 181:
            case 182:
                return device.IsSSD() ? GetResourseNameForSsd(device, attributeId) : GetVendorSpecificResourseName(device, attributeId);
            case 185:
            case 186:
                return GetVendorSpecificResourseName(device, attributeId);
            case 218:
            case 245:
                // Returns null for every other family, hard drives included, so these ids appear
                // only for the listed family.
                if (family == DriveFamily.SsdKingston)
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);
                else
                    return null;
            case 233:
                return family == DriveFamily.SsdKingston ? GetResourseNameForSsdWithFamily(device, attributeId, family) : GetGeneralResourseName(device, attributeId);
            case 235:
                if (!device.IsSSD()) return GetVendorSpecificResourseName(device, attributeId);
                if (family == DriveFamily.SsdKingston || family == DriveFamily.SsdSamsung)
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);
                else
                    return GetVendorSpecificResourseName(device, attributeId);
            case 183:
                if (!device.IsSSD())
                {
                    // On hard drives the family key is used for the listed families and for any
                    // model containing WD100, whatever its family; every other hard drive falls
                    // back to the vendor-specific name.
                    if (family == DriveFamily.SeagateSt3 || family == DriveFamily.SeagatePost2010 || family == DriveFamily.Wdm || device.Model().contains("WD100"))
                    {
                        return GetResourseNameForSsdWithFamily(device, attributeId, family);
                    }
                    else
                    {
                        return GetVendorSpecificResourseName(device, attributeId);
                    }
                }
                else if (family == DriveFamily.SsdSamsung || family == DriveFamily.SsdIntel || family == DriveFamily.SsdCrucial)
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);
                else
                    return GetVendorSpecificResourseName(device, attributeId);
            case 231:
                // For hard drives this id skips the JSON lookup and reads the fixed key
                // SMARTAttribute_HDD_231 directly.
                return device.IsSSD() ?
                    GetResourseNameForSsd(device, attributeId) :
                    SmartAttributeNameMap.Get("SMARTAttribute_HDD_" + attributeId);
            case 234:
                if (!device.IsSSD()) return GetVendorSpecificResourseName(device, attributeId);
                if (family == DriveFamily.SsdSamsung || family == DriveFamily.SsdIntel || family == DriveFamily.SsdSandisk)
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);
                else
                    return GetVendorSpecificResourseName(device, attributeId);
            case 169:
            case 212:
                if (family == DriveFamily.SsdSandisk)
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);
                else
                    return null;
            case 244:
                if (family == DriveFamily.SsdSandisk || family == DriveFamily.SsdKingston)
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);
                else
                    return null;
            case 249:
                if (family == DriveFamily.SsdIntel)
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);
                else
                    return null;
            case 246:
            case 247:
            case 248:
                if (family == DriveFamily.SsdCrucial)
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);
                else
                    return null;
            case 160:
            case 161:
            case 163:
            case 164:
                if (family == DriveFamily.SsdTranscend)
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);
                else
                    return null;
            case 165:
            case 166:
            case 167:
                if (family == DriveFamily.SsdSandisk || family == DriveFamily.SsdTranscend)
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);
                else
                    return null;
            case 178:
            case 179:
            case 180:
                // Ids 178, 179 and 180 share one name key and skip the JSON lookup entirely.
                return SmartAttributeNameMap.Get("SMARTAttribute_178_179_180");
            case 168:
                return family == DriveFamily.SsdSandisk ? GetResourseNameForSsdWithFamily(device, attributeId, family) : GetGeneralResourseName(device, attributeId);
            case 184:
                if(family == DriveFamily.SsdKingston || family == DriveFamily.SsdIntel) {
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);
                }
                return GetGeneralResourseName(device, attributeId);
            // Ids not listed above use the JSON name or the key SMARTAttribute_ plus the id, for
            // example SMARTAttribute_9 for id 9.
            default:
                return GetGeneralResourseName(device, attributeId);
        }
    }

    /**
     * The vendor-specific fallback is a single shared key, so every vendor attribute without a
     * JSON match prints the same name.
     */
    private static String GetVendorSpecificResourseName(ATADisk device, int attributeId) {
        String name = GetResourseNameFromJson(device, attributeId);
        if (name != null && !name.isEmpty()) return name;
        return SmartAttributeNameMap.Get("SMARTAttribute_VendorSpecific");
    }

    private static String GetResourseNameForSsdWithFamily(ATADisk device, int attributeId, DriveFamily family) {
        String name = GetResourseNameFromJson(device, attributeId);
        if (name != null && !name.isEmpty()) return name;
        // With a null family the key would otherwise end in null, so for attribute 183 the WD100
        // suffix is used instead. The 183 branch can reach here with a null family only through
        // the model check, since its other conditions compare against non-null constants.
        if (family == null && attributeId == 183) return SmartAttributeNameMap.Get("SMARTAttribute_" + attributeId + "_" + WD100_SMART_183);
        // The key appends the family's string form to SMARTAttribute_ and the id.
        return SmartAttributeNameMap.Get("SMARTAttribute_" + attributeId + "_" + family);
    }

    private static String GetGeneralResourseName(ATADisk device, int attributeId) {
        String name = GetResourseNameFromJson(device, attributeId);
        if (name != null && !name.isEmpty()) return name;
        return SmartAttributeNameMap.Get("SMARTAttribute_" + attributeId);
    }

    private static String GetResourseNameForSsd(ATADisk device, int attributeId) {
        String name = GetResourseNameFromJson(device, attributeId);
        if (name != null && !name.isEmpty()) return name;
        // SSD fallback key is SMARTAttribute_SSD_ plus the id.
        return SmartAttributeNameMap.Get("SMARTAttribute_SSD_" + attributeId);
    }

    /**
     * Returns the first entry, in list order, that has a model pattern matching the whole model
     * string; String.matches anchors both ends, so a pattern must cover the full model text.
     * Underscores in the stored name become spaces. A malformed pattern is skipped and the next
     * one is tried.
     */
    private static String GetResourseNameFromJson(ATADisk device, int attributeId) {
        String deviceModel = device.Model();
        // Ensures the map is loaded before the lookup.
        GetAttributesDataFromJson();
        List<SmartAttributeInfo> attributesInfo = AttributesInfoFromJson.get(attributeId);
        if (attributesInfo == null) {
            return null;
        }
        for (SmartAttributeInfo attributeInfo : attributesInfo) {
            for (String model : attributeInfo.getDeviceInfo().getModels()) {
                try {
                    if (deviceModel.matches(model)) {
                        return attributeInfo.getName().replaceAll("_", " ");
                    }
                } catch (PatternSyntaxException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Builds the map from the shared static stream; every JSON name lookup in the class goes
     * through here, so the first one pays the load cost.
     */
    private static void GetAttributesDataFromJson() {
        if (AttributesInfoFromJson == null || AttributesInfoFromJson.isEmpty()) {
            SmartJsonReader reader = new SmartJsonReader(JsonStream);
            SmartProccesor.AttributesInfoFromJson = reader.GetSmartData();
            reader.Close();
        }
    }

    private enum AttributeType {
        VALUE, WORST, RAW;
    }

    /**
     * Finds the entry whose id equals attributeId and returns its value, worst or raw field, using
     * the same 12-byte layout as GetSmartTableHolder; -1 means the id was not among the 30
     * entries. For example, with id 9 in the second entry at offset 14, VALUE reads byte 17, WORST
     * byte 18 and RAW bytes 19 to 24.
     */
    private static long GetAttributeDataById(byte[] SmartValues, long attributeId, AttributeType AttributeType) {
        int i, attrId;
        long attrValue = 0;
        long attrWorst = 0;
        long attrRaw = 0;
        long result = -1;
        // *************************************************************************
        //
        // Get Attribute numbers information from ATA Register
        //
        // *************************************************************************
        {
            int w = 2;
            for (i = 1; i <= 30; i++) {
                attrId = SmartValues[w] & 255;
                if (attrId > 0) {
                    // Parse Data Buffer
                    if (attrId != attributeId) {
                        // Entries that do not match are skipped a full 12 bytes to the next id.
                        w += 12;
                        continue;
                    }
                    switch (AttributeType) {
                        case VALUE:
                            attrValue = Helper.ConvertByteParamsToLong(SmartValues[w + 3]);
                            result = attrValue;
                            break;
                        case WORST:
                            attrWorst = Helper.ConvertByteParamsToLong(SmartValues[w + 4]);
                            result = attrWorst;
                            break;
                        case RAW:
                            w += 5;
                            byte[] val = new byte[6];
                            System.arraycopy(SmartValues, w, val, 0, 6);
                            attrRaw = Helper.ConvertToLong(val);
                            result = attrRaw;
                            break;
                    }
                    // Returns on the first matching id, so a duplicate id later in the buffer is
                    // never read.
                    return result;
                }
            }
        }
        return result;
    }

    private static Result GetResultForAttributeParametr(byte[] smartBytes, long attributeId, AttributeType type) {
        Result result;
        long attrValue = GetAttributeDataById(smartBytes, (int) attributeId, type);
        // Any non-negative value counts as found, so a zero raw counter is a success and only the
        // -1 sentinel fails.
        if (attrValue >= 0) {
            result = new Result(true);
            result.SetNumberResult(attrValue);
        } else {
            result = new Result(false);
        }
        return result;
    }

    /**
     * Runs a read with SMART enabled. When the device reports SMART unsupported it is switched on
     * for the call and off afterwards, and the second switch still happens when the call threw
     * because the exception is caught and logged first. On any exception the result stays
     * Result.Error.
     */
    private static Result Execute(ISmartSupportedDevice device, Callable<Result> operation) {
        boolean smartSupported = device.SmartSupported();
        Result result = Result.Error;
        if (!smartSupported) {
            device.SwitchSmart(true);
        }
        try {
            result = operation.call();
        } catch (Exception ex) {
            TalvodorLogger.Write(ex);
        }
        if (!smartSupported) {
            device.SwitchSmart(false);
        }
        return result;
    }

    /**
     * Reads the current read-data buffer on each call, so values reflect the drive at that moment.
     */
    public static Result SmartAttributeValue(final ISmartSupportedDevice device, final long attributeId) {
        return Execute(device, () -> SmartAttributeValue(device.ReadSmartFeatureReadData().Bytes(), attributeId));
    }

    public static Result SmartAttributeWorst(final ISmartSupportedDevice device, final long attributeId) {
        return Execute(device, () -> SmartAttributeWorst(device.ReadSmartFeatureReadData().Bytes(), attributeId));
    }

    public static Result SmartAttributeRaw(final ISmartSupportedDevice device, final long attributeId) {
        return Execute(device, () -> SmartAttributeRaw(device.ReadSmartFeatureReadData().Bytes(), attributeId));
    }

    /**
     * Uses the threshold buffer, not the read-data buffer.
     */
    public static Result SmartAttributeThreshold(final ISmartSupportedDevice device, final long attributeId) {
        return Execute(device, () -> SmartAttributeThreshold(device.ReadSmartFeatureThreshold().Bytes(), attributeId));
    }

    public static Result SmartTable(final ISmartSupportedDevice device) {
        return Execute(device, () -> {
            // An ATADisk is needed for the family and model used in naming; the thrown exception
            // is caught in Execute, so callers get Result.Error rather than an exception.
            if (!(device instanceof ATADisk)) {
                throw new IllegalArgumentException("SmartTable: device is not an instance of ATADisk");
            }
            return SmartTable((ATADisk) device, device.ReadSmartFeatureReadData().Bytes(), device.ReadSmartFeatureThreshold().Bytes());
        });
    }

    public static Result SmartHDATemperatureHistory(final ISmartSupportedDevice device) {
        return Execute(device, () -> {
            // Same type check as SmartTable, including its message; the history Result comes back
            // from the device unchanged.
            if (!(device instanceof ATADisk)) {
                throw new IllegalArgumentException("SmartTable: device is not an instance of ATADisk");
            }
            return device.ReadSmartTemperatureHistory();
        });
    }
}
