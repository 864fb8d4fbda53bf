package quareLio;

import common.SystemCommandResult;

import static common.SystemCommandResultKt.RunSystemCommandBlocking;

// the kernel's NVMe driver, which the NVMe extension card needs
public class NvmeKernelModule
{
    public static void Load()
    {
        SystemCommandResult result = RunSystemCommandBlocking("modprobe", "nvme");
        if (result.getIsNotOk())
            throw new IllegalStateException("NVMe kernel module is not loaded: " + result.getText() + "\n");
    }
}
