/*
 * Stores push-related settings as key/value entries in the plugin's Room pref DAO, mostly under
 * the owner id "-1", with lists kept as Gson JSON. Servers come from the "servers" JSON list. A
 * per-server push token is keyed by the serverId plus "push_token:" and that server's token, so
 * both reading and writing a token look the server up first. The system language is derived once
 * from the device locale, narrowed to en or ru, and cached; localizedText uses its language part
 * to fetch text from the data DAO. Push messages are kept as one JSON list with at most one entry
 * per id.
 */
package push

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import pref.PrefEntry
import app.push.PushMessage
import app.push.SelectedPushMessage
import app.push.Server
import uz.greenwhite.room_plugin.kernel.PluginRoomDatabase
import java.util.Locale

object PushStore {

    /**
     * Subclassing TypeToken keeps the generic List<Server> type at runtime, so Gson can build a
     * typed list.
     */
    class ServerListTypeToken : TypeToken<List<Server>>()

    class MessageListTypeToken : TypeToken<List<PushMessage>>()

    private fun readPushToken(context: Context, serverId: String): String {
        val server = findServer(context, serverId)
        val dao = PluginRoomDatabase.getDatabase(context)
            .getPrefDao()
        /**
         * If the server is not found, server?.token is null and the key becomes "push_token:null",
         * which is the same key savePushToken writes in that case.
         */
        val entry = dao.find(serverId, "push_token:" + server?.token)
        /**
         * A missing or empty entry returns "", which hasMatchingToken treats as no match.
         */
        if (entry != null && !TextUtils.isEmpty(entry.value)) {
            return entry.value
        }
        return ""
    }

    fun hasMatchingToken(ctx: Context, serverId: String, pushToken: String): Boolean {
        val storedToken = readPushToken(ctx, serverId)
        // Both tokens must be non-empty, so two empty strings never count as a match.
        return !TextUtils.isEmpty(storedToken) && !TextUtils.isEmpty(pushToken) && storedToken == pushToken
    }

    fun findServer(ctx: Context, serverId: String): Server? {
        val servers = loadServers(ctx)
        for (s in servers) {
            if (s.serverId == serverId) return s
        }
        return null
    }

    fun currentLocale(context: Context): Locale {
        // From API 24 the configuration holds a locale list and its first entry is the primary
        // locale; older versions expose only the single deprecated field.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            context.resources.configuration.locale
        }
    }

    fun systemLanguage(ctx: Context): String {
        val dao = PluginRoomDatabase.getDatabase(ctx).getPrefDao()
        val saved = dao.find("-1", "system_language")
        // A saved value wins, so later changes to the device locale are not picked up once a
        // language has been stored.
        if (saved != null && !TextUtils.isEmpty(saved.value)) return saved.value
        var locale = currentLocale(ctx)
        val languageEn = Locale("en").language

        // Any language other than en or ru falls back to en_US. For example, de_DE gives "en_US",
        // while ru_RU stays "ru_RU".
        if (locale.language != languageEn &&
            locale.language != Locale("ru").language
        ) {
            locale = Locale("en", "US")
        }
        val systemLanguage = locale.language + "_" + locale.country
        val entry = PrefEntry.create("-1", "system_language", systemLanguage)
        dao.save(entry)
        return systemLanguage
    }

    fun serverIds(ctx: Context): List<String> {
        val result = ArrayList<String>()
        val servers = loadServers(ctx)
        for (s in servers) {
            result.add(s.serverId)
        }
        return result
    }

    fun loadServers(ctx: Context): List<Server> {
        val dao = PluginRoomDatabase.getDatabase(ctx).getPrefDao()
        val ref = dao.find("-1", "servers")
        if (ref != null && !TextUtils.isEmpty(ref.value)) {
            val type = ServerListTypeToken().type
            // Parses the stored JSON into a list; a missing or empty entry yields an empty list
            // instead.
            return Gson().fromJson(ref.value, type)
        }
        return emptyList()
    }

    fun saveClickedMessage(ctx: Context, message: SelectedPushMessage) {
        Log.d("MY_TEST", "saveClickedPushMessage($message)")
        val dao = PluginRoomDatabase.getDatabase(ctx).getPrefDao()
        // The clicked message is stored under one fixed key, so each save replaces the previous
        // clicked message.
        val json = Gson().toJson(message)
        dao.save(
            PrefEntry.create(
                "-1",
                "clicked_push_message",
                json
            )
        )
    }

    fun savePushMessage(ctx: Context, message: PushMessage) {
        val dao = PluginRoomDatabase.getDatabase(ctx).getPrefDao()
        val ref = dao.find("-1", "push_messages")
        val list: ArrayList<PushMessage> = ArrayList()
        if (ref != null && !TextUtils.isEmpty(ref.value)) {
            val type = MessageListTypeToken().type
            list.addAll(Gson().fromJson<List<PushMessage>>(ref.value, type))
        }
        // Removing any entry with the same id before appending means a re-sent message replaces
        // the old one and moves to the end of the list.
        list.removeAll { it.id == message.id }
        list.add(message)
        Log.d("MY_TEST", list.toTypedArray().contentToString())
        val json = Gson().toJson(list)
        dao.save(PrefEntry.create("-1", "push_messages", json))
    }

    fun savePushToken(ctx: Context, serverId: String, pushToken: String) {
        val server = findServer(ctx, serverId)
        val dao = PluginRoomDatabase.getDatabase(ctx).getPrefDao()
        // Builds the key the same way readPushToken does, so a token saved here is found there for
        // the same serverId and server.
        dao.save(PrefEntry.create(serverId, "push_token:${server?.token}", pushToken))
    }

    fun localizedText(ctx: Context, code: String): String {
        val dao = PluginRoomDatabase.getDatabase(ctx).getDataDao()
        val lang = systemLanguage(ctx)
        // Keeps the part before the first underscore, so "ru_RU" gives "ru"; a value without an
        // underscore is used as is.
        val language = if (lang.contains("_")) lang.split("_")[0] else lang
        return dao.text(code, language)
    }
}
