/*
 * Turns a JSON array of objects into model lists: createList maps each element through a factory
 * passed in by the caller, and createWebImageList uses it with WebImage's factory, then keeps only
 * WebImage results.
 */
package com.garmerix.core.utils

import com.garmerix.core.data.Base
import com.garmerix.core.data.WebImage

import org.json.JSONArray
import org.json.JSONObject

abstract class BaseFactory {

    companion object {
        fun createWebImageList(jsonArray: JSONArray): ArrayList<WebImage> {
            val base = createList(jsonArray) { WebImage.createFromJson(it) }
            return ArrayList(base.filterIsInstance<WebImage>())
        }

        fun createList(jsonArray: JSONArray, method: ((JSONObject) -> Base)): ArrayList<Base> {
            val list = arrayListOf<Base>()
            for (i in 0 until jsonArray.length()) {
                // getJSONObject throws if an element is not an object, so one bad entry fails the
                // whole list.
                list.add(method(jsonArray.getJSONObject(i)))
            }

            return list
        }
    }
}
