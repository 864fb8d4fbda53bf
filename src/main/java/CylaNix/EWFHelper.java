/*
 * Static helpers that pick sections out of a parsed list by runtime class and, for tables, also by
 * section type. They also map section name strings to SectionType values and test or clear bit 31
 * of an int. The list selectors return matches in input order, except that both table kinds are
 * merged and sorted. The volume lookup returns one section or throws the unchecked EWFDataError.
 */
package CylaNix;

import Common.Require;

import RalriTix.Runtime.EWFDataError;

import CylaNix.Sections.EWFSection;
import CylaNix.Sections.EWFSectorsSection;
import CylaNix.Sections.EWFTableSection;
import CylaNix.Sections.EWFVolumeDataSection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EWFHelper
{

    static List<EWFTableSection> GetTableSections(List<EWFSection> sections)
    {
        Require.NotNull(sections);

        List<EWFTableSection> result = new ArrayList<>();
        // Table matches are added before Table2 matches; Collections.sort is stable, so elements
        // that compare equal keep that order.
        result.addAll(GetTableSections(sections, SectionType.Table));
        result.addAll(GetTableSections(sections, SectionType.Table2));

        Collections.sort(result);
        return result;
    }

    static List<EWFTableSection> GetTableSections(List<EWFSection> sections, SectionType type)
    {
        Require.NotNull(sections);
        Require.NotNull(type);

        List<EWFTableSection> result = new ArrayList<>();

            for (EWFSection section: sections) {
                // A section must both be an EWFTableSection and report the requested type; one
                // failing either test is skipped.
                if ((section instanceof EWFTableSection) && (section.GetType() == type)) {
                    result.add((EWFTableSection) section);
                }
            }

        return result;
    }

    static List<EWFSectorsSection>  GetSectorsSections(List<EWFSection> sections)
    {
        Require.NotNull(sections);

        List<EWFSectorsSection> result = new ArrayList<>();

            for (EWFSection section: sections) {
                // Selected by class alone, without checking GetType.
                if (section instanceof EWFSectorsSection)
                {
                    result.add((EWFSectorsSection) section);
                }
            }

        return result;
    }

   static EWFVolumeDataSection GetVolumeDataSection(List<EWFSection> sections)
    {
        Require.NotNull(sections);

            for (EWFSection section: sections) {
                if (section instanceof EWFVolumeDataSection)
                {
                    // Only the first volume section in list order is returned; any later ones are
                    // ignored.
                    return (EWFVolumeDataSection) section;
                }
            }

            // Also reached for an empty list; the error is unchecked, so callers need not declare
            // it.
            throw new EWFDataError("No volume section was read!");
    }

    /**
     * Clears most significant bit.
     * @param val integer to process
     * @return processed number
     * @see EWFHelper CheckMsb
     */
    public static int ClearMsb(int val)
    {
        final int mask = 0x7FFFFFFF;
        // Example: -1 becomes 0x7FFFFFFF (2147483647); non-negative values come back unchanged.
        return val & mask;
    }

    /**
     * Checks most significant bit.
     * @param val integer to process
     * @return false if MSB is clear, true if set
     * @see EWFHelper ClearMsb
     */
    public static boolean CheckMsb(int val)
    {
        // The long mask makes the int sign-extend, so -1 gives 0x80000000, which is > 0 and
        // returns true; an int mask would give a negative result and false.
        final long mask = 0x80000000L;
        return (val & mask) > 0;
    }

    public static SectionType FromString(String sectionName)
    {
        Require.NotNull(sectionName);

        // Matching is exact and case-sensitive, so "Table" maps to Unknown.
        switch (sectionName)
        {
            case "header": return SectionType.Header;
            case "header2": return SectionType.Header2;
            case "volume": return SectionType.Volume;
            case "sectors": return SectionType.Sectors;
            case "table": return SectionType.Table;
            case "table2": return SectionType.Table2;
            case "data": return SectionType.Data;
            case "error2": return SectionType.Error2;
            case "digest": return SectionType.Digest;
            case "hash": return SectionType.Hash;
            case "done": return SectionType.Done;
            case "next": return SectionType.Next;
            default: return SectionType.Unknown;
        }
    }
}
