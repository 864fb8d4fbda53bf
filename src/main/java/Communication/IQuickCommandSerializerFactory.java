/*
 * Supplies a new IQuickCommandSerializer on each call to its single Create method.
 */
package Communication;

public interface IQuickCommandSerializerFactory
{
    IQuickCommandSerializer Create();
}
