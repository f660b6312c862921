package com.qualavia.midoo.keyboard

import android.content.Context
import java.util.Locale

/**
 * English offline dictionary read from the en_dict.tsv asset
 * (one row per word: word, phonetic, meaning(s), other).
 */
object EnDict {
    data class Entry(val word: String, val phonetic: String, val meaning: String, val other: String)

    @Volatile private var text: String? = null
    private fun text(ctx: Context): String = text ?: run {
        val t = try {
            ctx.assets.open("en_dict.tsv").use { "\n" + it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: Exception) { "" }
        text = t
        t
    }

    /** Direct word lookup: the word itself, else the word with a suffix stripped. */
    fun lookup(ctx: Context, word: String): Entry? {
        val w = word.lowercase().trim { !it.isLetter() && it != '\'' && it != '-' }
        if (w.isEmpty() || w.contains(' ')) return null
        raw(ctx, w)?.let { return it }
        for (suf in listOf("", "", "", "")) {
            if (w.length <= suf.length + 2 || !w.endsWith(suf)) continue
            val stem = w.dropLast(suf.length)
            raw(ctx, stem)?.let { base ->
                // the base form's phonetic is not the word's own
                return base.copy(phonetic = "")
            }
        }
        return null
    }

    /** Up to 4 entries for the words of an English title. */
    fun entries(ctx: Context, english: String): List<Entry> {
        val parts = english.split(Regex("")).filter { it.isNotEmpty() }
            .map { it.lowercase() }
        if (parts.size == 1) return listOfNotNull(lookup(ctx, parts[0]))
        val out = ArrayList<Entry>()
        for (p in parts.distinct()) {
            if (p in skip) continue
            lookup(ctx, p)?.let { out.add(it) }
            if (out.size == 4) break
        }
        return out
    }

    // words ignored when looking up the parts of a compound
    private val skip = setOf("", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "")

    /**
     * Senses for a whole candidate = the full phrase itself + the phrase's own English words +
     * words found by the reverse lookup. Capped at 5, deduplicated.
     */
    fun senses(ctx: Context, chinese: String, english: String?): List<Entry> {
        val out = ArrayList<Entry>()
        if (english != null && english.isNotEmpty()) {
            // a single dictionary entry matching the whole phrase IS the meaning —
            // adding its parts too would only add noise
            val e = entries(ctx, english)
            if (e.size == 1 && e[0].word == english.lowercase()) out.add(e[0].copy(word = english))
            else { out.add(Entry(english, "", chinese, "")); out.addAll(e) }
        }
        val seen = out.map { it.word.lowercase() }.toMutableSet()
        for (r in reverse(ctx, chinese)) {
            if (out.size >= 5) break
            if (seen.add(r.word.lowercase())) out.add(r)
        }
        return out
    }

    /** Reverse: up to 6 words whose Chinese list contains this candidate, in file order. */
    fun reverse(ctx: Context, chinese: String): List<Entry> {
        if (chinese.isEmpty() || chinese.length > 8) return emptyList()
        val t = text(ctx)
        val hits = ArrayList<Entry>()
        var from = 0
        while (hits.size < 6) {
            val i = t.indexOf(chinese, from)
            if (i < 0) break
            val ls = t.lastIndexOf('\n', i) + 1
            from = t.indexOf('\n', i).let { if (it < 0) t.length else it }
            val row = t.substring(ls, from)
            val f = row.split('\t')
            // keep only rows whose meaning list holds the candidate as a whole item
            if (f.size >= 3 &&
                f[2].replace(posPrefix, "").split('\u0001').map { it.trim() }.contains(chinese))
                hits.add(Entry(f[0], f.getOrElse(1) { "" }, f[2], f.getOrElse(3) { "" }))
        }
        return hits
    }

    private val posPrefix = Regex("")

    private fun raw(ctx: Context, key: String): Entry? {
        val t = text(ctx)
        val i = t.indexOf("\n" + key + "\t")
        if (i < 0) return null
        val ls = i + 1
        val le = t.indexOf('\n', ls).let { if (it < 0) t.length else it }
        val f = t.substring(ls, le).split('\t')
        if (f.size < 3 || f[2].isEmpty()) return null
        return Entry(f[0], f.getOrElse(1) { "" }, f[2], f.getOrElse(3) { "" })
    }
}
