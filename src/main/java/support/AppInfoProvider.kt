/*
 * AppInfo's methods return fixed translation codes, which callers pass to text for lookup through
 * PushStore with the application context; current returns that AppInfo object.
 */
package support

import push.PushStore
import uz.greenwhite.smartup5x_pharm.SmartupApp

object AppInfoProvider {
    fun current(): AppInfo = AppInfo

    /**
     * The translation of code (a tb_translate_tables code) in the stored system language.
     */
    fun text(code: String): String {
        return PushStore.localizedText(SmartupApp.getAppContext()!!, code)
    }

    /**
     * Translation codes of the app's own texts.
     */
    object AppInfo {
        fun pushChannelName() = "push_channel_name"

        fun consignmentExpiredTitle() = "consignment_expired_title"
    }
}
