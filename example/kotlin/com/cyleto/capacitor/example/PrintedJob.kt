/*
 * Flattens a StarXpand command document into a JSON array of what it prints. contents walks the
 * document's contents array depth first. An item with its own contents is recursed into instead of
 * being read by its method. Every other item adds one small object per known print, feed or cut
 * method, and unknown methods add nothing.
 */
package com.cyleto.capacitor.example

import org.json.JSONArray
import org.json.JSONObject

/** What a StarXpand command document prints, in order: texts, images with their sizes, codes, feeds, cuts. */
object PrintedJob {
    fun contents(document: String): JSONArray = JSONArray().also { walk(JSONObject(document).getJSONArray("contents"), it) }

    private fun walk(items: JSONArray, out: JSONArray) {
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val nested = item.optJSONArray("contents")
            if (nested != null) {
                walk(nested, out)
                continue
            }
            // Items without a parameter get an empty object, so a known method that lacks one
            // fails at its getString or getInt call with a JSONException.
            val p = item.optJSONObject("parameter") ?: JSONObject()
            when (item.getString("method")) {
                "Action.Print.Text" -> out.put(JSONObject().put("text", p.getString("content")))
                "Action.Print.Image" -> out.put(JSONObject().put("image", JSONObject().put("width", p.getInt("width")).put("height", p.getInt("height"))))
                "Action.Print.QRCode" -> out.put(JSONObject().put("qr", p.getString("content")))
                "Action.Print.Barcode" -> out.put(JSONObject().put("barcode", p.getString("content")).put("symbology", p.getString("symbology")))
                "Action.Feed.Line" -> out.put(JSONObject().put("feed", p.getInt("lines")))
                "Action.Cut" -> out.put(JSONObject().put("cut", p.getString("type")))
            }
        }
    }
}
