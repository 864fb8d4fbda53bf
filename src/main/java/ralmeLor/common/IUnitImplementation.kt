package ralmeLor.common

interface IUnitImplementation
{
    val productVersion: String

    val GPIO: IGpio

    val controllers: IControllersContainer
}
