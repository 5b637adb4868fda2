/*
 * Copies a collection into an Object array the way Collection.toArray does, but copes with a
 * collection whose size changes during iteration. The array grows if more elements turn up and is
 * trimmed if fewer do.
 */
package app.util

private val EMPTY = arrayOfNulls<Any>(0)

fun Collection<*>.toArray(): Array<Any?> {
    val size = size
    // A nonzero size with an empty iterator also returns the shared EMPTY array.
    if (size != 0) {
        val collectionIterator = iterator()
        if (collectionIterator.hasNext()) {
            var resultArray = arrayOfNulls<Any>(size)
            var index = 0
            while (true) {
                resultArray[index++] = collectionIterator.next()
                if (index >= resultArray.size) {
                    if (!collectionIterator.hasNext()) return resultArray
                    // The collection grew while iterating: enlarge the result by half
                    var newSize = (index * 3 + 1) ushr 1
                    if (newSize <= index) {
                        if (index >= 2147483645) throw OutOfMemoryError()
                        newSize = 2147483645
                    }
                    resultArray = resultArray.copyOf(newSize)
                } else if (!collectionIterator.hasNext()) {
                    // When there were fewer elements than size, trims the array to the ones
                    // actually read.
                    return resultArray.copyOf(index)
                }
            }
        }
    }
    return EMPTY
}

@Suppress("UNCHECKED_CAST")
fun Collection<*>.toArray(array: Array<Any?>?): Array<Any?> {
    if (array == null) throw NullPointerException()
    val size = size
    if (size == 0) {
        // A null right after the last element shows the caller where the contents end. Here there
        // are no elements, so it goes at index 0.
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    val collectionIterator = iterator()
    if (!collectionIterator.hasNext()) {
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    // Fills the caller's array when it is big enough. Otherwise it makes a new array of the same
    // element type through reflection.
    var resultArray = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    var index = 0
    while (true) {
        resultArray[index++] = collectionIterator.next()
        if (index >= resultArray.size) {
            if (!collectionIterator.hasNext()) return resultArray
            // The collection grew while iterating: enlarge the result by half
            var newSize = (index * 3 + 1) ushr 1
            if (newSize <= index) {
                if (index >= 2147483645) throw OutOfMemoryError()
                newSize = 2147483645
            }
            resultArray = resultArray.copyOf(newSize)
        } else if (!collectionIterator.hasNext()) {
            if (resultArray === array) {
                // Mark the end of the elements in the caller's array
                array[index] = null
                return array
            }
            return resultArray.copyOf(index)
        }
    }
}
