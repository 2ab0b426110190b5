/*
 * STAND-IN: the in-memory engine of a small stand-in OLAP server, written for this project's runs
 * and tests because the real server can't be had. It reads each command as a Jackson tree: metadata
 * defines cubes, dimensions, members and measures; saves store cells; selects, tid traces,
 * computes, functions, batches, backups, recoveries and sandboxes work on what is stored.
 */
package olapstub

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.math.BigDecimal
import java.util.Base64

/** an error that the server answers with an ExceptionInfo */
class StubOlapException(message: String, val errorCode: String = "OLAP-500") : RuntimeException(message)

/** a select or tid trace result: the field names, then the rows */
class StubTable(val fields: List<String>, val rows: List<List<Any?>>)

class StubCube(val name: String) {
    /** dimension -> member -> storage type code ("" stored, "D", "S", "L") */
    val dimensions = LinkedHashMap<String, LinkedHashMap<String, String>>()
    val measures = LinkedHashMap<String, String>()
    val cells = LinkedHashMap<Map<String, String>, MutableMap<String, Any?>>()
    val sandboxes = HashSet<String>()
}

class StubOlapEngine(private val settings: StubSettings) {
    val mapper = jacksonObjectMapper()
    private val cubes = HashMap<String, StubCube>()
    private val writeLog = ArrayList<LoggedWrite>()
    private var lastTid = 0L
    private var lastLsn = 0L

    private class LoggedWrite(val tid: Long, val lsn: Long, val key: Map<String, String>, val values: Map<String, Any?>)

    fun checkAuthorization(header: String?) {
        val expected = "Basic " + Base64.getEncoder().encodeToString("${settings.user}:${settings.password}".toByteArray(Charsets.UTF_8))
        if (header != expected) throw StubOlapException("user name or password is wrong.", "OLAP-401")
    }

    fun loginBag(): Map<String, String> = mapOf("serverVersion" to settings.serverVersion)

    private fun cube(name: String) = cubes[name] ?: throw StubOlapException("cube $name does not exist.")

    /** runs a command that answers with nothing or a bag; data holds the JSON values sent after it */
    @Synchronized
    fun execute(cubeName: String, command: JsonNode, data: Iterator<JsonNode> = emptyList<JsonNode>().iterator()): Map<String, String> {
        val type = command.path("type").asText()
        return when {
            type.startsWith("updateMetadata") -> { updateMetadata(cubeName, command); emptyMap() }
            type.startsWith("save") -> save(cube(cubeName), command, data)
            type.startsWith("computing") -> compute(cube(cubeName), command)
            type.startsWith("function") -> function(cube(cubeName), command)
            type.startsWith("batch") -> { command.path("commands").forEach { execute(cubeName, it) }; emptyMap() }
            type.startsWith("recovery") -> { recover(if (data.hasNext()) data.next() else throw StubOlapException("no backup data.")); emptyMap() }
            else -> throw StubOlapException("unsupported command $type.")
        }
    }

    @Synchronized
    fun query(cubeName: String, command: JsonNode): StubTable =
        if (command.path("type").asText().startsWith("tidTrace")) tidTrace(command) else select(cube(cubeName), command)

    @Synchronized
    fun backup(cubeName: String, command: JsonNode): ByteArray {
        val cube = cube(cubeName)
        val dump = mapper.createObjectNode().put("cube", cube.name)
        dump.set<JsonNode>("dimensions", mapper.valueToTree(cube.dimensions))
        dump.set<JsonNode>("measures", mapper.valueToTree(cube.measures))
        val cells = dump.putArray("cells")
        if (!command.path("excludeData").asBoolean(false)) cube.cells.forEach { (key, values) ->
            cells.addObject().also { it.set<JsonNode>("key", mapper.valueToTree(key)); it.set<JsonNode>("values", mapper.valueToTree(values)) }
        }
        return mapper.writeValueAsBytes(dump)
    }

    private fun recover(dump: JsonNode) {
        val cube = StubCube(dump.path("cube").asText())
        dump.path("dimensions").fields().forEach { (d, members) ->
            cube.dimensions[d] = LinkedHashMap<String, String>().also { m -> members.fields().forEach { m[it.key] = it.value.asText() } }
        }
        dump.path("measures").fields().forEach { cube.measures[it.key] = it.value.asText() }
        dump.path("cells").forEach { cell ->
            val key = HashMap<String, String>().also { k -> cell.path("key").fields().forEach { k[it.key] = it.value.asText() } }
            cube.cells[key] = HashMap<String, Any?>().also { v -> cell.path("values").fields().forEach { v[it.key] = valueOf(it.value) } }
        }
        cubes[cube.name] = cube
    }

