package kd.bos.olap.shrek.dataSources

import kd.bos.olap.dataSources.SaveCommandInfoV1
import kd.bos.olap.metadata.IMetadataBuilder

/** writes the rows of a first save, as ShrekOlapDataWriter does */
internal class ShrekOlapDataWriterV1(conn: BoxedHttpConnection, saveInfo: SaveCommandInfoV1, metadataBuilder: IMetadataBuilder) :
    ShrekOlapDataWriter(conn, saveInfo, metadataBuilder)
