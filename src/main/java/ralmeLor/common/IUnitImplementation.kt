/*
 * Exposes a unit's product version string, GPIO access and controllers container.
 */
package ralmeLor.common

interface IUnitImplementation
{
    val ProductVersion: String

    val GPIO: IGpio

    val controllers: IControllersContainer
}