    private fun updateMetadata(cubeName: String, cmd: JsonNode) {
        val create = cmd.path("action").asText() == "create"
        val name = cmd.path("name").asText()
        if (cmd.path("metadataType").asText() == "Cube") {
            val target = name.ifEmpty { cubeName }
            if (!create) cubes.remove(target) ?: throw StubOlapException("cube $target does not exist.")
            else if (target in cubes) throw StubOlapException("cube $target exists.")
            else cubes[target] = StubCube(target)
            return
        }
        val cube = cube(cubeName)
        when (cmd.path("metadataType").asText()) {
            "Dimension" -> if (create) cube.dimensions.putIfAbsent(name, LinkedHashMap())
                else cube.dimensions.remove(name) ?: throw StubOlapException("dimension $name does not exist.")
            "Measure" -> if (create) cube.measures[name] = cmd.path("properties").path("dataType").asText()
                else cube.measures.remove(name) ?: throw StubOlapException("measure $name does not exist.")
            "Member" -> {
                val dimension = cmd.path("ownerUniqueName").asText()
                val members = cube.dimensions[dimension] ?: throw StubOlapException("dimension $dimension does not exist.")
                val names = listOf(name).filter { it.isNotEmpty() } + cmd.path("items").map { it.path("name").asText() }
                val storage = cmd.path("properties").path("storageType").asText()
                names.forEach { if (create) members[it] = storage else members.remove(it) ?: throw StubOlapException("member $it does not exist.") }
            }
            "Sandbox" -> sandbox(cube, name, create)
            else -> throw StubOlapException("unsupported metadata ${cmd.path("metadataType").asText()}.")
        }
    }

    /** a sandbox keeps its own copy of every measure, named sandbox_measure */
    private fun sandbox(cube: StubCube, name: String, create: Boolean) {
        if (create) {
            if (!cube.sandboxes.add(name)) throw StubOlapException("sandbox $name exists.")
            cube.measures.keys.toList().forEach { cube.measures["${name}_$it"] = cube.measures[it]!! }
            cube.cells.values.forEach { values -> values.keys.toList().forEach { values["${name}_$it"] = values[it] } }
        } else {
            if (!cube.sandboxes.remove(name)) throw StubOlapException("sandbox $name does not exist.")
            cube.measures.keys.removeIf { it.startsWith("${name}_") }
            cube.cells.values.forEach { values -> values.keys.removeIf { it.startsWith("${name}_") } }
        }
    }

    private fun checkMember(cube: StubCube, dimension: String, member: String) {
        val members = cube.dimensions[dimension] ?: throw StubOlapException("dimension $dimension does not exist.")
        if (member !in members) throw StubOlapException("member $member does not exist in dimension $dimension.")
    }

    private fun checkMeasure(cube: StubCube, measure: String) {
        if (measure !in cube.measures) throw StubOlapException("measure $measure does not exist.")
    }

    private fun save(cube: StubCube, cmd: JsonNode, rows: Iterator<JsonNode>): Map<String, String> {
        val dims = cmd.path("dimensions").map { it.asText() }
        val measures = cmd.path("measures").map { it.asText() }
        val fixedKey = cmd.path("fixedDimensions").associate { it.path("name").asText() to it.path("value").asText() }
        val fixedValues = cmd.path("fixedMeasures").associate { it.path("name").asText() to valueOf(it.path("value")) }
        (measures + fixedValues.keys).forEach { checkMeasure(cube, it) }
        fixedKey.forEach { (d, m) -> checkMember(cube, d, m) }
        val increment = cmd.path("isIncrement").asBoolean(false)
        val tid = ++lastTid
        val startLsn = lastLsn + 1
        var count = 0
        for (row in rows) {
            if (!row.isArray || row.size() != measures.size + dims.size) throw StubOlapException("row $row does not have ${measures.size + dims.size} values.")
            val key = HashMap(fixedKey)
            dims.forEachIndexed { i, d -> row[measures.size + i].asText().also { checkMember(cube, d, it); key[d] = it } }
            val values = HashMap(fixedValues)
            measures.forEachIndexed { i, m -> values[m] = valueOf(row[i]) }
            val cell = cube.cells.getOrPut(key) { HashMap() }
            values.forEach { (m, v) -> cell[m] = if (increment) plus(cell[m], v) else v }
            writeLog.add(LoggedWrite(tid, ++lastLsn, key, values))
            count++
        }
        return mapOf("tid" to tid.toString(), "startLsn" to startLsn.toString(), "endLsn" to lastLsn.toString(), "validWriteCount" to count.toString())
    }

