package com.cyleto.capacitor.example

import org.json.JSONArray
import org.json.JSONObject

object PrintedJob {
    fun contents(document: String): JSONArray = JSONArray().put(JSONObject(document))
}
