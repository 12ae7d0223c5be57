package com.obrelio.rider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalRiderLanguage: ProvidableCompositionLocal<String> = staticCompositionLocalOf { "" }

// Rider languages: language tag to display name.
val riderLanguages = linkedMapOf(
    "en" to "English",
    "hi" to "हिंदी",         // Hindi
    "ur" to "اردو",         // Urdu
    "gu" to "ગુજરાતી",         // Gujarati
    "mr" to "मराठी",         // Marathi
    "bn" to "বাংলা",         // Bengali
    "ta" to "தமிழ்",        // Tamil
    "te" to "తెలుగు",        // Telugu
    "kn" to "ಕನ್ನಡ",        // Kannada
    "ml" to "മലയാളം",         // Malayalam
    "or" to "ଓଡ଼ିଆ",         // Odia
    "pa" to "ਪੰਜਾਬੀ",         // Punjabi
    "as" to "অসমীয়া"  // Assamese
)

// ── Translation data ─────────────────────────────────────────────────────────
// Each translation string is split and paired by position with riderLabels,
// giving an English-to-target lookup per language tag.
private val riderLabels = "".trim().split(*charArrayOf())

private val riderTranslations: Map<String, Map<String, String>> = mapOf(
    "ur" to "",
    "gu" to "",
    "mr" to "",
    "bn" to "",
    "ta" to "",
    "te" to "",
    "kn" to "",
    "ml" to "",
    "or" to "",
    "pa" to "",
    "as" to ""
).mapValues { (_, translations) ->
    riderLabels.zip(translations.split(*charArrayOf())).toMap()
}

@Composable
fun riderText(english: String, hindi: String): String {
    val lang = LocalRiderLanguage.current
    return if (lang == "hi") hindi
    else riderTranslations[lang]?.get(english) ?: english
}
