package kd.bos.olap.metadata

/** turns a dimension value that a caller writes into the number of its member */
interface IMetadataBuilder {
    fun getNumber(member: Any): String
}
