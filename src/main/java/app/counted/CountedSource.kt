package app.counted

import sources.Source

/**
 * A source together with a count.
 */
interface CountedSource<T> {
    val source: Source<T>
    /**
     * Nothing in this interface ties count to the contents of source.
     */
    val count: Int
}
