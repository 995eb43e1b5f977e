package com.braderel.pro.util

object CollectionHelper {

    /**
     * Parses string to list with separator comma
     */
    fun convertStringToList(stringArray: String): List<String> {
        // Items aren't trimmed, so "a, b" gives "a" and " b".
        val list: MutableList<String> = ArrayList(stringArray.split(",").toTypedArray().asList())
        // "".split(",") yields [""], so empty input returns an empty list. Inner blanks such as in
        // "a,,b" are kept.
        if (list.size == 1 && list[0].isEmpty()) return emptyList()
        return list
    }

    /**
     * Converts list to string with separator comma
     *
     * @param withSpace - flag to add space between items
     */
    fun convertListToString(list: List<String>, withSpace: Boolean = false): String {
        val builder = StringBuilder()
        for (i in list.indices) {
            // withSpace adds a space between items: ["a","b"] gives "a, b".
            builder.append(list[i])
                .append(if (i == list.size - 1) "" else ",")
                .append(if (withSpace && i != list.size - 1) " " else "")
        }
        return builder.toString()
    }

    /**
     * Parse [HashMap] from string to take all values usually it pair key=value
     */
    fun parseHashMap(property: String): Map<String, String> {
        // This expects Map.toString form. "{a=1, b=2}" gives keys "a" and " b", with the leading
        // space kept.
        val content = if (property.length > 2) property.substring(1, property.length - 1) else ""        // substring removes "{" at the start and "}" at the end, then split line
        val map = HashMap<String, String>()
        for (pair in content.split(",").toTypedArray()) {
            val pairKv = pair.split("=").toTypedArray()
            // Entries without "=" are skipped. Text after a second "=" is dropped: "a=b=c" maps a
            // to b.
            if (pairKv.size < 2) continue
            map[pairKv[0]] = pairKv[1]
        }
        return map
    }

    /**
     * Returns this list cast to List<T> when every element is a T, otherwise null. An empty list
     * passes.
     */
    inline fun <reified T> List<*>.checkItemsAre() = if (all { it is T }) this as List<T> else null
}
