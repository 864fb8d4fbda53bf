/*
 * Checks the external PCIe link by finding the SLOT7 bus address in the dmidecode slot output and
 * reading that device's link status from lspci. It then compares the parsed generation and lane
 * width with the expected settings and logs the outcome.
 */
package ralmeLor.checks

import common.RunBashCommandBlocking
import ralmeLor.progress.CheckInteractor
import ralmeLor.progress.CheckResult
import java.math.BigDecimal

fun ExtPcieCheck(interactor: CheckInteractor): CheckResult
{
    val searchSlot7 = RunBashCommandBlocking("dmidecode -t slot")
    if (!searchSlot7.IsOk)
    {
        interactor.AddErrorRow(searchSlot7.Text)
        return CheckResult.Error
    }

    // If "SLOT7" or "Bus Address:" is absent, the substring calls keep the text they were given
    // instead of failing.
    val slot7Address = searchSlot7
        .Text
        .substringAfterLast("SLOT7")
        .substringAfter("Bus Address:")
        .substringBefore("\n")
        .trim()

    val pcieInfo = RunBashCommandBlocking("lspci -vv -s $slot7Address")
    if (!pcieInfo.IsOk)
    {
        interactor.AddErrorRow(pcieInfo.Text)
        return CheckResult.Error
    }

    // Speed and width are matched only in the text after the first "LnkSta:". For example, "Speed
    // 8GT/s, Width x4," gives the groups "8" and "4".
    val linkStatus = pcieInfo.Text.substringAfter("LnkSta:")
    val speed = Regex("Speed ([0-9.]+).+")     .find(linkStatus)
    val width = Regex("Width x([0-9]+),.+"   ) .find(linkStatus)

    if (speed == null || speed.groups.size <= 1)
    {
        interactor.LogError("ParsingError", "Speed")
        return CheckResult.Error
    }

    if (width == null || width.groups.size <= 1)
    {
        interactor.LogError("ParsingError", "Width")
        return CheckResult.Error
    }

    // Numbers that cannot be parsed throw here and are reported as an error row, and the early
    // returns inside the try exit the function directly.
    return try
    {
        val gen = PcieSpeedToGeneration(BigDecimal(speed.groups[1]!!.value))
        if (gen != interactor.settings.extPciExpressBusGen)
        {
            interactor.LogError("ExtPcieGenerationErrror", gen, interactor.settings.extPciExpressBusGen)
            return CheckResult.Error
        }

        val foundWidth = width.groups[1]!!.value.toInt()
        if (foundWidth != interactor.settings.extPciExpressBusWidth)
        {
            interactor.LogError("ExtPcieWidthError", foundWidth, interactor.settings.extPciExpressBusWidth)
            return CheckResult.Error
        }
        interactor.LogInfo("ExtPcieCheckPassed", gen, foundWidth)
        return CheckResult.Success
    }
    catch (ex: Exception)
    {
        interactor.AddErrorRow(ex.message ?: "")
        CheckResult.Error
    }
}

/**
 * when compares with BigDecimal.equals, which also checks scale, so "8" equals BigDecimal(8.0) and
 * maps to 3, and "2.5" maps to 1. Any unmatched speed gives 0.
 */
fun PcieSpeedToGeneration(speed: BigDecimal): Int = when (speed)
{
    BigDecimal(2.5)  -> 1
    BigDecimal(5.0)  -> 2
    BigDecimal(8.0)  -> 3
    BigDecimal(16.0) -> 4
    else             -> 0
}
