/*
 * Lists the port kinds a channel can sit on: IDE, SATA, USB or PCI.
 */
package DalmeTix.Enums;

public enum PortCommutation
{
    IDE, SATA, USB, PCI
}
