package tv.pandora.vlcplayer.player

/** Popup sizes, in the order changeSize steps through them. */
enum class SizeType { Small, Medium, Big }

/** The screen edge the popup keeps its horizontal margin from. */
enum class HorizontalAlign { Left, Right }

/** The screen edge the popup keeps its vertical margin from. */
enum class VerticalAlign { Top, Bottom }
