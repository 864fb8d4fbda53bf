/*
 * Process-wide cache that holds one Resources per bundle name, all in the current language, so
 * that strings follow a language switch. GetString looks a bundle up by name and creates it on
 * first use, and Reload swaps every cached entry for the new language. Both are synchronized on
 * this object, and Add runs only from inside GetString.
 */
package common

object ResourceOverlord {
   private var __Language: String = "en"

   private val __List: MutableList<Resources> = mutableListOf<Resources>()

   private fun Add(
      resources: Resources
   ) {
      if (resources.Language == __Language)
         __List.add(resources)
      else {
         val newResources =
            Resources(
               resources.BundleName, resources.ClassLoader, __Language
            )

         __List.add(newResources)
      }
   }

   @Synchronized
   fun Reload(language: String) {
      if (__Language == language)
         return

      __Language = language

      // Entries are replaced in place by index, which keeps list order and size; each replacement
      // loads its bundle again.
      for (i in 0..<__List.size) {
         val resources = __List[i]
         val newResources =
            Resources(resources.BundleName, resources.ClassLoader, __Language)

         __List[i] = newResources
      }
   }

   @Synchronized
   fun GetString(
      resources: Resources, key: String, vararg parameters: Any
   ): String {
      var _resources: Resources? = null

      // Matching is by name only, so a cached entry's language wins over the passed instance's.
      for (resource in __List)
         if (resource.BundleName == resources.BundleName) {
            _resources = resource
            break
         }

      if (_resources == null) {
         if (resources.Language == __Language)
            _resources = resources
         else
            _resources =
               Resources(
                  resources.BundleName, resources.ClassLoader, __Language
               )

         Add(_resources)
      }

      return _resources.GetString(key, *parameters)
   }
}
