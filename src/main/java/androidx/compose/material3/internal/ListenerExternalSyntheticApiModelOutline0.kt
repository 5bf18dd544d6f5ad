/*
 * Static helpers that each pass one call straight to the Android framework to get a view's
 * autofill ID, a translation request builder or a locale list.
 */
package androidx.compose.material3.internal

import android.os.LocaleList
import android.view.View
import android.view.autofill.AutofillId
import android.view.translation.ViewTranslationRequest
import java.util.Locale

object ListenerExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun `doNothing`() {}

    @JvmStatic
    fun `obtainAutofillId`(view: View): AutofillId {
        return view.autofillId
    }

    @JvmStatic
    fun `createViewTranslationRequestBuilder`(
        id: AutofillId,
        virtualId: Long,
    ): ViewTranslationRequest.Builder {
        return ViewTranslationRequest.Builder(id, virtualId)
    }

    @JvmStatic
    fun `createLocaleList`(locales: Array<Locale>): LocaleList {
        // The spread operator passes the array as the constructor's varargs, so an empty array
        // gives an empty list.
        return LocaleList(*locales)
    }
}
