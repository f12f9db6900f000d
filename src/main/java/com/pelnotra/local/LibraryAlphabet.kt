package com.pelnotra.local

import java.text.Collator
import java.util.Comparator
import java.util.Locale

/** So sánh theo locale cho trước; phân biệt dấu, không phân biệt chữ hoa/thường. */
internal class LibraryAlphabet(locale: Locale) : Comparator<String> {
    private val collator = Collator.getInstance(locale).apply {
        // SECONDARY strength makes accents significant but ignores case, so "a" equals "A".
        strength = Collator.SECONDARY
    }

    override fun compare(first: String, second: String) = collator.compare(first, second)
}
