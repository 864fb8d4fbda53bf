/*
 * Looks up a string by key in the ralmeLor.strings resources, passing params on to
 * ResourceOverlord.
 */
package ralmeLor

import common.ResourceOverlord
import common.Resources

private val __Strings = Resources("ralmeLor.strings", RalmeLor::class.java.classLoader)

fun GetString(key: String, vararg params: Any): String = ResourceOverlord.GetString(__Strings, key, *params)
