package ralmeLor.common

abstract class NameIdCompanion<T : NameId> {
    /**
     * Should check whether id string is valid id for specific NameId
     * @param id sting that identifies some NameId
     * @return true if id is valid
     */
    abstract fun IsValidId(id: String): Boolean

    /**
     * Craetes specific NameId from id string
     * @param str sting that identifies some NameId
     * @return specific NameId
     */
    protected abstract fun fromStringInternal(str: String): T

    fun fromString(str: String): T {
        if (!IsValidId(str))
            throw IllegalArgumentException("$str")
        return fromStringInternal(str)
    }
}
