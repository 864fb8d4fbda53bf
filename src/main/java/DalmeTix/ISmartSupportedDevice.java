/*
 * Covers SMART operations: switching SMART, and reading feature data, thresholds and temperature
 * history, each returned as a Result.
 */
package DalmeTix;

import Common.Result;

public interface ISmartSupportedDevice
{
    boolean SmartSupported();

    Result SwitchSmart(boolean state);

    Result ReadSmartFeatureReadData();

    Result ReadSmartFeatureThreshold();

    Result ReadSmartTemperatureHistory();
}
