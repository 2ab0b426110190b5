package kd.bos.olap.shrek.dataSources.tcp

import java.io.BufferedReader
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.shrek.dataSources.ShrekOlapDataReader

/** reads the text rows of a select reply over TCP, as the HTTP reader does */
internal class OlapTcpDataReader(reader: BufferedReader, command: SelectCommandInfo, metadataBuilder: IMetadataBuilder) :
    ShrekOlapDataReader(reader, reader, command, metadataBuilder)
