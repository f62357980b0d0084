/*
 * Builds a Gson that parses every Log, including those in LogList.entries, through
 * LogDeserializer.
 */
package z9.drivers.fath.tanlock.api.om

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object TanLockJson {
  fun buildGson(): Gson = GsonBuilder()
    .registerTypeAdapter(Log::class.java, LogDeserializer())
    .create()
}
