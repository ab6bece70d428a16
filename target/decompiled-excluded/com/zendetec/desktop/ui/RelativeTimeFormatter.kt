package com.zendetec.desktop.ui

import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats a past timestamp as localized relative text, or a date after a week.
 */
internal object RelativeTimeFormatter {
    // Pares (singular, plural) de formatos por idioma; `%d` recebe o número.
    private class UnitTranslations(
        val minute: Pair<String, String>,
        val hour: Pair<String, String>,
        val day: Pair<String, String>,
    )

    /**
     * Keyed by bare language code only, so country variants share one entry.
     */
    private val unitsByLanguage: Map<String, UnitTranslations> = mapOf(
        "pt" to UnitTranslations("há %d minuto" to "há %d minutos", "há %d hora" to "há %d horas", "há %d dia" to "há %d dias"),
        "es" to UnitTranslations("hace %d minuto" to "hace %d minutos", "hace %d hora" to "hace %d horas", "hace %d día" to "hace %d días"),
        "fr" to UnitTranslations("il y a %d minute" to "il y a %d minutes", "il y a %d heure" to "il y a %d heures", "il y a %d jour" to "il y a %d jours"),
        "de" to UnitTranslations("vor %d Minute" to "vor %d Minuten", "vor %d Stunde" to "vor %d Stunden", "vor %d Tag" to "vor %d Tagen"),
        "it" to UnitTranslations("%d minuto fa" to "%d minuti fa", "%d ora fa" to "%d ore fa", "%d giorno fa" to "%d giorni fa"),
        "en" to UnitTranslations("%d minute ago" to "%d minutes ago", "%d hour ago" to "%d hours ago", "%d day ago" to "%d days ago"),
    )

    fun formatRelative(epochMillis: Long, locale: Locale, now: Long = System.currentTimeMillis()): String {
        /**
         * Unknown languages fall back to English wording, while the date branch still uses the
         * given locale.
         */
        val units = unitsByLanguage[locale.language] ?: unitsByLanguage.getValue("en")
        /**
         * Future timestamps clamp to zero, giving "0 minutes ago" rather than negative values.
         */
        val diffMinutes = ((now - epochMillis).coerceAtLeast(0) / 60_000L).toInt()
        // Minutos, horas ou dias conforme a diferença; a partir de uma semana mostra a data local.
        val (forms, n) = when {
            diffMinutes < 60 -> units.minute to diffMinutes
            // Integer division truncates: 90 minutes gives 1, so "1 hour ago".
            diffMinutes < 60 * 24 -> units.hour to diffMinutes / 60
            // 2,000 minutes is 1 day; 10,080 minutes (seven days) falls through to the date.
            diffMinutes < 60 * 24 * 7 -> units.day to diffMinutes / (60 * 24)
            else -> return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(Date(epochMillis))
        }
        /**
         * Only exactly 1 uses the singular form; 0 takes the plural.
         */
        return String.format(if (n == 1) forms.first else forms.second, n)
    }
}
