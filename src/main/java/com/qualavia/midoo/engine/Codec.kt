package com.qualavia.midoo.engine

/**
 * 线协议：多行用 '\n'、一条记录内的字段用 '\t'。
 *
 * candidates 线：每行 text \t kind \t consumed \t syllables \t comment
 */
object Codec {
    /** 按行、再按字段切开 */
    fun rows(input: String): List<List<String>> {
        if (input.isEmpty()) return emptyList()
        return input.split('\n').map { it.split('\t') }
    }

    /** 行 = text \t kind \t consumed \t syllables \t comment */
    fun candidates(input: String): List<Candidate> = rows(input).map { f ->
        Candidate(
            text = f.getOrElse(0) { "" },
            kind = Candidate.Kind.of(f.getOrElse(1) { "" }),
            consumed = f.getOrNull(2)?.toIntOrNull() ?: 0,
            syllables = f.getOrElse(3) { "" },
            comment = f.getOrElse(4) { "" },
        )
    }

    /** 单列行 */
    fun lines(input: String): List<String> =
        if (input.isEmpty()) emptyList() else input.split('\n')
}