    private fun tidTrace(cmd: JsonNode): StubTable {
        val tid = cmd.path("tid").asText().toLong()
        val range = cmd.path("startLsn").asText().toLong()..cmd.path("endLsn").asText().toLong()
        val writes = writeLog.filter { it.tid == tid && it.lsn in range }
        val dims = cmd.path("dimensions").map { it.asText() }
        val measures = writes.flatMap { it.values.keys }.distinct()
        return StubTable(dims + measures, writes.map { w -> dims.map { w.key[it] } + measures.map { w.values[it] } })
    }

    /** the members that a filter's values name; `allStoredMember()` names the stored members */
    private fun members(cube: StubCube, filter: JsonNode): Pair<String, Set<String>> {
        val dimension = filter.path("name").asText()
        val all = cube.dimensions[dimension] ?: throw StubOlapException("dimension $dimension does not exist.")
        val members = HashSet<String>()
        filter.path("values").forEach { v ->
            val text = v.asText()
            when {
                text == "`allStoredMember()`" -> members.addAll(all.filterValues { it.isEmpty() }.keys)
                !text.startsWith("`") -> members.add(text)
            }
        }
        return dimension to members
    }

    /** the `virtualMember(`v`,`op`,`m`,...)` values of a filter: name -> (sign, member) pairs */
    private fun virtualMembers(filter: JsonNode): List<Pair<String, List<Pair<Int, String>>>> =
        filter.path("values").map { it.asText() }.filter { it.startsWith("`virtualMember(") }.map { text ->
            val parts = text.removePrefix("`virtualMember(").removeSuffix(")`").split(',').map { it.trim('`') }
            parts[0] to parts.drop(1).chunked(2).map { (op, m) -> (if (op == "MINUS") -1 else 1) to m }
        }

    private fun matches(key: Map<String, String>, filters: Map<String, Set<String>>, except: String? = null) =
        filters.all { (d, members) -> d == except || key[d] in members }

    private fun orFilters(cube: StubCube, cmd: JsonNode) =
        cmd.path("OrFilter").path("orFilters").map { and -> and.path("andFilters").associate { members(cube, it) } }

    private fun select(cube: StubCube, cmd: JsonNode): StubTable {
        val dims = cmd.path("dimensions").map { it.asText() }
        val measures = cmd.path("measures").map { it.asText() }
        dims.forEach { if (it !in cube.dimensions) throw StubOlapException("dimension $it does not exist.") }
        measures.forEach { checkMeasure(cube, it) }
        val filters = cmd.path("filter").associate { members(cube, it) }
        val ors = orFilters(cube, cmd)
        val virtuals = cmd.path("filter").flatMap { f -> virtualMembers(f).map { f.path("name").asText() to it } }
        val groups = LinkedHashMap<List<String?>, Array<Any?>>()
        fun add(key: Map<String, String>, values: Map<String, Any?>, sign: Int) {
            val sums = groups.getOrPut(dims.map { key[it] }) { arrayOfNulls(measures.size) }
            measures.forEachIndexed { i, m -> sums[i] = plus(sums[i], values[m], sign) }
        }
        for ((key, values) in cube.cells) {
            if (ors.isNotEmpty() && ors.none { matches(key, it) }) continue
            if (matches(key, filters)) add(key, values, 1)
            virtuals.forEach { (d, vm) ->
                vm.second.filter { it.second == key[d] && matches(key, filters, d) }.forEach { add(key + (d to vm.first), values, it.first) }
            }
        }
        var rows = groups.map { (k, v) -> k + v }
        if (cmd.path("excludeNull").asBoolean(false)) rows = rows.filter { r -> r.drop(dims.size).any { it != null } }
        val fields = if (cmd.path("type").asText().startsWith("distinctSelect")) dims.also { rows = rows.map { it.take(dims.size) }.distinct() } else dims + measures
        cmd.path("orderBy").reversed().forEach { item ->
            val i = fields.indexOf(item.path("name").asText())
            if (i < 0) throw StubOlapException("order by field ${item.path("name").asText()} is not selected.")
            val comparator = compareBy<List<Any?>> { it[i] as Comparable<Any>? }
            rows = rows.sortedWith(if (item.path("type").asText() == "desc") comparator.reversed() else comparator)
        }
        val top = cmd.path("top").asInt(0)
        return StubTable(fields, if (top > 0) rows.take(top) else rows)
    }

