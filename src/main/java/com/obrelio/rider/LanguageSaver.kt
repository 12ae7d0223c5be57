/*
 * Wraps the model and the language and choosing-language states as a one-argument callback that
 * passes each selected language to riderAppSaveLanguage.
 */
package com.obrelio.rider

import androidx.compose.runtime.MutableState

internal class LanguageSaver(
    private val model: RiderModel,
    private val language: MutableState<String>,
    private val choosingLanguage: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(selected: String) {
        riderAppSaveLanguage(model, language, choosingLanguage, selected)
    }
}
