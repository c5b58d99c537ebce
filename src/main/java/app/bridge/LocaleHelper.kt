package app.bridge

import android.content.Context
import android.content.res.Configuration
import app.res.SdkFacade
import java.util.Locale

/**
 * Applies an AppLanguage to an Android Context.
 *
 * - Defaults to AppPrefs.currentLanguage
 * - Produces a configuration Context with the correct Locale and layout direction
 * - Sets the default Locale to the language
 */
object LocaleHelper {

    /**
     * Convert an AppLanguage enum instance into a Context configured to that locale.
     *
     * @param context original Context (Application, Activity or Service)
     * @param language AppLanguage enum (defaults to AppPrefs.currentLanguage)
     * @return Context which has the provided Locale applied to its Resources configuration
     */
    fun applyLanguage(context: Context, language: AppLanguage = ProfileHelper.getCurrentLanguage()): Context {
        return createLocalizedContext(context, language)
    }

    fun findLanguage(lang: String): AppLanguage {
        // Unknown or empty codes fall back to English instead of failing.
        return AppLanguage.entries.find { it.code == lang } ?: AppLanguage.English
    }

    private fun createLocalizedContext(base: Context, language: AppLanguage): Context {
        // The language code alone builds the Locale, so no country or script is set.
        val locale = Locale(language.code)
        // Changes the process-wide default Locale as a side effect, affecting formatting outside
        // the returned Context.
        Locale.setDefault(locale)

        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        SdkFacade.setUserIdentifier(language.code)
        // The original Context is unchanged; callers must use the returned Context to see the new
        // locale.
        return base.createConfigurationContext(config)
    }
}
