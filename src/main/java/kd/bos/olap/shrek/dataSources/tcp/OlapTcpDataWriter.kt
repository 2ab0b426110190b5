/*
 * Writes rows as JSON arrays into a reusable in-memory buffer and sends that buffer to
 * OlapTcpClient as DATA messages, one batch per 10000 rows. Ending the stream sends whatever is
 * left in the buffer, followed by an EOF message. save passes that EOF to executeStream and
 * returns its result, while close and flush pass it to execute and return an empty bag. A flag
 * lets this ending run only once. Field indices list measures first and then dimensions.
 */
package kd.bos.olap.shrek.dataSources.tcp

import com.fasterxml.jackson.core.JsonEncoding
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.util.MinimalPrettyPrinter
import com.google.protobuf.ByteString

import kd.bos.olap.common.PropertyBag
import kd.bos.olap.dataSources.IOlapDataWriterV2
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.shrek.dataSources.ArrayJsonWriter
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res

internal class OlapTcpDataWriter(private val saveInfo: SaveCommandInfo, metadataBuilder: IMetadataBuilder, private val client: OlapTcpClient) : IOlapDataWriterV2 {
    /**
     * Starts with a 256 KiB array that is reused for every batch through reset.
     */
    private val outputStream = RecycledByteArrayOutputStream(ByteArray(256 * 1024), null)
    private val jsonGen: JsonGenerator = JsonHelper.defaultFactory.createJsonGenerator(outputStream, JsonEncoding.UTF8)
        .setPrettyPrinter(MinimalPrettyPrinter(""))
    private val writer = ArrayJsonWriter(saveInfo.dimensions.size, jsonGen, metadataBuilder)
    private var count: Int = 0
    private val measureSize: Int = saveInfo.measures.size
    private val fieldCount: Int = measureSize + saveInfo.dimensions.size
    private var _isClosed = false

    override fun getFieldCount(): Int {
        return fieldCount
    }

    override fun setValues(values: Array<Any?>) {
        writer.write(values)

        // send the buffered rows in batches of 10000
        count++
        if (count == 10000) {
            // Only the row count triggers a send, so a batch can hold any number of bytes. The
            // generator is flushed first so that the batch ends on a whole row.
            jsonGen.flush()
            fireData()
            outputStream.reset()
            // The counter restarts together with the buffer, so each batch starts empty.
            count = 0
        }
    }

    override fun getFieldName(index: Int): String {
        if (index < 0 || index >= getFieldCount()) {
            throw Res.getRuntimeException(Res.shrek_OlapDataWriterException_1, getFieldCount())
        }
        val d = saveInfo.dimensions
        val m = saveInfo.measures
        // With measures [m0, m1] and dimensions [d0], index 1 gives m1 and index 2 gives d[2 - 2]
        // = d0.
        return if (index < m.size) m[index] else d[index - m.size]
    }

    override fun getMetadataType(index: Int): MetadataTypes {
        if (index < 0 || index >= getFieldCount()) {
            throw RuntimeException(Res.shrek_OlapDataWriterException_1)
        }
        return if (index < saveInfo.measures.size) MetadataTypes.Measure else MetadataTypes.Dimension
    }

    private fun fireData() {
        // ByteString.copyFrom copies bytes 0 to size out of the backing array, so the message
        // keeps its data after the buffer is reset.
        val data = RequestMessageInfo.MessageInfo
            .newBuilder()
            .setType(RequestMessageInfo.Type.DATA)
            .setData(
                RequestMessageInfo.Data
                .newBuilder()
                .setBytes(ByteString.copyFrom(outputStream.array, 0, outputStream.size)).build()
            )
            .build()
        client.write(data)
    }

    override fun flush() {
        // Flushing ends the stream, so any later rows are never sent.
        close()
    }

    override fun save(): PropertyBag {
        return closeAndFlush {
            client.executeStream(it)
        }
    }

    override fun close() {
        closeAndFlush {
            client.execute(it)
            PropertyBag()
        }
    }

    /**
     * Shared ending for save and close; only the final call to the client differs, and it comes
     * from the lambda.
     */
    private inline fun closeAndFlush(action: (RequestMessageInfo.MessageInfo) -> PropertyBag): PropertyBag {
        if (_isClosed) {
            return PropertyBag()
        }
        // The flag is set before anything is sent, so a repeat call returns an empty bag even if
        // this one throws.
        _isClosed = true
        // The generator must be flushed first so that pending JSON is in the array before size is
        // read.
        jsonGen.flush()
        outputStream.flush()

        // Skips an empty DATA message when no bytes are pending, e.g. when no rows were written
        // since the last batch.
        if (outputStream.size != 0) {
            fireData()
        }

        val eof = RequestMessageInfo.MessageInfo.newBuilder()
            .setType(RequestMessageInfo.Type.EOF)
            .build()

        return action(eof)
    }
}
