/*
 * Parses an ELF file held in memory and lists the named symbols it defines, together with their
 * binding and type labels. parse validates the identification bytes, accepting only little-endian
 * data, then walks the section headers to find the first dynamic and first static symbol table. It
 * prefers the dynamic one, follows that table's link to its string table, and decodes each entry.
 * Every multi-byte read goes through u8/u16/u32/u64, which call need first, so bad offsets surface
 * as IllegalArgumentException. Names are deduplicated, keeping the first, and sorted.
 */
package com.alvidex.liquidglass.ui

/**
 * 纯 Kotlin 实现的 ELF 动态符号表解析。
 */
internal object DynsymParser {
    private const val SHT_SYMTAB = 2
    private const val SHT_STRTAB = 3
    private const val SHT_DYNSYM = 11

    // 防病态 / 巨字节数组 OOM：节头数量、符号总数、各节偏移均设上限。
    private const val MAX_SECTIONS = 4096
    /**
     * This is a Long so it compares directly with count, which is derived from 64-bit sizes.
     */
    private const val MAX_SYMBOLS = 1_000_000L

    data class Sym(val name: String, val bind: String, val type: String)

    /** 解析 ELF → 符号列表。
     *  全链路越界检查：所有 u16/u32/u64 读取与 off+len 切片均先过 [need]，
     *  畸形/截断/越界 ELF 抛 IllegalArgumentException，不穿透为 IOOBE/OOM。 */
    fun parse(bytes: ByteArray): List<Sym> {
        // ELF 头至少 52 字节（ELF32）；现位运算 u32 等均经 need() 越界检查。
        require(bytes.size >= 52) { "文件小于 ELF 头" }
        require(bytes[0] == 0x7f.toByte() &&
                bytes[1] == 'E'.code.toByte() &&
                bytes[2] == 'L'.code.toByte() &&
                bytes[3] == 'F'.code.toByte()) { "缺少 ELF 魔数" }

        /**
         * Per the ELF layout, byte 4 is the class, with 1 for 32-bit and 2 for 64-bit, and byte 5
         * is the data encoding.
         */
        val is64 = when (bytes[4].toInt() and 0xff) {
            1 -> false; 2 -> true
            else -> throw IllegalArgumentException("ELF class 异常")
        }
        val endian = bytes[5].toInt() and 0xff
        require(endian == 1) { "仅支持小端字节序" }

        val headerSize = if (is64) 64 else 52
        require(bytes.size >= headerSize) { "文件小于 ELF 头" }

        // 节表信息
        val shoff = if (is64) u64(bytes, 40) else u32(bytes, 32)
        val shentsize = u16(bytes, if (is64) 58L else 46L)
        val shnum = u16(bytes, if (is64) 60L else 48L)
        // 防止 shnum 为 0 / 过大、shentsize 异常导致 O(n) 循环或反复 u32/u64 越界。
        require(shnum in 1..MAX_SECTIONS) { "节表数量异常 shnum=$shnum" }
        /**
         * The minimum equals the standard section header size, so the fixed-offset field reads
         * below stay inside each entry.
         */
        require(shentsize >= (if (is64) 64 else 40)) { "节表项大小异常 shentsize=$shentsize" }
        /**
         * The whole table is bounds-checked at once; for example, shnum 30 with shentsize 64 needs
         * 1920 bytes from shoff.
         */
        need(bytes, shoff, shnum.toLong() * shentsize)

        var dynsymOff = -1L; var dynsymSize = 0L; var dynsymEnt = 0L; var dynsymLink = -1
        var symtabOff = -1L; var symtabSize = 0L; var symtabEnt = 0L; var symtabLink = -1

        for (i in 0 until shnum) {
            val cur = shoff + i.toLong() * shentsize
            val shType = u32(bytes, cur + 4).toInt()
            val sOff: Long; val sSize: Long; val sLink: Int; val sEnt: Long
            if (is64) {
                sOff = u64(bytes, cur + 24); sSize = u64(bytes, cur + 32)
                sLink = u32(bytes, cur + 40).toInt(); sEnt = u64(bytes, cur + 56)
            } else {
                sOff = u32(bytes, cur + 16); sSize = u32(bytes, cur + 20)
                sLink = u32(bytes, cur + 24).toInt(); sEnt = u32(bytes, cur + 36)
            }
            when (shType) {
                // Only the first section of each kind is kept; later ones are ignored.
                SHT_DYNSYM -> if (dynsymOff < 0) { dynsymOff = sOff; dynsymSize = sSize; dynsymEnt = sEnt; dynsymLink = sLink }
                SHT_SYMTAB -> if (symtabOff < 0) { symtabOff = sOff; symtabSize = sSize; symtabEnt = sEnt; symtabLink = sLink }
            }
        }
        // 优先动态符号表（剥离后依然存在），其次静态符号表
        val (symOff, symSize, symEnt, strIdx) = when {
            dynsymOff >= 0 -> Quadruple(dynsymOff, dynsymSize, dynsymEnt, dynsymLink)
            symtabOff >= 0 -> Quadruple(symtabOff, symtabSize, symtabEnt, symtabLink)
            else -> throw IllegalArgumentException("ELF 无动态符号表")
        }
        // link 是节下标，必须落在节表内，避免反复 u32/u64 越界。
        require(strIdx in 0 until shnum) { "符号串表下标异常" }
        // 校验字符串表节header后再读 offset / size。
        val strHeader = shoff + strIdx.toLong() * shentsize
        require(u32(bytes, strHeader + 4).toInt() == SHT_STRTAB) { "符号串表类型异常" }
        val strtabOff = if (is64) u64(bytes, strHeader + 24) else u32(bytes, strHeader + 16)
        val strtabSize = if (is64) u64(bytes, strHeader + 32) else u32(bytes, strHeader + 20)
        // 校验符号表与串表范围（整数防灾）。
        need(bytes, strtabOff, strtabSize)
        need(bytes, symOff, symSize)
        // 防 symEnt=0 / 异常大小导致巨字节长度与无限循环。
        val symEntEff = if (symEnt > 0 && symEnt >= (if (is64) 24 else 16)) symEnt else (if (is64) 24L else 16L)
        val count = symSize / symEntEff
        require(count <= MAX_SYMBOLS) { "符号数量异常 count=$count" }
        /**
         * The need call above keeps the end within bytes.size, an Int, so both toInt conversions
         * preserve their values.
         */
        val strtab = bytes.copyOfRange(strtabOff.toInt(), (strtabOff + strtabSize).toInt())

        // ELF64 sym entry: name(4) info(1) other(1) shndx(2) value(8) size(8)
        // ELF32 sym entry: name(4) value(4) size(4) info(1) other(1) shndx(2)
        val infoOff = if (is64) 4 else 12
        val shndxOff = if (is64) 6 else 14

        val byName = LinkedHashMap<String, Sym>()
        for (i in 0 until count) {
            val o = symOff + i * symEntEff
            val nOff = u32(bytes, o).toInt()
            // The low four bits of info hold the type and the high four bits hold the binding, so
            // 0x12 decodes as a global func.
            val info = u8(bytes, o + infoOff)
            val shndx = u16(bytes, o + shndxOff)
            // Section index 0 marks a symbol that is undefined in this file.
            if (shndx == 0) continue  // 未定义（导入），跳过
            val type = info and 0xF
            if (type == 3 || type == 4) continue  // section/file 跳过
            // Name offset 0 and offsets past the string table are skipped rather than rejected.
            if (nOff <= 0 || nOff >= strtab.size) continue
            val name = cstr(strtab, nOff) ?: continue
            if (name.isEmpty()) continue
            // 同名符号去重（保留第一次出现）
            if (byName.containsKey(name)) continue
            byName[name] = Sym(name, bindName(info shr 4), typeName(type))
        }
        /**
         * The LinkedHashMap only decides which duplicate wins; the final order is always by name.
         */
        return byName.values.sortedBy { it.name }
    }

