/*
 * Wraps a ResourceBundle that is loaded once at construction from the given name, language and
 * class loader, and returns its strings with parameters filled in. Numeric parameters are first
 * rendered with comma grouping, and a missing key or argument is logged and the key itself is
 * returned.
 */
package common

import Common.TalvodorLogger
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.MissingFormatArgumentException
import java.util.MissingResourceException
import java.util.ResourceBundle

class Resources(
   val BundleName: String,
   val ClassLoader: ClassLoader,
   val Language: String = "en"
) {
   private val __Bundle = ResourceBundle.getBundle(
      BundleName, Locale(Language), ClassLoader
   )

   /**
    * Groups digits by three and keeps up to three fraction digits, so 1234567.8912 becomes
    * "1,234,567.891"; the decimal separator comes from the default locale.
    */
   private val __DecimalFormatter =
      DecimalFormat(
         "###,###,###,###,###,###,###.###", DecimalFormatSymbols()
            .apply { groupingSeparator = ',' }
      )

   private fun ToUFString(
      number: Number
   ): String {
      // groups thousands with commas
      return __DecimalFormatter.format(number)
   }

   fun GetString(
      key: String, vararg parameters: Any
   ): String {
      return try {
         val key_ = key.trim()
         val string = __Bundle.getString(key_)
         // bundle text is read as ISO-8859-1; reinterpret its bytes as UTF-8
         val string_ =
            String(string.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
         if (parameters.isNotEmpty()) {
            // Numbers become strings here, so their placeholders in the bundle text must be %s.
            val parameters_ = parameters
               .map {
                  if (it is Number)
                     ToUFString(it)
                  else
                     it.toString()
               }
               .toTypedArray()

            String.format(string_, *parameters_)
         } else
            string_
      } catch (e: MissingResourceException) {
         TalvodorLogger.Write("Missing string: $key")
         TalvodorLogger.Write(e)

         // Returns the key as passed, not trimmed.
         key
      } catch (e: MissingFormatArgumentException) {
         TalvodorLogger.Write("Wrong format on string: $key")
         TalvodorLogger.Write(e)

         key
      }
   }
}
