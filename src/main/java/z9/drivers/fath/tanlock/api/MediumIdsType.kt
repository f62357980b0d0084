/*
 * Gson type token that reads a JSON integer array into ArrayList<Int>.
 */
package z9.drivers.fath.tanlock.api

import com.google.gson.reflect.TypeToken

class MediumIdsType: TypeToken<ArrayList<Int>>()
