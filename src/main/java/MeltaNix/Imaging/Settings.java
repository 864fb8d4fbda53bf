/*
 * Holds the settings for one imaging job, from source and target identifiers, LBA range, passes
 * and error actions to hashing, signature, entropy and artifact search options, plus resume state
 * such as the last block, checksum states and last hashed sector. Nearly all members are
 * package-private getters; the hash type set is stored as a bit mask, with conversions in both
 * directions, and the hash end LBA is the only other value with a setter. Artifact lists come back
 * as fresh copies, and missing arrays come back as empty lists.
 */
package MeltaNix.Imaging;

import Common.Block;
import common.TalvodorCharset;

import Hashing.HashType;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

public class Settings
{
    private ConsecutiveErrorAction[]    __ErrorActions;
    private String                      __SourceStringId;
    private String[]                    __TargetStringIdList;
    private Pass[]                      __Passes;
    private boolean                     __AnalyseSignatures;
    private boolean                     __CalculateEntropy;
    /**
     * Bit i set means HashType.values()[i] is selected; zero means no hashing.
     */
    private int                         __HashTypeMask;
    /**
     * The default is non-empty, so FillWithUnreadablePattern is true unless this is replaced with
     * null or empty.
     */
    private String                      __UnreadablePattern = "BADBAD";
    private boolean                     __UseReadLong;
    private boolean                     __ReadSameErrorBlock;
    private byte[]                      __SignatureTree;
    private long                        __StartLba;
    private long                        __EndLba;
    /**
     * Defaults to 1 when not otherwise assigned.
     */
    private short                       __MaxConsecutivePowerCycles = 1;
    private int                         __GlobalWaitReadyTimeout;
    private long                        __HashEndLba;
    private boolean                     __StopHashingOnFirstError;
    private long                        __LastHashedSector;
    private byte[]                      __FirstChecksumState;
    private byte[]                      __SecondChecksumState;
    /**
     * Starts as an empty block at LBA 0, so LastBlock is not null by default, unlike the block
     * before a direction change.
     */
    private Block                       __Block = new Block(0, 0);
    private Block                       __BlockBeforeDirectionChange;
    private int                         __CurrentPass;
    private boolean                     __IsImagingResumed;
    private boolean                     __HashMultipleSegments;
    private long                        __HashSegmentSize;
    private boolean                     __HashLinear;
    private int                         __ArtifactKeywordsEncoding;
    private String[]                    __ArtifactRegex;
    private String[]                    __ArtifactSomRegex;
    private String[]                    __ArtifactKeywords;
    private boolean                     __ArtifactExif;

    byte[] SignatureTree()
    {
        return __SignatureTree;
    }

    Pass[] Passes()
    {
        return __Passes;
    }

    int CurrentPass()
    {
        return __CurrentPass;
    }

    boolean AnalyseSignatures()
    {
        return __AnalyseSignatures;
    }

    boolean CalculateEntropy()
    {
        return __CalculateEntropy;
    }

    /**
     * Scans each HashType ordinal and tests that bit, so a mask of 5 (binary 101) yields the types
     * with ordinals 0 and 2.
     */
    EnumSet<HashType> GetHashTypeEnumSet()
    {
        if (__HashTypeMask == 0) return EnumSet.noneOf(HashType.class);

        EnumSet<HashType> set = EnumSet.noneOf(HashType.class);
        for(int i = 0; i < HashType.values().length; i++)
            if (((__HashTypeMask >> i) & 1) == 1)
                set.add(HashType.values()[i]);

        return set;
    }
    
    TalvodorCharset GetKeywordsEncoding() 
    {
        // The stored int is an ordinal of TalvodorCharset; a value outside its range throws
        // ArrayIndexOutOfBoundsException.
        return TalvodorCharset.values()[__ArtifactKeywordsEncoding];
    }
    
    ArrayList<String> GetArtifactKeywords()
    {
        if (__ArtifactKeywords == null) return new ArrayList<>();
        // Copies into a new ArrayList, so callers may add or remove items without touching the
        // stored array.
        return new ArrayList<>(Arrays.asList(__ArtifactKeywords));
    }
    
    ArrayList<String> GetArtifactSOMRegex()
    {
        if (__ArtifactSomRegex == null) return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(__ArtifactSomRegex));
    }

    ArrayList<String> GetArtifactRegex()
    {
        if (__ArtifactRegex == null) return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(__ArtifactRegex));
    }
    
    boolean GetArtifactExif()
    {
        return __ArtifactExif;
    }

    /**
     * Clears the mask first, so the result reflects only the given set; an empty set turns hashing
     * off.
     */
    void SetFromHashTypeEnumSet(EnumSet<HashType> types)
    {
        __HashTypeMask = 0;
        for(HashType type : types)
        {
            // Sets the bit at the type's ordinal, the exact inverse of GetHashTypeEnumSet.
            __HashTypeMask |= 1 << type.ordinal();
        }
    }

    String UnreadablePattern()
    {
        return __UnreadablePattern;
    }

    boolean UseReadLong()
    {
        return __UseReadLong;
    }

    boolean ReadSameErrorBlock()
    {
        return __ReadSameErrorBlock;
    }

    String SourceStringId()
    {
        return __SourceStringId;
    }

    String[] TargetStringIdList()
    {
        return __TargetStringIdList;
    }

    long StartLba()
    {
        return __StartLba;
    }

    long EndLba()
    {
        return __EndLba;
    }

    short MaxConsecutivePowerCycles()
    {
        return __MaxConsecutivePowerCycles;
    }

    int GlobalWaitReadyTimeout()
    {
        return __GlobalWaitReadyTimeout;
    }

    boolean FillWithUnreadablePattern()
    {
        return __UnreadablePattern != null &&
                !__UnreadablePattern.isEmpty();

    }

    boolean IsHashingEnabled()
    {
        return __HashTypeMask != 0;
    }

    long HashEndLba()
    {
        return __HashEndLba;
    }

    boolean StopHashingOnFirstError()
    {
        return __StopHashingOnFirstError;
    }

    /**
     * Returns the error count of the first entry whose action matches; with duplicates the later
     * ones are ignored.
     */
    int ErrorActionValue(Action action)
    {
        Preconditions.checkNotNull(action);

        for (ConsecutiveErrorAction errorAction : ErrorActions())
            if (errorAction.Action() == action)
                return errorAction.ErrorCount();

        // Zero means the action has no entry configured.
        return 0;
    }

    ConsecutiveErrorAction[] ErrorActions()
    {
        return __ErrorActions;
    }

    void SetHashEndLba(long lba)
    {
        __HashEndLba = lba;
    }

    Block LastBlock()
    {
        return __Block;
    }

    Block LastBlockBeforeDirectionChange()
    {
        return __BlockBeforeDirectionChange;
    }

    long LastHashedSector()
    {
        return __LastHashedSector;
    }

    byte[] FirstChecksumState()
    {
        return __FirstChecksumState;
    }

    byte[] SecondChecksumState()
    {
        return __SecondChecksumState;
    }

    boolean IsImagingResumed()
    {
        return __IsImagingResumed;
    }

    boolean HashMultipleSegments()
    {
        return __HashMultipleSegments;
    }

    long HashSegmentSize()
    {
        return __HashSegmentSize;
    }

    boolean HashLinear()
    {
        return __HashLinear;
    }
}
