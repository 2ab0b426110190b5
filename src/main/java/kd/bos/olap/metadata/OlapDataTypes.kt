package kd.bos.olap.metadata

/** the data type of a measure, stored by its name */
enum class OlapDataTypes {
    `object`,
    int64,
    ubyte
}
