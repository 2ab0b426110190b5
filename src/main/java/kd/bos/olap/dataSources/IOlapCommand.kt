/*
 * Declares what an adapter command must supply. Queries return readers or cell sets, writers load
 * data, and maintenance actions cover compute, backup, recovery, metadata update and functions.
 */
package kd.bos.olap.dataSources

import kd.bos.olap.common.CellSet
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.metadata.IMetadataBuilder

interface IOlapCommand {

    @Throws(Exception::class)
    fun executeNonQuery()

    @Throws(Exception::class)
    fun executeReader(metadataBuilder: IMetadataBuilder): IOlapDataReader

    @Throws(Exception::class)
    fun executeCellSet(metadataBuilder: IMetadataBuilder): CellSet

    /**
     * Readers, cell sets and writers each take the metadata builder they will use.
     */
    fun createWriter(metadataBuilder: IMetadataBuilder): IOlapDataWriter

    fun createWriterV2(metadataBuilder: IMetadataBuilder): IOlapDataWriterV2

    fun executeCompute()

    fun executeComputeV2(): PropertyBag

    fun updateMetadata()

    fun executeRecovery()

    fun executeBackup()

    fun executeFunction(): PropertyBag

    fun executeTidTrace(metadataBuilder: IMetadataBuilder): IOlapDataReader
}
