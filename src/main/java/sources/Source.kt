package sources

/**
 * Something that gives values of T.
 */
interface Source<T>
