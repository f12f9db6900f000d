package com.pelnotra.local

/** Cách sắp xếp thư viện. */
enum class LibraryOrder {
    /**
     * Declaration order fixes each constant's ordinal and its position in entries.
     */
    DEFAULT, ASCENDING, DESCENDING, UPDATED;

    /** Nhãn hiển thị. */
    fun label(): String = when (this) {
        DEFAULT -> uiText(R.string.mp_mac_inh_d75aa66)
        ASCENDING -> "A–Z"
        DESCENDING -> "Z–A"
        UPDATED -> uiText(R.string.mp_moi_cap_nhat_d2970e1)
    }
}
