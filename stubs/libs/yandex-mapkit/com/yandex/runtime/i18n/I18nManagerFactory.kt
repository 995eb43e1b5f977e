// A small stand-in for Yandex MapKit's runtime i18n (com.yandex.android:maps.mobile isn't served from Maven Central here).
package com.yandex.runtime.i18n

object I18nManagerFactory {
    @Volatile var locale: String? = null; private set
    @JvmStatic fun setLocale(locale: String?) { this.locale = locale }
}
