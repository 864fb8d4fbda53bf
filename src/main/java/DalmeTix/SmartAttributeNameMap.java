/*
 * Maps internal SMART attribute keys to English display names through a single static lookup
 * table. The table is filled once in a static initialiser when the class is initialised, and after
 * that it is only read. Class initialisation in Java completes before any thread can call Get, so
 * every caller sees the full table. Keys are either a plain attribute number or a number with a
 * device-family suffix, and several keys can share one display name. Get does an exact,
 * case-sensitive lookup and returns null for any key the table lacks.
 */
package DalmeTix;

import com.google.common.base.Preconditions;

import java.util.HashMap;

public class SmartAttributeNameMap
{
    /**
     * Populated only in the static block below and never modified afterwards. Private, so Get is
     * the only way to read it. If the same key were put twice, the later put would replace the
     * earlier value.
     */
    private static final HashMap<String, String> __AttributesMap = new HashMap<>(); 

    static
    {
        // The generic key has no number. Callers pass it as the literal string
        // "SMARTAttribute_VendorSpecific" to get "Vendor specific".
        __AttributesMap.put("SMARTAttribute_VendorSpecific"                 , "Vendor specific");                  
        // Plain numbered keys have the form "SMARTAttribute_" followed by the attribute number.
        // Get("SMARTAttribute_5") therefore returns "Reallocated sectors count".
        __AttributesMap.put("SMARTAttribute_1"                              , "Read error rate");                  
        __AttributesMap.put("SMARTAttribute_2"                              , "Throughput performance");            
        __AttributesMap.put("SMARTAttribute_3"                              , "Spin up time"); 
        __AttributesMap.put("SMARTAttribute_4"                              , "Number of spin-up times"); 
        __AttributesMap.put("SMARTAttribute_5"                              , "Reallocated sectors count");
        __AttributesMap.put("SMARTAttribute_6"                              , "Read channel margin");               
        __AttributesMap.put("SMARTAttribute_7"                              , "Seek error rate");                   
        __AttributesMap.put("SMARTAttribute_8"                              , "Seek performance");                 
        __AttributesMap.put("SMARTAttribute_9"                              , "Power-on time");                    
        __AttributesMap.put("SMARTAttribute_10"                             , "Spin-up retries");                  
        __AttributesMap.put("SMARTAttribute_11"                             , "Calibration retries");               
        __AttributesMap.put("SMARTAttribute_12"                             , "Power Cycles");  
		// Numbers missing from this run, for example 14, have no entry, so
		// Get("SMARTAttribute_14") returns null rather than a default.
		__AttributesMap.put("SMARTAttribute_13"                             , "Soft read error rate");  
        // Numbered keys are not in sequence. The jump from 13 to 99 means nothing to the map,
        // because each entry is found by its exact string.
        __AttributesMap.put("SMARTAttribute_99"                             , "Average FHC (all heads)");
        __AttributesMap.put("SMARTAttribute_100"                            , "Minimum FHC");
        __AttributesMap.put("SMARTAttribute_101"                            , "Maximum FHC");
        __AttributesMap.put("SMARTAttribute_184"                            , "End to End Error");                 
        __AttributesMap.put("SMARTAttribute_187"                            , "Reported Uncorrectable");           
        __AttributesMap.put("SMARTAttribute_188"                            , "Command Time Out");
        __AttributesMap.put("SMARTAttribute_189"                            , "High Fly Writes");                   
        __AttributesMap.put("SMARTAttribute_190"                            , "Airflow Temperature");               
        __AttributesMap.put("SMARTAttribute_191"                            , "G-Sensor trigger rate");            
        __AttributesMap.put("SMARTAttribute_192"                            , "Power-off retract count");          
        __AttributesMap.put("SMARTAttribute_193"                            , "Load/unload cycle count");           
        __AttributesMap.put("SMARTAttribute_194"                            , "HDA Temperature");                  
        __AttributesMap.put("SMARTAttribute_195"                            , "Hardware ECC recovered");
        __AttributesMap.put("SMARTAttribute_196"                            , "Reallocate event count");
        __AttributesMap.put("SMARTAttribute_197"                            , "Current pending sectors");
        __AttributesMap.put("SMARTAttribute_198"                            , "Offline scan UNC sectors");
        __AttributesMap.put("SMARTAttribute_199"                            , "Ultra ATA CRC Error Rate");
        __AttributesMap.put("SMARTAttribute_200"                            , "Write error rate at preamp");           
        __AttributesMap.put("SMARTAttribute_201"                            , "Off Track Read Errors");
        __AttributesMap.put("SMARTAttribute_202"                            , "DAM Read Errors");
        __AttributesMap.put("SMARTAttribute_203"                            , "ECC Read Errors");
        __AttributesMap.put("SMARTAttribute_204"                            , "Soft ECC Corrections");              
        __AttributesMap.put("SMARTAttribute_205"                            , "Thermal Aspirates");
        __AttributesMap.put("SMARTAttribute_207"                            , "High Current Spin-Up");
        __AttributesMap.put("SMARTAttribute_208"                            , "Spin Buzz");
        __AttributesMap.put("SMARTAttribute_209"                            , "Off Line Seek Performance");         
        __AttributesMap.put("SMARTAttribute_210"                            , "Vibration during Write");
        __AttributesMap.put("SMARTAttribute_211"                            , "Vibration during Read");
        __AttributesMap.put("SMARTAttribute_212"                            , "Shock during Write");                 
        __AttributesMap.put("SMARTAttribute_220"                            , "Disk shift");
        __AttributesMap.put("SMARTAttribute_221"                            , "G-Sensor shock conuter");
        __AttributesMap.put("SMARTAttribute_222"                            , "Loaded hours");
        __AttributesMap.put("SMARTAttribute_223"                            , "Load retry count");
        __AttributesMap.put("SMARTAttribute_224"                            , "Load friction");                    
        __AttributesMap.put("SMARTAttribute_225"                            , "Load cycle count");
        __AttributesMap.put("SMARTAttribute_226"                            , "Load-in time");
        __AttributesMap.put("SMARTAttribute_227"                            , "Torque amplification");
        __AttributesMap.put("SMARTAttribute_229"                            , "Fly height measurement");           
        __AttributesMap.put("SMARTAttribute_230"                            , "GMR head amplitude");
        
        // Suffixed keys let one attribute number carry different names per device family.
        // "SMARTAttribute_165_SsdSandisk" and "SMARTAttribute_165_SsdTranscend" are separate
        // entries with separate names. A suffixed number with no plain entry, such as
        // "SMARTAttribute_165", returns null.
        __AttributesMap.put("SMARTAttribute_160_SsdTranscend"               , "Uncorrectable sectors during read/write operations");
        __AttributesMap.put("SMARTAttribute_161_SsdTranscend"               , "Number of valid spare blocks");
        __AttributesMap.put("SMARTAttribute_163_SsdTranscend"               , "Number of initial invalid blocks");
        __AttributesMap.put("SMARTAttribute_164_SsdTranscend"               , "Total erase count");
        __AttributesMap.put("SMARTAttribute_165_SsdSandisk"                 , "Total write/erase count");
        __AttributesMap.put("SMARTAttribute_165_SsdTranscend"               , "Maximum erase count");
        __AttributesMap.put("SMARTAttribute_166_SsdSandisk"                 , "Minimum write/erase count");
        __AttributesMap.put("SMARTAttribute_166_SsdTranscend"               , "Minimum erase count");
        __AttributesMap.put("SMARTAttribute_167_SsdSandisk"                 , "Minimum bad block/die");
        __AttributesMap.put("SMARTAttribute_167_SsdTranscend"               , "Average erase count");
        __AttributesMap.put("SMARTAttribute_168_SsdSandisk"                 , "Maximum erase count");
        // Here a plain key and suffixed keys share a number. "SMARTAttribute_168" and
        // "SMARTAttribute_168_SsdSandisk" both exist and return different names, so the caller
        // must choose which key to ask for.
        __AttributesMap.put("SMARTAttribute_168"                            , "SATA PHY error count");
        __AttributesMap.put("SMARTAttribute_169_SsdSandisk"                 , "Total bad block");
        __AttributesMap.put("SMARTAttribute_170_SsdIntel"                   , "Available reserved space");
        __AttributesMap.put("SMARTAttribute_170_SsdKingston"                , "Bad block count");
        __AttributesMap.put("SMARTAttribute_170_SsdSandisk"                 , "Grown bad block");
        // This block also uses a second key shape with the prefix before the number
        // ("SMARTAttribute_SSD_171"). Asking for "SMARTAttribute_171_SSD" or "SMARTAttribute_171"
        // returns null.
        __AttributesMap.put("SMARTAttribute_SSD_171"                        , "Program fail count");
        __AttributesMap.put("SMARTAttribute_SSD_172"                        , "Erase fail count");
        __AttributesMap.put("SMARTAttribute_173_SsdSandisk"                 , "Average erase count");
        __AttributesMap.put("SMARTAttribute_173_SsdKingston"                , "Erase count");
        __AttributesMap.put("SMARTAttribute_173_SsdCrucial"                 , "Average block-erase count");
        __AttributesMap.put("SMARTAttribute_SSD_174"                        , "Unexpected power loss count");
        // Values may repeat across keys. "Program fail count" is returned for SSD_171, SSD_175 and
        // SSD_181, so a display name cannot be mapped back to a single key.
        __AttributesMap.put("SMARTAttribute_SSD_175"                        , "Program fail count"); 
        __AttributesMap.put("SMARTAttribute_175_SsdKingston"                , "Bad cluster table count");  
        __AttributesMap.put("SMARTAttribute_177"                            , "Wear leveling count");
        // A single key can stand for several numbers joined by underscores. Only the whole string
        // "SMARTAttribute_178_179_180" matches; "SMARTAttribute_178" alone returns null.
        __AttributesMap.put("SMARTAttribute_178_179_180"                    , "Used reserved block count");
        __AttributesMap.put("SMARTAttribute_SSD_181"                        , "Program fail count");
        __AttributesMap.put("SMARTAttribute_SSD_182"                        , "Erase fail count");
        __AttributesMap.put("SMARTAttribute_183_SsdSamsung"                 , "Runtime bad count");
        __AttributesMap.put("SMARTAttribute_183_SsdIntel"                   , "SATA downshift count");
        // Suffixes need not share a style. This one and "WD100" below are matched exactly as
        // written, like every other key.
        __AttributesMap.put("SMARTAttribute_183_Wdm"                        , "SATA downshift count");
        __AttributesMap.put("SMARTAttribute_183_SsdCrucial"                 , "SATA interfase downshift");
        __AttributesMap.put("SMARTAttribute_183_SeagateSt3"                 , "Runtime bad block");
        __AttributesMap.put("SMARTAttribute_183_WD100"                      , "Runtime bad block");
        __AttributesMap.put("SMARTAttribute_183_SeagatePost2010"            , "Runtime bad block");
        __AttributesMap.put("SMARTAttribute_184_SsdKingston"                , "Reported I/O error count");
        __AttributesMap.put("SMARTAttribute_184_SsdIntel"                   , "End-to-End error detection count");
        // Plain entries can appear among the suffixed ones. Position in this block has no effect
        // on lookup.
        __AttributesMap.put("SMARTAttribute_206"                            , "Flying height");
        __AttributesMap.put("SMARTAttribute_212_SsdSandisk"                 , "SATA PHY error count");
        __AttributesMap.put("SMARTAttribute_218_SsdKingston"                , "CRC error count");
        __AttributesMap.put("SMARTAttribute_228"                            , "Timed workload timer");
        // Attribute 231 exists only in the prefixed SSD and HDD forms, which give different names.
        // A plain "SMARTAttribute_231" returns null.
        __AttributesMap.put("SMARTAttribute_SSD_231"                        , "SSD life left");
        __AttributesMap.put("SMARTAttribute_HDD_231"                        , "HDD temperature");
        __AttributesMap.put("SMARTAttribute_232"                            , "Available reserved space");
        __AttributesMap.put("SMARTAttribute_233"                            , "Media wearout indicator");           
        // The plain key 233 and its suffixed form coexist, so a suffixed lookup does not fall back
        // to the plain name, or the reverse.
        __AttributesMap.put("SMARTAttribute_233_SsdKingston"                , "Lifetime writes to flash");           
        __AttributesMap.put("SMARTAttribute_234_SsdSandisk"                 , "SATA PHY error count");
        __AttributesMap.put("SMARTAttribute_234_SsdIntel"                   , "Thermal throttle status");
        __AttributesMap.put("SMARTAttribute_234_SsdSamsung"                 , "SATA PHY error count");
        __AttributesMap.put("SMARTAttribute_235_SsdSamsung"                 , "Power recovery count");
        __AttributesMap.put("SMARTAttribute_235_SsdKingston"                , "Power fail backup health");
        __AttributesMap.put("SMARTAttribute_240"                            , "Head flying hours");
        __AttributesMap.put("SMARTAttribute_241"                            , "Total LBAs written");                   
        __AttributesMap.put("SMARTAttribute_242"                            , "Total LBAs read");
        // Last entry. Any key added below must follow the same exact string a caller will pass to
        // Get, because no normalisation is applied.
        __AttributesMap.put("SMARTAttribute_244_SsdKingston"                , "Max erase count");
    }
    
    /**
     * Returns the display name for an exact key, or null if the table has none. A null or empty
     * key is refused before lookup: Guava's checkArgument throws IllegalArgumentException, so
     * Get(null) and Get("") fail rather than return null.
     */
    public static String Get(String atrtibute)
    {
        Preconditions.checkArgument(atrtibute != null && !atrtibute.isEmpty());
        // HashMap.get returns null for a missing key, so callers must handle null for unknown or
        // wrongly formed keys, including differences only in letter case.
        return __AttributesMap.get(atrtibute);
    }    
}
