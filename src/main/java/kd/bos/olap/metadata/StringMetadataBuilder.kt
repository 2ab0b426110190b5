package kd.bos.olap.metadata

/** a member is given by its number: the value's text */
object StringMetadataBuilder : IMetadataBuilder {
    override fun getNumber(member: Any): String = member.toString()
}
