package com.qualavia.midoo.keyboard

// MARK: - 文本输出

/** UTF-16 offset of the start of the last Unicode grapheme cluster of `s`. */
fun lastGraphemeStart(s: String): Int {
    if (s.isEmpty()) return 0
    val it = android.icu.text.BreakIterator.getCharacterInstance()
    it.setText(s)
    // This is the boundary before the end, e.g. 1 for "a👍". DONE falls back to one UTF-16 unit
    // back.
    val before = it.preceding(s.length)
    if (before == android.icu.text.BreakIterator.DONE) return maxOf(0, s.length - 1)
    return before
}

/** Count of user-perceived characters (e.g. emoji ZWJ sequence = 1). */
fun graphemeCountOf(s: String): Int {
    if (s.isEmpty()) return 0
    val it = android.icu.text.BreakIterator.getCharacterInstance()
    it.setText(s)
    var count = 0
    // Each next() is one cluster end after offset 0, so "a👍" counts 2.
    while (it.next() != android.icu.text.BreakIterator.DONE) count++
    return count
}

/** UTF-16 length of the first grapheme cluster of `s`. */
fun firstGraphemeLength(s: String): Int {
    if (s.isEmpty()) return 0
    val it = android.icu.text.BreakIterator.getCharacterInstance()
    it.setText(s)
    // The first boundary after 0 is the first cluster's end, e.g. 2 for "👍a".
    val after = it.following(0)
    if (after == android.icu.text.BreakIterator.DONE) return s.length
    return after
}
