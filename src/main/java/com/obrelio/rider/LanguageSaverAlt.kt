/*
 * A second callback with the same shape as LanguageSaver that hands every selected language, with
 * the model and both states, to riderAppSaveLanguage.
 */
package com.obrelio.rider

import androidx.compose.runtime.MutableState

private class LanguageSaverAlt(
    private val model: RiderModel,
    private val language: MutableState<String>,
    private val choosingLanguage: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(selected: String) {
        riderAppSaveLanguage(model, language, choosingLanguage, selected)
    }
}
