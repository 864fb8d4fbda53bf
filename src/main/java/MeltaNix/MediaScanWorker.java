/*
 * Scans an inclusive LBA range in blocks of 256 sectors, either with the disk's read-verify
 * command or by reading each block into a copy buffer. Work runs the loop and adds one timed
 * result per block, and the client drains them with FlushResults.
 */
package MeltaNix;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.MediaScanType;
import DalmeTix.ReadWritable;

import Common.ATAResultWithData;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Helper;

//Reads or verifies a range block by block; a result for each block with its time and its LBA in the shadow registers
public class MediaScanWorker extends Worker<ATAResultWithData> {
	private static final int BLOCK_SECTORS = 256;
	private final long __StartLBA;
	private final long __EndLBA;
	private final MediaScanType __Type;
	private final int __Timeout;

	public MediaScanWorker(ReadWritable disk, long startLBA, long endLBA, MediaScanType type, int timeout) {
		super("Media scan", disk);
		__StartLBA = startLBA;
		__EndLBA = endLBA;
		__Type = type;
		__Timeout = timeout;
	}

	@Override
	protected void Work() throws ATADeviceException {
		// The end LBA is inclusive and Stopped is checked before each block; e.g. 0..600 starts
		// blocks at 0, 256 and 512.
		for (long LBA = __StartLBA; LBA <= __EndLBA && !Stopped(); LBA += BLOCK_SECTORS) {
			Block block = BlockAt(LBA, __EndLBA, BLOCK_SECTORS);
			long start = System.nanoTime();
			// Verify casts the disk to ATADisk; any other scan type reads the data.
			ATAResultWithData result = __Type == MediaScanType.Verify
					? ((ATADisk) __Disk).ReadVerify(LBA, (short) block.Count(), __Timeout) : ReadBlock(block);
			result.SetTime(System.nanoTime() - start);
			// Puts the block's start LBA and sector count into the shadow registers so the client
			// can tell which block a result belongs to.
			result.SetShadowRegisters(0, LBA, block.CountAsInt(), (byte) 0);
			AddResult(result);
			// Only a user abort ends the scan early; other failures are kept as results and the
			// scan goes on.
			if (result.Result() == ATAResult.ataUserAborted)
				return;
		}
	}

	private ATAResultWithData ReadBlock(Block block) throws ATADeviceException {
		try (CopyBuffer buffer = Read(block, __Timeout)) {
			return Helper.ConvertToATAResultWithData(buffer.Result());
		}
	}

	public ATAResultWithData[] FlushResults() {
		return TakeResults().toArray(new ATAResultWithData[0]);
	}
}
