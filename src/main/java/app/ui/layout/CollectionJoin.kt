/*
 * Joins a list's elements into one string with a prefix, separators and a postfix, optionally
 * capping how many elements appear. joinToString creates a StringBuilder and passes it to
 * joinToBuffer, which walks the list and uses appendElement to turn each element into text.
 */
package app.ui.layout

/**
 * A given transform always takes precedence; otherwise CharSequence and Char values are appended
 * directly, and anything else is appended via toString.
 */
private fun <T> appendElement(buffer: Appendable, element: T, transform: ((T) -> CharSequence)?) {
    when {
        transform != null -> buffer.append(transform(element))
        element is CharSequence? -> buffer.append(element)
        element is Char -> buffer.append(element)
        else -> buffer.append(element.toString())
    }
}

private fun <T, A : Appendable> joinToBuffer(
    list: List<T>,
    buffer: A,
    separator: CharSequence,
    prefix: CharSequence,
    postfix: CharSequence,
    limit: Int,
    truncated: CharSequence,
    transform: ((T) -> CharSequence)?
): A {
    buffer.append(prefix)
    var count = 0
    for (element in list) {
        if (++count > 1) buffer.append(separator)
        if (limit < 0 || count <= limit) {
            appendElement(buffer, element, transform)
        } else break
    }
    // With limit 2 and [a, b, c], the loop appends a, then ", b", then one more separator before
    // breaking at count 3, so the result is "a, b, ..."; a negative limit never truncates.
    if (limit >= 0 && count > limit) buffer.append(truncated)
    buffer.append(postfix)
    return buffer
}

fun <T> List<T>.joinToString(
    separator: CharSequence = ", ",
    prefix: CharSequence = "",
    postfix: CharSequence = "",
    limit: Int = -1,
    truncated: CharSequence = "...",
    transform: ((T) -> CharSequence)? = null
): String {
    return joinToBuffer(this, StringBuilder(), separator, prefix, postfix, limit, truncated, transform)
        .toString()
}
