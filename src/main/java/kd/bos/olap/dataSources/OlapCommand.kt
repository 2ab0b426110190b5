/*
 * Pairs a connection with a command description and forwards every call to an adapter command
 * obtained from the connection's adapter. Returned adapter readers and writers are wrapped in
 * OlapDataReader, OlapDataWriter or OlapDataWriterV2. The secondary constructor first parses the
 * command text as JSON into CommandInfo. Capitalised or argument-free variants use
 * StringMetadataBuilder.
 */
package kd.bos.olap.dataSources

import java.io.IOException

import kd.bos.olap.common.CellSet
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.StringMetadataBuilder
import kd.bos.olap.util.JsonHelper

class OlapCommand(val Connection: OlapConnection, val Command: CommandInfo) {
    @Throws(IOException::class)
    constructor(connection: OlapConnection, CommandText: String) : this(connection, JsonHelper.jsonToObjectForCommand(CommandText, CommandInfo::class.java))

    /**
     * A computed getter, not a stored field: each access calls CreateCommand with Command again,
     * so no adapter command is kept between calls.
     */
    private val adapter: IOlapCommand
        get() = Connection.adapter.CreateCommand(Command)

    fun executeNonQuery() = adapter.executeNonQuery()

    @Deprecated(message = "please use 'fun executeReader(metadataBuilder : IMetadataBuilder) : OlapDataReader'")
    @Throws(Exception::class)
    fun ExecuteReader() = OlapDataReader(adapter.executeReader(StringMetadataBuilder))

    fun executeReader(metadataBuilder: IMetadataBuilder) = OlapDataReader(adapter.executeReader(metadataBuilder))

    @Deprecated(message = "please use 'fun executeCellSet(metadataBuilder : IMetadataBuilder): CellSet'")
    @Throws(Exception::class)
    fun ExecuteCellSet(): CellSet = adapter.executeCellSet(StringMetadataBuilder)

    fun executeCellSet(metadataBuilder: IMetadataBuilder): CellSet = adapter.executeCellSet(metadataBuilder)

    /**
     * Like the deprecated reader and cell set calls, this and the argument-free createWriterV2
     * fall back to StringMetadataBuilder.
     */
    fun CreateWriter() = OlapDataWriter(adapter.createWriter(StringMetadataBuilder))

    fun createWriter(metadataBuilder: IMetadataBuilder) = OlapDataWriter(adapter.createWriter(metadataBuilder))

    fun createWriterV2() = OlapDataWriterV2(adapter.createWriterV2(StringMetadataBuilder))

    fun createWriterV2(metadataBuilder: IMetadataBuilder) = OlapDataWriterV2(adapter.createWriterV2(metadataBuilder))

    fun executeRecovery() = adapter.executeRecovery()

    fun executeBackup() = adapter.executeBackup()

    fun executeCompute() = adapter.executeCompute()

    fun executeComputeV2(): PropertyBag = adapter.executeComputeV2()

    fun updateMetadata() = adapter.updateMetadata()

    fun executeFunction(): PropertyBag = adapter.executeFunction()

    /**
     * Wraps the adapter's executeTidTrace result in an OlapDataReader, just as executeReader does.
     */
    fun executeTidTraceReader(metadataBuilder: IMetadataBuilder) = OlapDataReader(adapter.executeTidTrace(metadataBuilder))
}