    /** each expression item sets its target member of the main dimension from the other members */
    private fun compute(cube: StubCube, cmd: JsonNode): Map<String, String> {
        val mainDim = cmd.path("mainDimName").asText()
        val measure = cmd.path("mainMeaName").asText()
        checkMeasure(cube, measure)
        if (mainDim !in cube.dimensions) throw StubOlapException("dimension $mainDim does not exist.")
        val filters = cmd.path("filter").associate { members(cube, it) }
        val ors = orFilters(cube, cmd)
        val fixedValues = cmd.path("fixedMeasures").associate { it.path("name").asText() to valueOf(it.path("value")) }
        val slices = LinkedHashMap<Map<String, String>, HashMap<String, Any?>>()
        for ((key, values) in cube.cells) {
            if (!matches(key, filters, mainDim) || ors.isNotEmpty() && ors.none { matches(key, it, mainDim) }) continue
            slices.getOrPut(key - mainDim) { HashMap() }[key[mainDim] ?: continue] = values[measure]
        }
        var count = 0
        for ((slice, members) in slices) for (item in cmd.path("expressionItems")) {
            val target = item.path("target").asText()
            checkMember(cube, mainDim, target)
            val value = StubExpression(item.path("expression").asText(), members).evaluate()
            if (value.signum() == 0 && cmd.path("ignoreZeroValue").asBoolean(false)) continue
            val cell = cube.cells.getOrPut(slice + (mainDim to target)) { HashMap() }
            cell[measure] = value.toDouble()
            cell.putAll(fixedValues)
            members[target] = value.toDouble()
            count++
        }
        return mapOf("computedCount" to count.toString())
    }

    /** rowCount counts the stored cells, those whose members match the parameters (dimension -> member) */
    private fun function(cube: StubCube, cmd: JsonNode): Map<String, String> {
        val name = cmd.path("functionName").asText()
        if (name != "rowCount") throw StubOlapException("function $name does not exist.")
        val params = cmd.path("parameters").fields().asSequence().associate { it.key to it.value.asText() }
        return mapOf("rowCount" to cube.cells.keys.count { key -> params.all { (d, m) -> key[d] == m } }.toString())
    }

    companion object {
        fun valueOf(node: JsonNode): Any? = when {
            node.isNull || node.isMissingNode -> null
            node.isBoolean -> node.asBoolean()
            node.isIntegralNumber -> node.asLong()
            node.isNumber -> node.asDouble()
            else -> node.asText()
        }

        fun plus(a: Any?, b: Any?, sign: Int = 1): Any? = when {
            b !is Number -> a ?: b
            a == null -> if (b is Long) b * sign else b.toDouble() * sign
            a is Long && b is Long -> a + b * sign
            a is Number -> a.toDouble() + b.toDouble() * sign
            else -> b
        }
    }
}

/** reads + - * / and brackets over numbers and [member] references; a missing member is 0 */
class StubExpression(private val text: String, private val members: Map<String, Any?>) {
    private var position = 0

    fun evaluate(): BigDecimal = sum().also { if (skip() < text.length) fail() }

    private fun fail(): Nothing = throw StubOlapException("expression $text can't be read at ${position + 1}.")

    private fun skip(): Int {
        while (position < text.length && text[position] == ' ') position++
        return position
    }

    private fun sum(): BigDecimal {
        var value = product()
        while (skip() < text.length && text[position] in "+-") {
            val op = text[position++]
            value = if (op == '+') value + product() else value - product()
        }
        return value
    }

    private fun product(): BigDecimal {
        var value = term()
        while (skip() < text.length && text[position] in "*/") {
            val op = text[position++]
            val right = term()
            value = if (op == '*') value * right else if (right.signum() == 0) BigDecimal.ZERO else value.divide(right, java.math.MathContext.DECIMAL64)
        }
        return value
    }

    private fun term(): BigDecimal {
        if (skip() >= text.length) fail()
        return when (text[position]) {
            '(' -> { position++; sum().also { if (skip() >= text.length || text[position++] != ')') fail() } }
            '-' -> { position++; term().negate() }
            '[' -> {
                val end = text.indexOf(']', position).takeIf { it > 0 } ?: fail()
                val name = text.substring(position + 1, end)
                position = end + 1
                (members[name] as Number?)?.let { BigDecimal(it.toString()) } ?: BigDecimal.ZERO
            }
            else -> {
                val start = position
                while (position < text.length && (text[position].isDigit() || text[position] == '.')) position++
                if (start == position) fail()
                BigDecimal(text.substring(start, position))
            }
        }
    }
}