    private fun bindName(b: Int): String = when (b) {
        0 -> "local"; 1 -> "global"; 2 -> "weak"
        else -> "bind$b"
    }
    private fun typeName(t: Int): String = when (t) {
        0 -> "notype"; 1 -> "object"; 2 -> "func"
        // Unknown values keep their number in the label, so type 7 becomes "type7".
        5 -> "common"; 6 -> "tls"; 10 -> "ifunc"
        else -> "type$t"
    }

    /**
     * Returns null for an empty string; a name that runs to the end of the buffer without a NUL is
     * still returned.
     */
    private fun cstr(buf: ByteArray, off: Int): String? {
        var e = off
        while (e < buf.size && buf[e] != 0.toByte()) e++
        if (e == off) return null
        return String(buf, off, e - off, Charsets.UTF_8)
    }

    /** 校验偏移与长度是否落在 ELF 文件内，防畸形/截断/越界。 */
    private fun need(bytes: ByteArray, off: Long, len: Long) {
        // Every reader calls this before indexing, so no array access can go past the end or use a
        // negative offset.
        require(off >= 0 && len >= 0 && off + len <= bytes.size) {
            "ELF 偏移越界 off=$off len=$len"
        }
    }
    private fun u8(b: ByteArray, o: Long): Int { need(b, o, 1); return b[o.toInt()].toInt() and 0xff }
    /**
     * Little-endian: the bytes 0x34 0x12 give 0x1234.
     */
    private fun u16(b: ByteArray, o: Long): Int { need(b, o, 2); return (b[o.toInt()].toInt() and 0xff) or ((b[o.toInt() + 1].toInt() and 0xff) shl 8) }
    private fun u32(b: ByteArray, o: Long): Long {
        need(b, o, 4)
        var r = 0L
        // The loop goes from the highest byte down, shifting left, so the bytes 78 56 34 12 give
        // 0x12345678; the result is a Long, so it is never negative.
        for (i in 3 downTo 0) r = (r shl 8) or (b[o.toInt() + i].toLong() and 0xff)
        return r
    }
    private fun u64(b: ByteArray, o: Long): Long {
        need(b, o, 8)
        var r = 0L
        // A value with the top bit set becomes a negative Long, which need then rejects wherever
        // it is used as an offset or length.
        for (i in 7 downTo 0) r = (r shl 8) or (b[o.toInt() + i].toLong() and 0xff)
        return r
    }

    // 符号表节的偏移、大小、表项大小与关联串表下标
    private data class Quadruple(val off: Long, val size: Long, val ent: Long, val link: Int)
}
